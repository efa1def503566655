/*
 * Keeps a fixed ring of reusable byte buffers, filled by PutSample and drained by GetSample, with
 * each slot holding a data part followed by a format part. m_dwRear is the next slot to write and
 * m_dwFront the next to read. A slot holds a sample when its data or format length is above zero,
 * so equal indices mean either empty or full, depending on that slot. The lock m_cs is static, so
 * every pool instance shares it.
 */
package com.garrito.common;

import android.util.Log;

import com.garrito.mobilecms.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SamplePool {
  /**
   * Bit 2 of m_fFlags marks a sample that is kept when the pool is full and detached from the ring
   * when it is read.
   */
  public static class TSAMPLE
  { 
    public byte[]           m_pBuffer;
    private int             m_dwSize;                             // size of buffer
    private int             m_dwData;
    private byte            m_fFlags;
    private int             m_dwFormat;

  public TSAMPLE(int dwSize) {
      m_pBuffer = new byte[dwSize];
      m_dwSize = m_pBuffer == null ? 0 : dwSize;
      m_dwData = 0;
      m_dwFormat = 0;
      m_fFlags = 0;
    }
  }
  

  private static Object     m_cs = new Object();
  
  private String TAG = "SamplePool";

  private List<TSAMPLE>   m_ListData = null;
  /**
   * PutSample and GetSample index the list directly, so the pool needs at least one slot.
   */
  private int             m_dwSamples = 0;
  private int             m_dwFront = 0;
  private int             m_dwRear = 0;


  
  public SamplePool(int dwSamples, int dwSize) 
  {
    Log.i(TAG, "SamplePool()");
    m_ListData = new ArrayList<TSAMPLE>();
    for (int i=0; i<dwSamples; i++) {
      TSAMPLE pSample = new TSAMPLE(dwSize);
      if (pSample != null) {
        m_ListData.add(pSample);
      }
    }
    m_dwSamples  = m_ListData.size();

  }

  // --------------------------------------------------------------------------
  // PutSample (...)
  public int PutSample(int cbData, byte[] pbData, int offsetData, int cbFormat, byte[] pbFormat, int offsetFormat, byte fFlags) 
  {
    TSAMPLE pSample = null;
    synchronized(m_cs) {
      // if buffer full, keep only samples flagged with bit 2, in queue order, and drop the rest
      if ( (m_dwFront == m_dwRear) && (m_ListData.get(m_dwRear).m_dwData > 0) ) 
      {
        int it = 0;
        // Rotating by -m_dwFront puts the oldest sample at index 0, so flagged samples are packed
        // to the front oldest first. For example, 4 slots flagged kept, dropped, kept, dropped end
        // with front 0 and rear 2.
        Collections.rotate(m_ListData, -m_dwFront);
        for (TSAMPLE pPut : m_ListData)
        {
          if (Global.GET_BIT(pPut.m_fFlags, 2)) {
            Collections.swap(m_ListData, it++, m_ListData.indexOf(pPut));
          } else {
            pPut.m_dwData = 0;
            pPut.m_dwFormat = 0;
          }
        }
        // If every slot is flagged, none can be dropped, so the pool is emptied instead.
        if (m_dwSamples == it) {
          it = 0;
          Clear(); 
        }
        m_dwFront  = 0;
        m_dwRear   = it;
        Log.i(TAG, String.format("Clear full buffer: %d %d", m_dwFront, m_dwRear));
      }

      pSample = m_ListData.get(m_dwRear);
      if (pSample.m_dwSize < cbFormat+cbData) {
        pSample.m_pBuffer = new byte[cbFormat+cbData];
        pSample.m_dwSize  = pSample.m_pBuffer != null ? cbFormat+cbData : 0;
      }

      if (pSample.m_pBuffer != null) {
        System.arraycopy(pbData, offsetData,     pSample.m_pBuffer, 0, cbData);
        System.arraycopy(pbFormat, offsetFormat, pSample.m_pBuffer, cbData, cbFormat);
        pSample.m_dwData   = cbData;
        pSample.m_dwFormat = cbFormat;
        pSample.m_fFlags   = fFlags;
      }

      // Rear advances only for a non-empty sample, wrapping to 0 after the last slot, so a put
      // with both lengths zero leaves the slot free.
      if (pSample.m_dwData>0 || pSample.m_dwFormat>0) {
        m_dwRear  = (m_dwRear + 1 < m_dwSamples) ? m_dwRear + 1 : 0;
      }
    }

    return 0;
  }

  // --------------------------------------------------------------------------
  // GetSample (...)
  public TSAMPLE GetSample(int[]  pcbData) 
  {
    // Returns the front slot object itself, with its data and format lengths in pcbData[0] and
    // pcbData[1], or null when the front slot is empty.
    TSAMPLE pSample = null;
    synchronized(m_cs) {
      if ( (m_ListData.get(m_dwFront).m_dwData > 0) || (m_ListData.get(m_dwFront).m_dwFormat > 0) ) 
      {
        pSample = m_ListData.get(m_dwFront);

        pcbData[0] = pSample.m_dwData;
        pcbData[1] = pSample.m_dwFormat;

        pSample.m_dwData   = 0;
        pSample.m_dwFormat = 0;
        if (Global.GET_BIT(pSample.m_fFlags, 2))
        {
          // A flagged slot is replaced by a fresh 1000-byte one, so the returned object leaves the
          // ring. An unflagged slot stays in the ring, and a later PutSample can overwrite it.
          m_ListData.remove(m_dwFront);
          m_ListData.add(m_dwFront, new TSAMPLE(1000));
        }
        
        m_dwFront = (m_dwFront + 1 < m_dwSamples) ? m_dwFront + 1 : 0;
      }
    }

    return pSample;
  }

  // --------------------------------------------------------------------------
  // Clear()
  public void Clear() 
  { 
    synchronized(m_cs) {
      for (TSAMPLE pSample : m_ListData)
      {
        pSample.m_dwData = 0;
        pSample.m_dwFormat = 0;
      }
      m_dwFront = 0;
      m_dwRear  = 0;
    }

  }

}
