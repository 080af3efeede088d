/*
 * Passes frames from a producer to a consumer through a blocking queue that holds up to 100
 * frames. PutData copies each frame into an ImageDataObject and enqueues it, blocking while the
 * queue is full. The first frame of a known type sets the codec id. getFrameData takes the oldest
 * frame or returns null when the queue is empty. clearCache drops queued frames and resets the
 * codec id, so detection starts again.
 */
package com.ralnoto.nvplayer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ImageDataCache {
	static final int MAX_QUEUE_SIZE = 100;
	private BlockingQueue<ImageDataObject> queue = new ArrayBlockingQueue<ImageDataObject>(
			MAX_QUEUE_SIZE);
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	private int m_nChn = 0;
	private int m_nCodecID = 0;
	int nCurrentSize = 0;

	public int getM_nCodecID() {
		return m_nCodecID;
	}

	public void setM_nCodecID(int m_nCodecID) {
		this.m_nCodecID = m_nCodecID;
	}

	public ImageDataCache(int nWidth, int nHeight) {

	}

	public void SetImageSize(int nChn, int nWidth, int nHeight) {
		m_nChn = nChn;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		System.out.println("Read 确认：" + nChn + ", " + nWidth + ", " + nHeight);
	}

	public int getM_nChn() {
		return m_nChn;
	}

	public int getM_nWidth() {
		return m_nWidth;
	}

	public int getM_nHeight() {
		return m_nHeight;
	}

	public boolean ReleaseImageDataCache() {
		return true;
	}

	public boolean hasData() {
		return !queue.isEmpty();
	}

	public int queueSize() {
		return queue.size();
	}

	public int PutData(byte[] data, int nDataSize, int nId, int nFrameRate,
			int nFrameType) {
		if (nDataSize > 0) {
			// The codec is detected only while the id is 0, so later frames cannot change it until
			// clearCache runs.
			if (m_nCodecID == 0) {
				switch (nFrameType) {
				case Defines.FRAMETYPE_I:
				case Defines.FRAMETYPE_P:
					System.out.println("put H264: " + nFrameType);
					m_nCodecID = Defines.NV_CODEC_ID_H264;
					break;
				case Defines.FRAMETYPE_MEPG4_I:
				case Defines.FRAMETYPE_MEPG4_P:
					System.out.println("put MEPG4: " + nFrameType);
					m_nCodecID = Defines.NV_CODEC_ID_MPEG4;
					break;
				case Defines.FRAMETYPE_JPEG:
					System.out.println("put JPEG: " + nFrameType);
					m_nCodecID = Defines.NV_CODEC_ID_MJPEG;
					break;
				default:
					break;
				}
			}
			
			// Clamps the size so the copy cannot read past the array: length 50 with nDataSize 80
			// stores a 50-byte frame.
			if (data.length < nDataSize) {
				nDataSize = data.length;
			}
			ImageDataObject imageData = new ImageDataObject(data, nDataSize,
					nId, nFrameRate, nFrameType);
			try {
				queue.put(imageData);
			} catch (InterruptedException e) {
				// An interrupted put drops the frame and returns 0; the return is also 0 when
				// nDataSize is zero or negative.
				nDataSize = 0;
			}
		}
		return nDataSize;
	}

	public ImageDataObject getFrameData() {
		ImageDataObject dataObject = null;

		// With one consumer, this check means take never blocks. If a second consumer emptied the
		// queue between the check and take, take would wait.
		if (queue.isEmpty()) {
			return dataObject;
		}

		try {
			dataObject = queue.take();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller and returns null.
			Thread.currentThread().interrupt();
		}
		return dataObject;
	}

	public int getCurrentSize() {
		return nCurrentSize;
	}

	public boolean clearCache() {
		m_nCodecID = 0;
		if (queue != null) {
			queue.clear();
		}
		return true;
	}
}
