/*
 * Supplies an ExpandableListView with a two-level list built from three parallel lists held by
 * reference: group titles, one list of child titles per group, and one status number per group
 * that picks the group icon. Every group and child row is a fresh TextView made by getGenericView,
 * and rows differ only in icon, left padding and text size. Lookups return null or zero for
 * positions past the end of group or child, but status is indexed without a check.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class TreeListAdapter  extends BaseExpandableListAdapter{
	private Activity activity;
	private List<String> group;
	private List<List<String>> child;
	/**
	 * Read at each group's position, so it needs at least as many entries as group; only group's
	 * size is checked before the lookup.
	 */
	private List<Integer> status;
	
	public TreeListAdapter(Activity act, List<String> grp, List<List<String>> chd, List<Integer> sta)
	{
		activity = act;
		group = grp;
		child = chd;
		status = sta;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(child.size() > groupPosition)
		{
			if(child.get(groupPosition).size() > childPosition)
			{
				return child.get(groupPosition).get(childPosition);
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child position alone, so children of different groups share ids;
		// hasStableIds reports false to match.
		return childPosition;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		if(child.size() > groupPosition)
		{
			return child.get(groupPosition).size();
		}
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(child.size() <= groupPosition) return null;
		if(child.get(groupPosition).size() <= childPosition) return null;
		// Every child row shows the same icon whatever its text.
		int resid = R.drawable.cameraoff;
		return getGenericView(false, child.get(groupPosition).get(childPosition), resid);
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(group.size() > groupPosition)
		{
			return group.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(group.size() <= groupPosition) return null;
		// Status 1: registering, 2: registered, otherwise offline
		int resid = R.drawable.dvroff;
		// For example a status of 2 gives dvron, while 0 or 3 both fall through to dvroff.
		if(1 == status.get(groupPosition).intValue()) resid = R.drawable.dvrlock;
		else if(2 == status.get(groupPosition).intValue()) resid = R.drawable.dvron;
		
		return getGenericView(true, group.get(groupPosition), resid);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Groups get 40dp left padding and 22sp text, children 50dp and 20sp, so child rows sit 10dp
	 * further right than their group.
	 */
	private View getGenericView(boolean isGroup, String strText, int resid)
	{
		int textColor = activity.getResources().getColor(R.color.ListTextColor);
		Drawable leftImage = activity.getResources().getDrawable(resid);
        
        //Layout parameters for the ExpandableListView
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // A new view is built on every call and convertView is never reused, so scrolling builds
        // rows afresh rather than recycling them.
        TextView textView = new TextView(activity);
        textView.setLayoutParams(lp);
        //Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL);
        //Set the left padding value
        textView.setPadding(isGroup?Global.dip2px(activity, 40):Global.dip2px(activity, 50), Global.dip2px(activity, 5), 0, Global.dip2px(activity, 5));
        //Set the left image
        textView.setCompoundDrawablesWithIntrinsicBounds(leftImage,null,null,null);
        //Set the image padding
        textView.setCompoundDrawablePadding(6);
        //Set the text color
        textView.setTextColor(textColor);
        //Set the text size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isGroup?22:20);
        //Set the text background
        textView.setBackgroundResource(R.drawable.list_background);
        textView.setText(strText);
        return textView;
	}
}
