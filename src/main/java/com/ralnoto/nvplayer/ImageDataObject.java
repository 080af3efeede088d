/*
 * Copies a frame's payload without its 12-byte header and keeps its id, rate and type.
 */
package com.ralnoto.nvplayer;

public class ImageDataObject {
	int m_nId = -1;
	int m_nFrameRate = 0;
	int m_nFrameType = 0;
	byte[] m_Data = null;
	
	// 初始化一个ImageDataObject
	public ImageDataObject(byte[] data, int nDataSize, int nId, int nFrameRate, int nFrameType) {
		m_nId = nId;
		m_nFrameType = nFrameType;
		m_nFrameRate = nFrameRate;
		// A size under 12 or over data.length leaves m_Data null, and a size of exactly 12 gives
		// an empty array.
		if ((data != null) && (nDataSize >= 12) && (nDataSize <= data.length)) {
			// skip the 12-byte frame header
			m_Data = new byte[nDataSize - 12];
			System.arraycopy(data, 12, m_Data, 0, nDataSize - 12);
		}
	}
}
