/*
 * Checks a downloaded update.ini for a newer app version and, if one is found, downloads the APK
 * it names and verifies its hash. CheckVersion must return 0 before DoUpdate can succeed, because
 * it sets bNewVersion and the ini path from which DoUpdate reads the Url and Hash.
 */
package com.garrito.common;

import android.content.Context;
import android.os.Environment;

import com.freeware.common.JIniFile;
import com.garrito.mobilecms.Global;

public class Updater {
  /**
   * Message codes are numbered upward from 0x0400.
   */
  public static final int   WM_TYPE_START         = 0x0400;             // 1024
  public static final int   WM_CHECKVERSION       = WM_TYPE_START + 1;
  public static final int   WM_CHECKVERSION_RESULT = WM_TYPE_START + 2; 
  public static final int   WM_DOUPDATE            = WM_TYPE_START + 3;
  public static final int   WM_DOUPDATE_RESULT     = WM_TYPE_START + 4; 
  public static final int   WM_UPDATE_STATUS      = WM_TYPE_START + 5;


  private static String   TAG = "Updater";
  /**
   * Overwritten by CheckVersion with the ini's Version value, or with 0.0.0 when that key is
   * missing.
   */
  public static String    strUpdate = "1.0.0";
  public static String    strFile = "";
  
  private static boolean  bNewVersion = false;
  private static String   strTempIni = "";

  public static int CheckVersion(String strPath, String strCurrent)
  {
    int iRet = 1;       // 0: new version, 1: failed, 2: no new version

    strTempIni = strPath + "update.ini";
    if (Global.URLDownloadToFile(null, Global.URL_UPDATEINI, strTempIni) == 0) {
      JIniFile     IniFile = new JIniFile(strTempIni);
      if (IniFile != null) {
        try {
          strUpdate = IniFile.ReadString("UPDATE", "Version", "0.0.0");
          int[] dwVer1 = new int[3];
          int[] dwVer2 = new int[3];
          String[] params1 = strUpdate.split("\\.");
          String[] params2 = strCurrent.split("\\.");

          if ( (params1 != null) && (3 <= params1.length) ) {
            for(int i=0; i<3; i++) { dwVer1[i] = Integer.parseInt(params1[i]); }
          }
          if ( (params2 != null) && (3 <= params2.length) ) {
            for(int i=0; i<3; i++) { dwVer2[i] = Integer.parseInt(params2[i]); }
          }
          // Each of the three parts is packed into its own byte, so 1.2.3 becomes 0x01020300 and
          // one int comparison compares the versions part by part. A string with fewer than three
          // parts counts as 0.0.0, and a non-numeric part throws and leaves the result at 1.
          int dwVerUpdate = (dwVer1[0] << 24) | (dwVer1[1] << 16) | (dwVer1[2] << 8);
          int dwVerFile = (dwVer2[0] << 24) | (dwVer2[1] << 16) | (dwVer2[2] << 8);
          if (dwVerUpdate > dwVerFile) {
            iRet = 0;
            bNewVersion = true;
          } else {
            iRet = 2;
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    }

    return iRet;
  }

  public static int DoUpdate(Context context)
  {
    int     iRet = -1;

    if (bNewVersion && (strTempIni.length() > 0) ) {
      JIniFile     IniFile = new JIniFile(strTempIni);
      if (IniFile != null) {
        String strUrl = IniFile.ReadString("UPDATE", "Url", "");
        // The APK is saved as update.apk at the root of external storage, and only while that
        // storage is mounted.
        String strFName = Environment.getExternalStorageDirectory() + "/update.apk";

        String state = Environment.getExternalStorageState();
        if ( state.equals(Environment.MEDIA_MOUNTED) ) {
          if (Global.URLDownloadToFile(context, strUrl, strFName) == 0) {
            try {
              String strHash1 = IniFile.ReadString("UPDATE", "Hash", "");
              String strHash2 = Global.GetFileMD5Hash(strFName);
              // Hashes are compared ignoring case. On a match, strFile records the verified APK
              // path and 0 is returned; otherwise the result stays -1.
              if (strHash1.equalsIgnoreCase(strHash2)) {
                strFile = strFName;
                iRet = 0;
              }
            } catch(Exception e) {
            }
          }
        }
      }
    }

    return iRet;
  }

}
