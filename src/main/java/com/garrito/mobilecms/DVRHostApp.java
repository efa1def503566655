/*
 * Sets up process-wide state when the application starts. This covers system parameters loaded
 * from system.ini, a streaming audio track, one live-view screen per slot with its sample pools
 * and source thread, a dialog thread and a monitor thread. Other components reach this state
 * through the public fields, and the handler fields are how they post to those threads.
 * ExitInstance stops the threads and the audio track, releases the wake lock and ends the process.
 */
package com.garrito.mobilecms;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.freeware.common.JIniFile;
import com.garrito.common.NZSDK;
import com.garrito.common.SamplePool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DVRHostApp extends Application
{
  private String                        TAG = "DVRHostApp";

  private PowerManager.WakeLock         wakelock = null;

  public Global.TSYSTEM_PARAM           m_SystemParam = null;
  public List<Global.TSCREEN>           m_LiveViews = null;
  public List<Global.TCLIENT_NODE>      m_ClientList = null;
  
  public static Object                  m_csClient = new Object();

  public AudioTrack                     m_AudioTrack = null;
  public Global.TAUDIO_FORMAT           m_AudioFormat = null;
  
  public String                         m_strCurPath = "";
  public JIniFile                       m_IniSystem = null;

  public int                            m_iCurWindow;


  // Activities
  public MainActivity                   m_MainActivity = null;
  public Handler                        m_handlerMainActivity = null;
  public WaitActivity                   m_WaitActivity = null;
  public TreeActivity                   m_TreeActivity = null;
  public Handler                        m_handlerTreeActivity = null;
  public ViewActivity                   m_ViewActivity = null;
  public Handler                        m_handlerViewActivity = null;
  
  public DVRHostDlg                     m_DlgMain = null;
  /**
   * volatile because InitSystem spins on it until another thread sets it. UninitSystem quits and
   * joins each thread only if its handler is non-null.
   */
  public volatile Handler               m_handlerDlgMain = null;

  public MonitorThread                  m_ThreadMonitor = null;
  public Handler                        m_handlerMonitor = null;

  public void onCreate() {
    InitInstance();
  }
  
  public boolean InitInstance()
  {
  
    Log.i(TAG, "InitInstance()");
    // On failure no wake lock is taken, and ExitInstance checks for that before releasing.
    if (InitSystem() != 0) {
      Log.e(TAG, "Initialize application system failed.");
      return false;
    }

    // Get WakeLock
    PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
    // Keeps the screen on, dimmed, from startup until ExitInstance releases the lock.
    wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    wakelock.acquire();
    
    return true;
  }
  
  public void ExitInstance() 
  {
    // Threads are stopped first with bounded joins; System.exit then ends any thread that did not
    // finish within its 1.5 seconds.
    UninitSystem();
    if (wakelock != null) {
      wakelock.release();
    }

    Log.i(TAG, "ExitInstance()");

    // Force to exit(Close all threads)
    System.exit(0);

    return;
  }

  
  private int 
  InitSystem()
  {
    m_SystemParam = new Global.TSYSTEM_PARAM();
    m_LiveViews = new ArrayList<Global.TSCREEN>();
    m_ClientList = new ArrayList<Global.TCLIENT_NODE>();

    // 8000 Hz mono 16-bit PCM is 16000 bytes per second, so the 16000-byte buffer holds one second
    // of audio. m_AudioFormat below records the same settings.
    m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
             8000,
             AudioFormat.CHANNEL_OUT_MONO,
             AudioFormat.ENCODING_PCM_16BIT,
             16000,
             AudioTrack.MODE_STREAM);
    m_AudioTrack.play();
    
    m_AudioFormat   = new Global.TAUDIO_FORMAT();

    if ( (m_SystemParam == null) || (m_LiveViews == null) || (m_ClientList == null) || (m_csClient == null) ||
        (m_AudioTrack == null) || (m_AudioFormat == null) ) {
      return -1;
    }
    m_AudioFormat.dwAudioSamplesPerSec = 8000;
    m_AudioFormat.wAudioChannels  = 1;
    m_AudioFormat.wAudioBitsPerSample = 16;
    m_AudioFormat.eCodecID = NZSDK.NZ_SDK_CODEC_ID_PCM;
    
    
    m_DlgMain = new DVRHostDlg(this);
    m_DlgMain.start();
    // MainActivity's auto-login sends to this handler at once: wait until the thread has made it
    while (m_handlerDlgMain == null) {
      Thread.yield();
    }
    
    // The ini lives in the app's internal files directory, and defaults are written first when it
    // is missing, so on first run the reads below find the default keys.
    m_strCurPath = GetCurrentDir();
    String strIniFile = m_strCurPath + "system.ini";
    CreateSystemIni(strIniFile);
    m_IniSystem = new JIniFile(strIniFile);
    if (m_IniSystem != null) {
      m_SystemParam.m_iDestination      = m_IniSystem.ReadInteger("SYSTEM", "Destination", 1);
      m_SystemParam.m_strSystemUser     = m_IniSystem.ReadString("SYSTEM", "SystemUser", "");
      m_SystemParam.m_strSystemPassword = m_IniSystem.ReadString("SYSTEM", "SystemPassword", "");
      m_SystemParam.m_szRecordPath      = m_IniSystem.ReadString("SYSTEM", "RecordDir", "");
      m_SystemParam.m_szSnapshotPath    = m_IniSystem.ReadString("SYSTEM", "SnapshotPath", "");

      m_SystemParam.m_bRememberPassword = m_IniSystem.ReadBool("USER", "RememberPassword", false);
      m_SystemParam.m_bAutoLogin        = m_IniSystem.ReadBool("USER", "AutoLogin", false);
      m_SystemParam.m_strUser           = m_IniSystem.ReadString("USER", "Name", "");
      m_SystemParam.m_strPassword       = m_IniSystem.ReadString("USER", "Password", "");
      
      // An empty system user is replaced by the Base64 of the default, so the decode below yields
      // the default name. Empty record and snapshot paths fall back to subdirectories of the files
      // directory.
      if (m_SystemParam.m_strSystemUser.length() <= 0) {
        m_SystemParam.m_strSystemUser = Base64.encodeToString(Global.DEFAULT_SYSTEM_USER.getBytes(), Base64.NO_WRAP);
      }
      if (m_SystemParam.m_szRecordPath.length() <= 0) {
        m_SystemParam.m_szRecordPath = m_strCurPath + "Records";
      }
      if (m_SystemParam.m_szSnapshotPath.length() <= 0) {
        m_SystemParam.m_szSnapshotPath = m_strCurPath + "Snapshots";
      }
      
      // Credentials are stored Base64-encoded in the ini and kept decoded in memory.
      byte[]    pTemp = Base64.decode(m_SystemParam.m_strSystemUser, Base64.NO_WRAP);
      m_SystemParam.m_strSystemUser = new String(pTemp);    
      pTemp = Base64.decode(m_SystemParam.m_strSystemPassword, Base64.NO_WRAP);
      m_SystemParam.m_strSystemPassword = new String(pTemp);
      pTemp = Base64.decode(m_SystemParam.m_strUser, Base64.NO_WRAP);
      m_SystemParam.m_strUser = new String(pTemp);
      pTemp = Base64.decode(m_SystemParam.m_strPassword, Base64.NO_WRAP);
      m_SystemParam.m_strPassword = new String(pTemp);

      for (int i=0; i<Global.MAX_SCREEN_NUM; i++) {
        Global.TSCREEN pScreen = new Global.TSCREEN();

        pScreen.m_iID               = i;
        // Pools hold POOL_BUFFER_SECONDS of samples at 25 video and 4 audio samples per second.
        // For a value of 3, that is 75 video slots of 2000 bytes and 12 audio slots of 4000 bytes,
        // and larger samples grow their slot.
        pScreen.m_pVideoSamples     = new SamplePool(Global.POOL_BUFFER_SECONDS * 25, 2000);
        pScreen.m_pAudioSamples     = new SamplePool(Global.POOL_BUFFER_SECONDS * 4, 4000);

        pScreen.m_ThreadSource      = new SourceThread(this, pScreen);
        pScreen.m_ThreadSource.start();
        
        m_LiveViews.add(pScreen);
      }
    } else {
      return -1;
    }
    
    // The monitor thread starts last, after every screen and its source thread exist.
    m_ThreadMonitor = new MonitorThread(this);
    m_ThreadMonitor.start();
    
    return 0;
  }

  private void 
  UninitSystem() 
  {
    if (m_AudioTrack != null) {
      m_AudioTrack.stop();
      m_AudioTrack.release();
      m_AudioTrack = null;
    }
    
    for (Global.TSCREEN pScreen : m_LiveViews)
    {
      // For each thread, the looper is quit, the handler cleared and the thread joined for up to
      // 1.5 seconds. A thread still running after that is left for System.exit in ExitInstance.
      if (pScreen.m_handlerSource != null) {
        pScreen.m_handlerSource.getLooper().quit();
        pScreen.m_handlerSource = null;
        try {
          pScreen.m_ThreadSource.join(1500);
          pScreen.m_ThreadSource = null;
        } catch (InterruptedException e) {
        }
      }
    }

    if (m_handlerDlgMain != null) {
      m_handlerDlgMain.getLooper().quit();
      m_handlerDlgMain = null;
      try {
        m_DlgMain.join(1500);
        m_DlgMain = null;
      } catch (InterruptedException e) {
      }
    }

    if (m_handlerMonitor != null) {
      m_handlerMonitor.getLooper().quit();
      m_handlerMonitor = null;
      try {
        m_ThreadMonitor.join(1500);
        m_ThreadMonitor = null;
      } catch (InterruptedException e) {
      }
    }

    return;
  }

  private void 
  CreateSystemIni(String strFile) 
  {
    File   file = new File(strFile);

    // Defaults are written only when the file is missing, so existing settings are not
    // overwritten. Credentials are Base64-encoded to match the decoding in InitSystem.
    if ( (file == null) || (!file.exists()) ) {
      JIniFile     IniFile = new JIniFile(strFile);
      
      IniFile.WriteString("SYSTEM", "Version", "0.0.1");
      IniFile.WriteInteger("SYSTEM", "Destination", 1);
      IniFile.WriteString("SYSTEM", "SystemUser", Base64.encodeToString(Global.DEFAULT_SYSTEM_USER.getBytes(), Base64.NO_WRAP));
      IniFile.WriteString("SYSTEM", "SystemPassword", Base64.encodeToString(Global.DEFAULT_SYSTEM_PASSWORD.getBytes(), Base64.NO_WRAP));
      IniFile.WriteString("SYSTEM", "RecordDir", "");
      IniFile.WriteString("SYSTEM", "SnapshotPath", "");

      IniFile.WriteBool("USER", "RememberPassword", false);
      IniFile.WriteBool("USER", "AutoLogin", false);
      IniFile.WriteString("USER", "Name", "");
      IniFile.WriteString("USER", "Password", "");
      
      IniFile.UpdateFile();
    }
    
    return;
  }
 
  // --------------------------------------------------------------------------
  // GetCurrentDir (...)
  private String GetCurrentDir()
  {
    String strPath = this.getFilesDir().getAbsolutePath();
    String strSlash = System.getProperty("file.separator");

    // The path ends with a separator so callers can append file names such as system.ini directly.
    if (!strPath.endsWith(strSlash)) {
      strPath += strSlash;
    }

    return strPath;
  }

}
