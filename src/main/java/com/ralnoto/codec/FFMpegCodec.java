/*
 * Wraps a native decoder as one shared instance, loading its two native libraries first. InitCodec
 * restarts the decoder and returns a new session number. UninitCodec stops it only for the current
 * number, so an older number cannot stop a newer session.
 */
package com.ralnoto.codec;

public class FFMpegCodec {
	private static FFMpegCodec decoder = null;
	private int m_nId = 0;
	private boolean m_bInit = false;

	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("main");
	}

	private FFMpegCodec() {
	}

	public static FFMpegCodec getFFmpegCodec() {
		if (decoder == null)
			decoder = new FFMpegCodec();
		return decoder;
	}

	public int InitCodec(int width, int height, int codecID) {
		synchronized (this) {
			int nResult = -1;
			if (decoder != null) {
				// The number goes up even when init fails, so a failed InitCodec returns -1 and
				// the earlier number no longer matches.
				m_nId++;
				if (m_bInit) {
					decoder.UninitDecoder();
					m_bInit = false;
				}
				if (decoder.InitDecoder(width, height, codecID) > 0) {
					nResult = m_nId;
					m_bInit = true;
				}
			}
			return nResult;
		}
	}

	public boolean UninitCodec(int id) {
		synchronized (this) {
			boolean bResult = false;
			if (m_nId == id) {
				if (m_bInit) {
					decoder.UninitDecoder();
					m_bInit = false;
					bResult = true;
				}
			}
			return bResult;
		}
	}

	private native int InitDecoder(int width, int height, int codecID);

	private native int UninitDecoder();

	public native int DecoderNal(byte[] in, int inSize, byte[] out);
}
