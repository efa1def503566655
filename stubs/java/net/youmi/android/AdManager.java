// Plain stand-in for the ad service's AdManager: init is accepted and nothing is fetched.
package net.youmi.android;

import android.content.Context;

public class AdManager
{
	private static AdManager m_Instance = null;

	public static synchronized AdManager getInstance(Context context)
	{
		if (m_Instance == null)
			m_Instance = new AdManager();
		return m_Instance;
	}

	public void init(String appId, String appSecret, boolean isTestModel)
	{
	}
}
