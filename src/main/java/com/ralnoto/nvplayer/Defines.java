/*
 * Holds shared constants for playback state, transport modes, protocol command and result codes,
 * frame types and codec ids. It also holds process-wide mutable state: relay server settings,
 * scratch buffers, a loading image and one shared frame cache. loadResource fills in any buffer or
 * image that is still null.
 */
package com.ralnoto.nvplayer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Defines {
	final static int PLAYING_STAT_STOP = -1;
	final static int PLAYING_STAT_PAUSE = 0;
	final static int PLAYING_STAT_PLAYING = 1;
	final static int notificationID = 0x101;
	final static int MULTIMODE = 2;
	final static int UDPMODE = 0;
	final static int TCPMODE = 1;

	final static String _fileName = "systemConfig.xml";
	/**
	 * 100 * 1024 = 102400 bytes, the size of _SockBuf.
	 */
	final static int MAX_BUFFER_SIZE = 100 * 1024;
	/**
	 * A packet is 8 bytes larger than a block (412 against 404).
	 */
	final static int MEDIA_PACKET_SIZE = 412;
	final static int MEDIA_BLOCK_SIZE = 404;

	final static int DEVICE_SEARCH_RESULT = 1001;
	final static int DEVICE_SEARCH_RESULT_OK = 101;
	final static int DEVICE_SEARCH_RESULT_FAIL = 102;

	final static int SERVER_TYPE_DOMAIN = 100;
	final static int SERVER_TYPE_IP = 101;
	final static int SERVER_TYPE_LANIP = 102;

	final static int PLAY_RESULT_FINISH = 100;
	final static int PLAY_RESULT_CONN_FAIL = 101;
	final static int PLAY_RESULT_BAD_DATA = 102;

	final static int LOGIN_RESULT_FAILED = 0;
	final static int LOGIN_RESULT_OK = 1;

	final static int LOGIN_RESULT_FINISH = 100;
	final static int LOGIN_RESULT_CONN_FAIL = 101;
	final static int LOGIN_RESULT_LOGIN_FAIL = 102;
	final static int VERIFY_RESULT_OK = 1001;
	final static int VERIFY_RESULT_FAIL = 1002;

	final static int WRAP_CONTENT = -2;
	final static int ERR_NV_NOCHANNEL = 3;
	final static int ERR_NV_NOSOURCE = 4;
	final static int MAX_STREAMHEADSIZE = 80;
	final static int VERIFY_DES_ERROR = -1;
	final static int VERIFY_DES_UDPMAKEHOLESUCCEED_NOREPLY = -2;
	final static int VERIFY_DES_SOCK5CONNECTSUCCEED_NOREPLY = -3;
	final static int VERIFY_DES_TCPCONNECTSUCCEED_NOREPLY = -4;
	final static int VERIFY_DES_SOCK5CONNECTFAILED = -5;
	final static int VERIFY_DES_TCPCONNECTFAILED = -6;
	final static int VERIFY_DES_MAKEHOLE_FAILED = -7;
	final static int VERIFY_DES_MAKEHOLE_VNNSERVERNOCONNECT = -8;
	final static int VERIFY_DES_MAKEHOLE_TIMEOUT = -9;
	final static int VERIFY_DES_MAKEHOLE_INTERNETNOCONNECT = -10;
	final static int VERIFY_DES_OLD_VERSERON = -11;

	final static byte PACKET_HEADER_FLAG = 0x7f;

	final static int SOURCE_PC_CARD = 0;
	final static int SOURCE_NET_DVR = 1;
	final static int SOURCE_IP_CAMERA = 3;

	/**
	 * ImageDataCache.PutData maps FRAMETYPE_I and FRAMETYPE_P to H264, the MEPG4 pair to MPEG4 and
	 * FRAMETYPE_JPEG to MJPEG; other types leave the codec undetected.
	 */
	final static int FRAMETYPE_I = 0;
	final static int FRAMETYPE_P = 1;
	final static int FRAMETYPE_ULAWPCM = 5;
	final static int FRAMETYPE_MD = 8;
	final static int FRAMETYPE_B = 6;
	final static int FRAMETYPE_MP2 = 4;
	final static int FRAMETYPE_JPEG = 9;

	final static int FRAMETYPE_SYSHEADER = 16;
	final static int FRAMETYPE_PCM = 21;
	final static int FRAMETYPE_ADPCM = 22;
	final static int FRAMETYPE_MP3 = 23;
	final static int FRAMETYPE_AAC = 24;
	final static int FRAMETYPE_MEPG4_I = 36;
	final static int FRAMETYPE_MEPG4_P = 37;
	final static int FRAMETYPE_MR_MAKING_HOLE = 32;
	final static int FRAMETYPE_MR_CONNETING = 33;
	final static int FRAMETYPE_MR_DISCONNET = 34;

	final static int FRAME_BUF_MAX_SIZE = 1216512;

	final static int SUBFRAMETYPE_I = 2;
	final static int SUBFRAMETYPE_P = 3;
	final static int SUBFRAMETYPE_B = 7;

	final static int PARAM_NONE = 0x3000;
	final static int PARAM_IFRAME = 0x3001;
	final static int PARAM_PRAME = 0x3002;

	final static int RESULT_MR_OK = 100;
	final static int RESULT_MR_FAIL = 101;

	final static int CMD_READY = 0x1001;
	final static int CMD_GET_IMAGE = 0x2001;
	final static int CMD_MR_LOGIN = 0x3E9;
	final static int CMD_MR_PLAY = 0x3EA;
	final static int CMD_MR_GET_IMAGE = 0x3EB;
	/**
	 * Each response code is its request code plus 1000: 0x3E9 is 1001 and 0x7D1 is 2001.
	 */
	final static int CMD_MR_LOGIN_RESPONSE = 0x7D1;
	final static int CMD_MR_PLAY_RESPONSE = 0x7D2;

	final static int PHONE_TYPE_IOS = 1001;
	final static int PHONE_TYPE_ANDROID = 1002;
	final static int PHONE_TYPE_WP8 = 1003;

	static String _MRServer = "127.0.0.1";
	static int _MRPort = 8800;
	static boolean _bUseMRServer = true;
	static int _MRServerIndex = 0;

	/**
	 * These are not final and so can be reassigned. They must stay nonzero, because ImageDataCache
	 * treats a codec id of 0 as not yet detected.
	 */
	static int NV_CODEC_ID_H264 = 0x3e9;
	static int NV_CODEC_ID_MPEG4 = 0x3ea;
	static int NV_CODEC_ID_MJPEG = 0x3eb;

	static boolean _isAutoLoginEnable = true;

	/**
	 * The 352 and 288 given here are not stored by the constructor; the cache's size fields change
	 * only through SetImageSize.
	 */
	static ImageDataCache _dataCache = new ImageDataCache(352, 288);
	/**
	 * 1024 * 512 = 524288 bytes.
	 */
	static byte[] _ImagePixel = new byte[1024 * 512];
	static byte[] _SockBuf = new byte[MAX_BUFFER_SIZE];
	static Bitmap imageLoading = null;
	/**
	 * Does nothing when rs is null. Otherwise it only recreates what is null, so the bitmap is
	 * decoded once and existing buffers are kept.
	 */
	static void loadResource(Resources rs) {
		if (rs != null) {
			if (_ImagePixel == null) {
				_ImagePixel = new byte[1024*512];
			}
			if (_SockBuf == null) {
				_SockBuf = new byte[MAX_BUFFER_SIZE];
			}
			if (imageLoading == null) {
				imageLoading = BitmapFactory
						.decodeResource(rs, R.drawable.play_face4);
			}
		}
	}
}
