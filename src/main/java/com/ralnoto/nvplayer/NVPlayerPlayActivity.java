/*
 * Plays a live stream from a networked video device on a SurfaceView, letting the user pick one of
 * up to 36 channels from a four-button bar that pages through them. startPlay launches three
 * threads that share the activity's fields: ImageGetterThread talks TCP to the device directly or
 * through a relay server, rebuilds frames from fixed-size packets and queues them in mCache
 * (video) or mAudioCache (PCM); DecodeThread draws queued video frames through ShowImage, and
 * DecodeAudioThread writes PCM to an AudioTrack. Each thread is stopped cooperatively by
 * setStat(PLAYING_STAT_STOP) together with the activity-wide mPlayStat, after which the activity
 * drops its reference. Workers report progress and failures as Messages to ImageShowHandler on the
 * main thread, which stops playback with an alert or replaces the getter thread to reconnect.
 * onStop posts a notification whose intent carries the connection details back into onCreate, so
 * the session and the playing channel can be resumed.
 */
package com.ralnoto.nvplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.codec.FFMpegCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class NVPlayerPlayActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Counts getter restarts since the last startPlay. The handler increments it on each
	 * STAT_RESTART, the receive loops compare it against 3 to choose between another restart and a
	 * disconnect, and startPlay and those loops reset it to 0.
	 */
	private int m_restartGetterTimes = 0;
	/**
	 * Number of channels on the device. It bounds paging in setChnImage and the next-page check in
	 * onClick. onCreate replaces this default of 1 with the bundle value, which falls back to 0
	 * when the key is missing.
	 */
	private int m_nChnCount = 1;
	private String m_strName = "IPC127.0.0.1";
	private String m_strServer = "127.0.0.1";
	/**
	 * Chooses the address used by getImageFromDevice: m_strLanIP when true, m_strIP otherwise.
	 * m_strServer is sent as the device name in the relay request.
	 */
	private boolean m_bIsInSameLan = false;
	private String m_strIP = "127.0.0.1";
	private String m_strLanIP = "127.0.0.1";
	private int m_nPort = 5050;
	private String m_strUsername = "1";
	private String m_strPassword = "1";
	/**
	 * SERVER_TYPE_LANIP restricts playback to the direct device connection. Any other type lets
	 * ImageGetterThread.run fall back to, or go straight to, the relay server.
	 */
	private int m_nServerType = Defines.SERVER_TYPE_IP;
	/**
	 * Set to true by getImageFromMRServer once relay streaming begins, and saved by onStop, so
	 * that a resumed session goes straight to the relay. It is cleared on a relay connect failure
	 * and reset to false in onCreate unless a playing session is being resumed.
	 */
	private boolean m_bIsMRMode = false;
	/**
	 * These privilege flags are only read from the launch bundle and written back into the
	 * notification bundle in this class.
	 */
	private boolean m_bNO_PRI = true;
	private boolean m_bCTRL_PRI = false;
	private boolean m_bPLAYBACK_PRI = false;
	private boolean m_bRECEIVE_PRI = false;

	/**
	 * Down-time of the previous ACTION_DOWN on the surface. A second press within 350 ms of it
	 * counts as a double tap.
	 */
	private long mPressDownTime = 0;
	/**
	 * True while the picture is shown rotated and filling the screen with the bars hidden. It is
	 * toggled by a double tap, and cleared by the back key and by every stopping notice in the
	 * handler.
	 */
	private boolean mIsZoom = false;
	/**
	 * 1-based channel number being played, or -1 when stopped. Requests to the server carry
	 * mPlayingChn - 1.
	 */
	private int mPlayingChn = -1;
	/**
	 * Loading flag of the last ShowImage call, so DrawThread can repaint with the same overlay
	 * state.
	 */
	private boolean mLoading = false;

	private SurfaceView mSurfaceView = null;
	private ImageButton mBtnPrev = null;
	private ImageButton mBtnNext = null;
	private ImageButton mBtnChn1 = null;
	private ImageButton mBtnChn2 = null;
	private ImageButton mBtnChn3 = null;
	private ImageButton mBtnChn4 = null;
	private TextView mTVTopServer = null;
	private LinearLayout layoutTopBar = null;
	private LinearLayout layoutBottomBar;
	/**
	 * Page index of the channel bar: page n shows channels 4n+1 to 4n+4, and setChnImage handles
	 * pages 0 to 8.
	 */
	private int mBaseChn = 0; // mBaseChn*4
	private Button mBtnBack;
	private Button mBtnStop;
	private Bitmap mFaceImage;
	private LinearLayout mScrollView;
	/**
	 * Worker threads of the current playback. Each is replaced or nulled only after setStat has
	 * told it to stop.
	 */
	private ImageGetterThread mImageGetterThread = null;
	private DecodeThread mDecodeThread = null;
	private DecodeAudioThread mAudioDecodeThread = null;
	/**
	 * Last bitmap passed to ShowImage. DrawThread redraws it after the zoom mode changes.
	 */
	private Bitmap oldImage;
	/**
	 * Decides whether onStop posts the resume notification. onStop clears it afterwards, so each
	 * instance posts at most one notification.
	 */
	private boolean mNotifyOnStop = true;

	/**
	 * Values carried in msg.arg1 of messages sent to ImageShowHandler.
	 */
	static final short SHOWCODE_LOADING = 1001;
	static final short SHOWCODE_NEW_IMAGE = 1002;
	static final short SHOWCODE_NOTICE = 1003;

	/**
	 * Value of byte 0 of a relay block that marks a media data packet.
	 */
	static final int SP_DATA = 127;
	static final int CMD_AFFIRM = 37122;
	static final int CMD_REQUEST = 37121;
	static final int CMD_EXIT = 37123;
	static final int CMD_ACCEPT = 37124;
	static final int CMD_CONNECTINFO = 37125;
	static final int CMD_STREAMHEAD = 37126;
	static final int CMD_UDPSHAKE = 37127;
	static final int CMD_ASKFORCNLNUM = 37128;
	static final int CMD_CHECKPSW = 37129;

	/**
	 * Each block header is 8 bytes, so SEND_BUFFER_SIZE is 512. The relay handshake packets are
	 * SEND_BUFFER_SIZE + 8 = 520 bytes, and packet payloads are accepted up to
	 * SEND_BUFFER_DATA_SIZE - 100 = 404 bytes.
	 */
	static final int SEND_BUFFER_HEADER_SIZE = 8;
	static final int SEND_BUFFER_DATA_SIZE = 504;
	static final int SEND_BUFFER_SIZE = SEND_BUFFER_HEADER_SIZE
			+ SEND_BUFFER_DATA_SIZE;
	static final int SESSION_FRAME_BUFFER_SIZE = 64 * 1024;

	/**
	 * Length in bytes of the shake status packet built by SendShakeStatusTask.
	 */
	static final int SIZE_CMDPACKET = 128;

	/**
	 * Status codes carried in msg.arg2 alongside SHOWCODE_NOTICE. STAT_RESTART is the exception
	 * and travels in msg.arg1.
	 */
	static final short STAT_CONNECTING = 2001;
	static final short STAT_LOADING = 2002;
	static final short STAT_DECODE = 2003;
	static final short STAT_STOP = 2004;
	static final short STAT_DISCONNECT = 2005;
	static final short STAT_RESTART = 2006;
	static final short STAT_MR_BUSY = 2007;
	static final short STAT_MR_DISCONNECT = 2008;

	/**
	 * Compared only against msg.arg1, so sharing the value 2001 with STAT_CONNECTING, which
	 * travels in arg2, does not mix the two up.
	 */
	static final short SHOWCODE_STOP = 2001;

	// -1: stopped, 1: playing
	private int mPlayStat;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there even though worker
	 * threads post to it.
	 */
	private Handler mHandler;

	/**
	 * Display size in pixels, read once in onCreate. ShowImage scales frames from these values.
	 */
	int mScreenWidth = 0;
	int mScreenHeight = 0;

	/**
	 * mCache holds video frames for DecodeThread and mAudioCache holds PCM frames for
	 * DecodeAudioThread. The receive code sets the real frame size on mCache with SetImageSize
	 * once the server reports it.
	 */
	ImageDataCache mCache = new ImageDataCache(352, 288);
	ImageDataCache mAudioCache = new ImageDataCache(352, 288);
	// ===============================================================
	// Handler
	// ===============================================================
	private class ImageShowHandler extends Handler {

		/**
		 * Dispatches worker messages on the main thread. For a SHOWCODE_NOTICE with DISCONNECT,
		 * STOP, MR_BUSY or MR_DISCONNECT it leaves zoom, stops with the TV-off animation and shows
		 * the matching alert; other notices such as CONNECTING or LOADING cause no action. An arg1
		 * of SHOWCODE_STOP just stops, and an arg1 of STAT_RESTART starts a new getter thread on
		 * the same channel.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Messages still queued after stopPlay or onStop set STOP are discarded here, so a
			// late failure cannot raise an alert after the user stopped.
			if (mPlayStat == Defines.PLAYING_STAT_STOP) {
				return;
			}

			Bitmap image = null;

			if (msg.arg1 == SHOWCODE_NOTICE) {
				if (msg.arg2 == STAT_DISCONNECT) {
					// Zoom is left before stopping so the bars are visible again behind the alert.
					if (mIsZoom) {
						mIsZoom = false;
						mScrollView.setVisibility(View.VISIBLE);
						layoutBottomBar.setVisibility(View.VISIBLE);
					}

					// stopPlay(true) resets the channel to -1, stops all three threads and shows
					// the face image once the animation ends.
					stopPlay(true);
					ShowAlert(getString(R.string.alert_title),
							getString(R.string.notice_RecvStop));
				} else if (msg.arg2 == STAT_STOP) {
					if (mIsZoom) {
						mIsZoom = false;
						mScrollView.setVisibility(View.VISIBLE);
						layoutBottomBar.setVisibility(View.VISIBLE);
					}

					stopPlay(true);
					ShowAlert(getString(R.string.alert_title),
							getString(R.string.notice_RecvDataFailed));
				} else if (msg.arg2 == STAT_MR_BUSY) {
					if (mIsZoom) {
						mIsZoom = false;
						mScrollView.setVisibility(View.VISIBLE);
						layoutBottomBar.setVisibility(View.VISIBLE);
					}

					stopPlay(true);
					ShowAlert(
							getString(R.string.alert_title),
							getString(R.string.login_Result_MR_Server_Busy));
				} else if (msg.arg2 == STAT_MR_DISCONNECT) {
					if (mIsZoom) {
						mIsZoom = false;
						mScrollView.setVisibility(View.VISIBLE);
						layoutBottomBar.setVisibility(View.VISIBLE);
					}

					stopPlay(true);
					ShowAlert(
							getString(R.string.alert_title),
							getString(R.string.login_Result_MR_Server_Disconnet));
				}

			} else {
				if (msg.arg1 == SHOWCODE_STOP) {

					if (mIsZoom) {
						mIsZoom = false;
						mScrollView.setVisibility(View.VISIBLE);
						layoutBottomBar.setVisibility(View.VISIBLE);
					}
					stopPlay(true);
				} else if (msg.arg1 == STAT_RESTART) {
					System.out.println("STAT_RESTART");
					m_restartGetterTimes += 1;

					// Uses mPlayingChn, which is still the current channel because the STOP check
					// above let this message through.
					mImageGetterThread = null;
					mImageGetterThread = new ImageGetterThread(mPlayingChn);
					// Restart mode keeps the new thread from posting STAT_CONNECTING again.
					mImageGetterThread.setRestartMode(true);
					mImageGetterThread.setStat(mPlayStat);
					mImageGetterThread.start();
					return;
				}
				oldImage = image;
			}

		}
	}

	/**
	 * Repaints the last image off the main thread after a zoom toggle, so the new layout shows at
	 * once even when no new frame arrives.
	 */
	class DrawThread extends Thread {
		@Override
		public void run() {
			ShowImage(oldImage, mLoading, 0);
		}
	}

	/**
	 * Synchronized because DecodeThread, DrawThread and the stop animation all call it, and it
	 * both locks the one surface and rewrites oldImage and mLoading. A null image draws nothing.
	 * Any exception while computing the scale, building the scaled bitmap or drawing drops that
	 * frame silently, which also covers a surface whose canvas cannot be locked yet.
	 */
	private synchronized void ShowImage(Bitmap image, boolean bShowLoading,
			int nIndex) {
		if (image == null)
			return;
		SurfaceHolder surfaceHolder = mSurfaceView.getHolder();

		int width = image.getWidth();
		int height = image.getHeight();

		float scaleWidth;
		float scaleHeight;
		int nImageWidth;
		int nImageHeight;
		// Stored before drawing so DrawThread can repaint exactly this image and overlay state.
		oldImage = image;
		mLoading = bShowLoading;

		// Zoom mode scales the frame so its height equals the screen width and then rotates it 90
		// degrees, filling a portrait screen with a landscape picture.
		if (mIsZoom) {

			try {
				nImageHeight = mScreenWidth;
				// Integer math keeps the aspect ratio. For a 352x288 frame on a 480-pixel-wide
				// screen, nImageHeight is 480 and nImageWidth is 480*352/288 = 586. A zero height
				// throws here and the frame is skipped.
				nImageWidth = nImageHeight * width / height;
				System.out.println("image size: " + nImageWidth + ", "
						+ nImageHeight);

				scaleWidth = ((float) nImageWidth) / width;
				scaleHeight = ((float) nImageHeight) / height;
			} catch (Exception exp) {
				return;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// The scale is applied first, so the rotated bitmap comes out nImageHeight wide and
			// nImageWidth tall, which is why nTop below is centred on nImageWidth.
			matrix.postRotate(90);

			Bitmap dstbmp;
			try {
				dstbmp = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
						image.getHeight(), matrix, true);
			} catch (Exception exp) {
				return;
			}

			int nLeft = 0;
			// Centres the rotated picture vertically and raises it 20 pixels. With a screen height
			// of 800 and nImageWidth 586, nTop is 107 - 20 = 87.
			int nTop = (mScreenHeight - nImageWidth) / 2;
			nTop = nTop - 20;
			Canvas canvas = null;

			try {
				canvas = surfaceHolder.lockCanvas();
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(dstbmp, nLeft, nTop, null);
				if (bShowLoading) {
					// Moves the origin to the surface centre and rotates it so the loading text
					// reads along the rotated picture.
					canvas.translate(mSurfaceView.getWidth() / 2, mSurfaceView
							.getHeight() / 2);
					canvas.rotate(90);
					TextPaint textPaint = new TextPaint();
					textPaint.setColor(Color.GREEN);
					textPaint.setTextSize(20);
					String strLoading = getString(R.string.loading);

					// nIndex % 4 picks zero to three trailing dots. DecodeThread passes index/4
					// from a 50 ms loop, so the dots step about every 200 ms; for example index 9
					// gives 2, which shows two dots.
					switch (nIndex % 4) {
					case 0:
						strLoading = strLoading + "";
						break;
					case 1:
						strLoading = strLoading + ".";
						break;
					case 2:
						strLoading = strLoading + "..";
						break;
					case 3:
						strLoading = strLoading + "...";
						break;
					default:
						break;
					}
					canvas.drawText(strLoading, -50, 50, textPaint);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}
		} else {
			try {
				// Normal mode fits the width to the screen minus a 2-pixel margin on each side and
				// makes the height 0.85 of that width, whatever the frame's aspect. On a 480-pixel
				// screen the picture becomes 476 by about 404.
				scaleWidth = (mScreenWidth - 4.0f) / image.getWidth();
				scaleHeight = (float) ((mScreenWidth - 4) * 0.85)
						/ image.getHeight();
			} catch (Exception exp) {
				return;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap dstbmp;
			try {
				dstbmp = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
						image.getHeight(), matrix, true);
			} catch (Exception exp) {
				return;
			}

			int nLeft = 2;
			// Centres that 0.85-height picture vertically inside the surface view.
			int nTop = (int) ((mSurfaceView.getHeight() - (float) ((mScreenWidth - 4) * 0.85)) / 2.0f);

			Canvas canvas = null;

			try {
				canvas = surfaceHolder.lockCanvas();
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(dstbmp, nLeft, nTop, null);
				if (bShowLoading) {					
					TextPaint textPaint = new TextPaint();
					textPaint.setColor(Color.GREEN);
					textPaint.setTextSize(20);
					String strLoading = getString(R.string.loading);

					switch (nIndex % 4) {
					case 0:
						strLoading = strLoading + "";
						break;
					case 1:
						strLoading = strLoading + ".";
						break;
					case 2:
						strLoading = strLoading + "..";
						break;
					case 3:
						strLoading = strLoading + "...";
						break;
					default:
						break;
					}
					// Places the text about 50 pixels below the centre and shifts it 50 pixels
					// left of centre, allowing for roughly 100 pixels of text width.
					canvas.drawText(strLoading,
							(mSurfaceView.getWidth() - 100) / 2,
							mSurfaceView.getHeight() / 2 + 50, textPaint);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * The back key first leaves zoom mode if it is on. Otherwise it stops all workers and returns
	 * to the login activity. Every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mIsZoom) {
				mIsZoom = false;
				mScrollView.setVisibility(View.VISIBLE);
				layoutBottomBar.setVisibility(View.VISIBLE);
				layoutTopBar.setVisibility(View.VISIBLE);
				new DrawThread().start();
			} else {
				// The threads are only flagged; each exits at its next check of mStat, and the
				// references are dropped so a new start creates fresh ones.
				mPlayStat = Defines.PLAYING_STAT_STOP;

				if (mDecodeThread != null) {
					mDecodeThread.setStat(mPlayStat);
					mDecodeThread = null;
				}

				if (mAudioDecodeThread != null) {
					mAudioDecodeThread.setStat(mPlayStat);
					mAudioDecodeThread = null;
				}

				if (mImageGetterThread != null) {
					mImageGetterThread.setStat(mPlayStat);
					mImageGetterThread = null;
				}
				Intent intent = new Intent(NVPlayerPlayActivity.this,
						NVPlayerLoginActivity.class);

				// Clearing mNotifyOnStop before leaving stops onStop from posting the resume notification.
				mNotifyOnStop = false;

				startActivity(intent);

				// The transition override comes after finish so the zoom animations apply to the
				// switch back to login.
				NVPlayerPlayActivity.this.finish();
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		}
		return false;
	}

	/**
	 * Shows a dialog on the main thread. OK only sets RESULT_OK, and the activity stays on the
	 * play screen.
	 */
	private void ShowAlert(String title, String msg) {
		new AlertDialog.Builder(NVPlayerPlayActivity.this)
				.setTitle(title)
				.setMessage(msg)
				.setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.alert_btn_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								NVPlayerPlayActivity.this.setResult(RESULT_OK);
							}
						}).show();
	}

	/**
	 * Posts, when mNotifyOnStop is set, a notification whose intent restarts this activity with
	 * every connection field; while playing it also carries isplaying and playing_chn so onCreate
	 * resumes that channel. Then it stops all workers and clears the video cache, so a hidden
	 * activity streams nothing.
	 */
	@Override
	public void onStop() {

		if (mNotifyOnStop) {
			NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon,
					getString(R.string.app_name), System.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent(NVPlayerPlayActivity.this,
					NVPlayerPlayActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("name", m_strName);
			bundle.putInt("server_type", m_nServerType);
			bundle.putBoolean("same_lan", m_bIsInSameLan);
			bundle.putString("str_ip", m_strIP);
			bundle.putString("str_lan_ip", m_strLanIP);

			bundle.putString("server", m_strServer);
			bundle.putInt("port", m_nPort);
			bundle.putString("username", m_strUsername);
			bundle.putString("password", m_strPassword);
			bundle.putBoolean("no_pri", m_bNO_PRI);
			bundle.putBoolean("ctrl_pri", m_bCTRL_PRI);
			bundle.putBoolean("playback_pri", m_bPLAYBACK_PRI);
			bundle.putBoolean("receive_pri", m_bRECEIVE_PRI);
			bundle.putInt("max_chn", m_nChnCount);

			bundle.putBoolean("is_mr_mode", m_bIsMRMode);

			// The playing state is read here, before it is reset to STOP further down; that order
			// is what lets a playing session be resumed.
			if (mPlayStat == Defines.PLAYING_STAT_PLAYING) {
				bundle.putBoolean("isplaying", true);
				bundle.putInt("playing_chn", mPlayingChn);
			}
			intent.putExtras(bundle);
			// NEW_TASK is needed to start the activity from a notification, and CLEAR_TOP reuses
			// an existing instance instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_UPDATE_CURRENT makes the newest extras replace those of an earlier pending
			// intent with the same request code, so the notification resumes the latest channel.
			@SuppressWarnings("deprecation")
			PendingIntent contentIntent = PendingIntent.getActivity(this, Defines.notificationID,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The notification text names the channel when playing, or else prompts the user to
			// pick one.
			if (mPlayStat == Defines.PLAYING_STAT_PLAYING) {
				notification.setLatestEventInfo(
						this,
						getString(R.string.app_name),
						getString(R.string.Notification_Playing_Chn)
								+ mPlayingChn, contentIntent);
			} else {
				notification.setLatestEventInfo(this,
						getString(R.string.app_name),
						getString(R.string.str_Select_To_Play), contentIntent);
			}
			// The id must match the cancel in onCreate, which removes the notification once the
			// activity is shown again.
			notiManager.notify(Defines.notificationID, notification);
		}

		// Stopping comes after the bundle is built because the bundle depends on the PLAYING
		// state.
		mPlayStat = Defines.PLAYING_STAT_STOP;

		if (mDecodeThread != null) {
			mDecodeThread.setStat(mPlayStat);
			mDecodeThread = null;
		}
		if (mAudioDecodeThread != null) {
			mAudioDecodeThread.setStat(mPlayStat);
			mAudioDecodeThread = null;
		}
		if (mImageGetterThread != null) {
			mImageGetterThread.setStat(mPlayStat);
			mImageGetterThread = null;
		}

		mCache.clearCache();
		// Once cleared, the flag stays false for this instance, so a later stop of the same
		// instance posts nothing.
		mNotifyOnStop = false;

		super.onStop();
	}

	/**
	 * Builds the screen, cancels the resume notification, reads connection details from the intent
	 * extras written by the login screen or by onStop, wires the touch and click handlers, and
	 * then either resumes the saved channel or shows the idle face image.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Keeps the display awake for the whole activity; a failure here is ignored.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
		}

		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Uses the same id as onStop's notify, so coming back through the notification clears it.
		notiManager.cancel(Defines.notificationID);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_nvplayer_playview);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		Defines.loadResource(getResources());

		m_bIsMRMode = false;

		mHandler = new ImageShowHandler();

		boolean isToPlay = false;

		// The keys read here match those written by onStop.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing key gives false or 0 here, which differs from the field initialisers; for
			// example m_bNO_PRI turns false when a bundle exists without no_pri.
			m_bNO_PRI = bundle.getBoolean("no_pri", false);
			m_bCTRL_PRI = bundle.getBoolean("ctrl_pri", false);
			m_bPLAYBACK_PRI = bundle.getBoolean("playback_pri", false);
			m_bRECEIVE_PRI = bundle.getBoolean("receive_pri", false);

			m_nChnCount = bundle.getInt("max_chn", 0); // 最大通道数
			m_strName = bundle.getString("name"); // 服务器名称
			m_strServer = bundle.getString("server"); // 服务器帐户
			m_nPort = bundle.getInt("port", 5050); // 服务器端口
			m_strUsername = bundle.getString("username"); // 用户名
			m_strPassword = bundle.getString("password"); // 用户密码
			// Defaults to -1 when not resuming; it is re-read below only when isplaying is set.
			mPlayingChn = bundle.getInt("playing_chn", -1);
			m_bIsInSameLan = bundle.getBoolean("same_lan"); // 是否在同一个局域网
			m_strIP = bundle.getString("str_ip"); // 服务器IP
			m_strLanIP = bundle.getString("str_lan_ip");// 服务器内网IP
			m_nServerType = bundle.getInt("server_type"); // 服务器类型

			// onStop writes isplaying only while a channel was playing.
			isToPlay = bundle.getBoolean("isplaying", false);
			if (isToPlay) {
				mPlayingChn = bundle.getInt("playing_chn", 0);
				// Relay mode is restored only for a resumed session; a fresh start stays with the
				// false set above and tries the device first.
				m_bIsMRMode = bundle.getBoolean("is_mr_mode");
			}

		}

		mFaceImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.play_face);

		// Starts with the face image so a zoom redraw before any frame has something to show.
		oldImage = mFaceImage;

		layoutBottomBar = (LinearLayout) findViewById(R.id.linearLayoutBottomBar);
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);

		mScrollView = new LinearLayout(this);

		// Double-tap detection on ACTION_DOWN only: a press within 350 ms of the previous down
		// while playing toggles zoom. Returning false leaves the event unconsumed.
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					long pressDownTime = event.getDownTime();
					if (pressDownTime - mPressDownTime <= 350
							&& mPlayStat == Defines.PLAYING_STAT_PLAYING) {
						if (mIsZoom) {
							mIsZoom = false;
							mScrollView.setVisibility(View.VISIBLE);
							layoutBottomBar.setVisibility(View.VISIBLE);
							layoutTopBar.setVisibility(View.VISIBLE);
							new DrawThread().start();
						} else {
							// 开启缩放模式
							mIsZoom = true;
							mScrollView.setVisibility(View.GONE);
							layoutBottomBar.setVisibility(View.GONE);
							layoutTopBar.setVisibility(View.GONE);
							new DrawThread().start();
						}
						// After a toggle the press time is not stored, so the next press is
						// measured from the first tap. Taps at 0, 300 and 340 ms toggle twice; a
						// third tap at 500 ms just becomes the new reference.
						break;
					}

					mPressDownTime = pressDownTime;
					break;
				}
				}
				return false;
			}
		});

		mTVTopServer = (TextView) findViewById(R.id.tvTopServer);
		mTVTopServer.setText(m_strName);
		// Assigned after the touch listener is installed; the listener reads it only when a tap
		// arrives, after onCreate has returned.
		layoutTopBar = (LinearLayout)findViewById(R.id.linearLayoutTopBar);

		mBtnPrev = (ImageButton) findViewById(R.id.chns_prev);
		mBtnNext = (ImageButton) findViewById(R.id.chns_next);
		mBtnChn1 = (ImageButton) findViewById(R.id.chn_1);
		mBtnChn2 = (ImageButton) findViewById(R.id.chn_2);
		mBtnChn3 = (ImageButton) findViewById(R.id.chn_3);
		mBtnChn4 = (ImageButton) findViewById(R.id.chn_4);
		mBtnChn1.setOnClickListener(this);
		mBtnChn2.setOnClickListener(this);
		mBtnChn3.setOnClickListener(this);
		mBtnChn4.setOnClickListener(this);
		mBtnPrev.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);

		// Always opens on the first page, even when resuming a channel on a later page.
		mBaseChn = 0;
		setChnImage();

		mBtnBack = (Button) findViewById(R.id.buttonBackToLogin);
		mBtnBack.setOnClickListener(this);

		mBtnStop = (Button) findViewById(R.id.buttonStop);
		mBtnStop.setOnClickListener(this);

		// 1 to 36 is the range setChnImage can draw (nine pages of four). Anything else shows the
		// idle face through stopPlay.
		if (isToPlay && mPlayingChn > 0 && mPlayingChn <= 36) {
			startPlay();
		} else {
			stopPlay(true);
		}
	}

	/**
	 * Refreshes the four buttons for page mBaseChn. Button k shows channel 4*mBaseChn + k when
	 * m_nChnCount exceeds 4*mBaseChn + k - 1, using the selected drawable when that channel is
	 * playing, and is hidden otherwise. With 6 channels on page 1, buttons 1 and 2 show channels 5
	 * and 6 and buttons 3 and 4 are hidden.
	 */
	private void setChnImage() {
		// A page starting past the last channel, or a negative page, leaves the buttons as they
		// were; with m_nChnCount 0 every page returns here.
		if (mBaseChn * 4 >= m_nChnCount || mBaseChn < 0)
			return;

		switch (mBaseChn) {
		case 0:
			if (m_nChnCount > 0) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 1)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected1));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal1));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 1) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 2)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected2));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal2));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 2) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 3)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected3));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal3));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 3) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 4)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected4));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal4));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 1:
			if (m_nChnCount > 4) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 5)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected5));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal5));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 5) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 6)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected6));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal6));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 6) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 7)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected7));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal7));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 7) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 8)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected8));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal8));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (m_nChnCount > 8) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 9)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected9));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal9));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 9) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 10)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected10));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal10));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}
			if (m_nChnCount > 10) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 11)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected11));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal11));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 11) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 12)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected12));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal12));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 3:
			if (m_nChnCount > 12) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 13)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected13));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal13));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 13) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 14)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected14));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal14));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 14) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 15)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected15));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal15));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 15) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 16)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected16));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal16));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 4:
			if (m_nChnCount > 16) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 17)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected17));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal17));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 17) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 18)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected18));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal18));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 18) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 19)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected19));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal19));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 19) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 20)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected20));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal20));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 5:
			if (m_nChnCount > 20) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 21)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected21));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal21));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 21) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 22)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected22));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal22));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 22) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 23)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected23));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal23));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 23) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 24)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected24));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal24));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 6:
			if (m_nChnCount > 24) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 25)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected25));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal25));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 25) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 26)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected26));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal26));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 26) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 27)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected27));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal27));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 27) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 28)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected28));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal28));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		case 7:
			if (m_nChnCount > 28) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 29)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected29));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal29));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 29) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 30)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected30));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal30));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 30) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 31)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected31));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal31));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 31) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 32)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected32));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal32));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		// The last page handled, covering channels 33 to 36; mBaseChn values above 8 match no case
		// and change nothing.
		case 8:
			if (m_nChnCount > 32) {
				mBtnChn1.setVisibility(View.VISIBLE);
				if (mPlayingChn == 33)
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected33));
				else
					mBtnChn1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal33));
			} else {
				mBtnChn1.setVisibility(View.GONE);
			}

			if (m_nChnCount > 33) {
				mBtnChn2.setVisibility(View.VISIBLE);
				if (mPlayingChn == 34)
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected34));
				else
					mBtnChn2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal34));
			} else {
				mBtnChn2.setVisibility(View.GONE);
			}

			if (m_nChnCount > 34) {
				mBtnChn3.setVisibility(View.VISIBLE);
				if (mPlayingChn == 35)
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected35));
				else
					mBtnChn3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal35));
			} else {
				mBtnChn3.setVisibility(View.GONE);
			}

			if (m_nChnCount > 35) {
				mBtnChn4.setVisibility(View.VISIBLE);
				if (mPlayingChn == 36)
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_selected36));
				else
					mBtnChn4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.chn_normal36));
			} else {
				mBtnChn4.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Stops playback: it resets the title, clears the channel and state, stops all three workers,
	 * drops queued video frames, then shows the face image either after a 500 ms TV-off animation
	 * or at once, and finally redraws the channel buttons.
	 */
	private void stopPlay(boolean bShowFace) {
		mTVTopServer.setText(m_strName);
		// Setting -1 before setChnImage makes every button show its normal drawable, and makes the
		// stop button ignore later presses.
		mPlayingChn = -1;
		// Set before the workers are flagged so any message they post meanwhile is both unsent and
		// discarded by the handler.
		mPlayStat = Defines.PLAYING_STAT_STOP;

		if (mDecodeThread != null) {
			mDecodeThread.setStat(mPlayStat);
			mDecodeThread = null;
		}

		if (mAudioDecodeThread != null) {
			mAudioDecodeThread.setStat(mPlayStat);
			mAudioDecodeThread = null;
		}

		if (mImageGetterThread != null) {
			mImageGetterThread.setStat(mPlayStat);
			mImageGetterThread = null;
		}

		// Only the video cache is cleared here; startPlay clears both caches before the next
		// session.
		mCache.clearCache();

		if (bShowFace) {
			TVOffAnimation anim = new TVOffAnimation();
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					ShowImage(mFaceImage, false, 0);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});

			anim.setDuration(500);
			mSurfaceView.startAnimation(anim);
		} else {
			ShowImage(mFaceImage, false, 0);
		}
		// Called last so the buttons reflect the cleared channel.
		setChnImage();
	}

	/**
	 * Needs mPlayingChn set to the new channel. It updates the title and buttons, stops and drops
	 * any old workers, empties both caches, then marks PLAYING and starts the getter, the video
	 * decoder and the audio player in that order.
	 */
	private void startPlay() {
		mSurfaceView.setVisibility(View.VISIBLE);
		mTVTopServer.setText(m_strName
				+ "    ( "
				+ getString(R.string.Notification_Playing_Chn)
				+ mPlayingChn
				+ " )");
		setChnImage();

		// The brief STOP makes old workers that still read mPlayStat fail their PLAYING checks;
		// their own mStat stays STOP after setStat, so they exit even once PLAYING is restored
		// below.
		mPlayStat = Defines.PLAYING_STAT_STOP;

		if (mDecodeThread != null) {
			mDecodeThread.setStat(mPlayStat);
			mDecodeThread = null;
		}
		if (mAudioDecodeThread != null) {
			mAudioDecodeThread.setStat(mPlayStat);
			mAudioDecodeThread = null;
		}
		if (mImageGetterThread != null) {
			mImageGetterThread.setStat(mPlayStat);
			mImageGetterThread = null;
		}

		// Emptied so the new channel never decodes frames left over from the previous one.
		mCache.clearCache();
		mAudioCache.clearCache();

		mPlayStat = Defines.PLAYING_STAT_PLAYING;

		// Each new session gets a fresh allowance of automatic reconnects.
		m_restartGetterTimes = 0;

		mImageGetterThread = new ImageGetterThread(mPlayingChn);
		mImageGetterThread.setStat(mPlayStat);
		mImageGetterThread.start();

		mDecodeThread = new DecodeThread();
		mDecodeThread.setStat(mPlayStat);
		mDecodeThread.start();

		// The AudioTrack is built in the thread's field initialisers, so construction can fail
		// here; any exception is swallowed and video plays without sound.
		try {
			mAudioDecodeThread = new DecodeAudioThread();
			mAudioDecodeThread.setStat(mPlayStat);
			mAudioDecodeThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the stop, back, page and channel buttons. A channel button plays 4*mBaseChn + k
	 * unless that channel is already playing.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnStop) {
			// Stop is ignored when nothing is playing, so the animation is not replayed.
			if (mPlayingChn < 0)
				return;
			stopPlay(true);
			return;
		}

		// Back stops without the animation, clears mNotifyOnStop so leaving posts no notification,
		// and returns to login.
		if (v == mBtnBack) {
			stopPlay(false);
			mCache.clearCache();
			Intent intent = new Intent(NVPlayerPlayActivity.this,
					NVPlayerLoginActivity.class);

			mNotifyOnStop = false;
			startActivity(intent);

			NVPlayerPlayActivity.this.finish();
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			return;
		}

		if (v == mBtnPrev) {
			System.out.println("mBtnPrev mBaseChn: " + mBaseChn);
			// Page 0 is the first page; pressing previous there only shows a toast.
			if (mBaseChn == 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_first_page), Toast.LENGTH_SHORT)
						.show();
			} else {
				mBaseChn = mBaseChn - 1;
				setChnImage();
			}
			return;
		}

		if (v == mBtnNext) {
			System.out.println("mBtnNext mBaseChn: " + mBaseChn);
			// A next page exists only while channels remain past it. With 9 channels, page 1 goes
			// on to page 2 (8 < 9), and on page 2 the check 12 >= 9 shows the last-page toast.
			if ((mBaseChn + 1) * 4 >= m_nChnCount) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_last_page),
						Toast.LENGTH_SHORT).show();
			} else {
				mBaseChn = mBaseChn + 1;
				setChnImage();
			}
			return;
		}

		// 0 stays for any view not matched above and is rejected by the range check. Example: page
		// 2, button 3 gives 4*2 + 3 = 11.
		int nPlayChn = 0;
		if (v == mBtnChn1) {
			nPlayChn = mBaseChn * 4 + 1;
		} else if (v == mBtnChn2) {
			nPlayChn = mBaseChn * 4 + 2;
		} else if (v == mBtnChn3) {
			nPlayChn = mBaseChn * 4 + 3;
		} else if (v == mBtnChn4) {
			nPlayChn = mBaseChn * 4 + 4;
		}

		// Tapping the playing channel again does nothing, so playback is not restarted.
		if (nPlayChn == mPlayingChn || nPlayChn <= 0 || nPlayChn > 36) {
			return;
		}

		mPlayingChn = nPlayChn;
		startPlay();
	}

	// ================图像传输============================================

	private class ImageGetterThread extends Thread {

		/**
		 * Per-thread stop flag, set from the main thread through setStat and by the thread itself
		 * after repeated bad frames or a relay disconnect.
		 */
		private int mStat = Defines.PLAYING_STAT_PLAYING;
		/**
		 * True for threads created by the handler's restart path; it suppresses the
		 * STAT_CONNECTING notice.
		 */
		private boolean mIsRestartConnect = false;
		/**
		 * Channel fixed at construction and used in the play requests, while the relay size update
		 * and the shake packet read mPlayingChn.
		 */
		private int mCurrentChn = -1;
		private SendShakeStatusTask shakeTimer = null;

		public ImageGetterThread(int nChn) {
			mCurrentChn = nChn;
		}

		public void setStat(int stat) {
			mStat = stat;
		}

		public void setRestartMode(boolean isRestart) {
			mIsRestartConnect = isRestart;
		}

		// =================================================================
		// 接收设备通道数据
		// =================================================================
		private int getImageFromDevice() {
			// Streams from the device directly. It returns CONN_FAIL when the address or both
			// connect attempts fail, BAD_DATA when the handshake fails or playback was stopped
			// during it, and FINISH once the receive loop ends. The order is connect, send a ready
			// command, wait for the ready reply with the frame size, request frames starting at an
			// I-frame, then assemble frames from fixed-size blocks until timeout, repeated errors
			// or stop.
			int nResult = Defines.PLAY_RESULT_CONN_FAIL;

			int tryTimes = 0;
			short recvDataLen = 0;
			int uPacketCount = 0;
			int uPacketNum = 0;
			int uPacketSize = 0;

			long nCMD = 0L;
			int nParam = 0;
			int nChn = 0;
			int nWidth = 0;
			int nHeight = 0;

			Socket mSocket;
			OutputStream writer = null;
			InputStream reader = null;
			boolean bIsIFrame = false;
			boolean bIsOneFrameOK = false;

			int nReadLength = 0;
			// One block is MEDIA_BLOCK_SIZE of payload space plus the 8-byte header, and every
			// read waits for a whole block.
			byte[] recvBuffer = new byte[Defines.MEDIA_BLOCK_SIZE + SEND_BUFFER_HEADER_SIZE];
			// Commands and replies on this connection are 44 + 64 + 148 = 256 bytes.
			byte[] sendBuffer = new byte[44 + 64 + 148];

			int i = 0;
			// A restart-mode thread skips this notice so the user is not shown a second connecting
			// phase.
			Message msg = mHandler.obtainMessage();
			if (!mIsRestartConnect) {
				msg.arg1 = SHOWCODE_NOTICE;
				msg.arg2 = STAT_CONNECTING;
				mHandler.sendMessage(msg);
			}

			// Starts as m_strServer, but both branches below overwrite it with the LAN or the
			// public address.
			String sConnectIP = m_strServer;
			if (m_bIsInSameLan) {
				sConnectIP = m_strLanIP;
			} else {
				sConnectIP = m_strIP;
			}

			System.out.println("直连服务器IP = " + sConnectIP + ":" + m_nPort);
			InetSocketAddress serverAddr = null;
			mSocket = new Socket();

			try {
				// An invalid port or a null host throws here and ends with CONN_FAIL before any
				// socket use.
				serverAddr = new InetSocketAddress(sConnectIP, m_nPort);
			} catch (Exception e) {
				return nResult;
			}

			// Two attempts with connect timeouts of 1000*i ms, that is 1 s and then 2 s.
			for (i = 1; i < 3; i++) {
				try {
					mSocket.setReceiveBufferSize(32768);
					mSocket.setTcpNoDelay(true);
					mSocket.connect(serverAddr, 1000 * i);
					writer = mSocket.getOutputStream();
					reader = mSocket.getInputStream();
					break;
				} catch (UnknownHostException e) {
					if (i >= 2) {
						if (mSocket.isConnected()) {
							try {
								mSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						return nResult;
					} else {
						// A fresh Socket is made for the second attempt instead of reusing the
						// failed one.
						mSocket = new Socket();
						continue;
					}
				} catch (IOException e) {
					if (i >= 2) {
						if (mSocket.isConnected()) {
							try {
								mSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						return nResult;
					} else {
						mSocket = new Socket();
						continue;
					}
				}
			}
			// From here on, failures return BAD_DATA, which run() does not treat as a reason to
			// try the relay.
			nResult = Defines.PLAY_RESULT_BAD_DATA;

			Arrays.fill(sendBuffer, (byte) 0);
			nCMD = Defines.CMD_READY;
			// The device numbers channels from 0, so channel 1 is sent as 0.
			nParam = mCurrentChn - 1;
			Functions.IntToBytes(nCMD, sendBuffer, 0);
			Functions.IntToBytes(nParam, sendBuffer, 4);
			// Byte 8 is set to 1, and the username and password are copied from bytes 9 and 41,
			// each capped at 32 characters.
			sendBuffer[8] = 1;

			System.arraycopy(m_strUsername.getBytes(), 0, sendBuffer, 9,
					m_strUsername.length() > 32 ? 32 : m_strUsername.length());
			System.arraycopy(m_strPassword.getBytes(), 0, sendBuffer, 41,
					m_strPassword.length() > 32 ? 32 : m_strPassword.length());

			try {
				writer.write(sendBuffer, 0, (44 + 64 + 148));
				writer.flush();
			} catch (IOException e) {
				System.out.println("发送准备通讯指令IO失败");
				try {
					writer.close();
					reader.close();
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();				
				}

				msg = mHandler.obtainMessage();
				msg.arg1 = SHOWCODE_NOTICE;
				msg.arg2 = STAT_STOP;
				// The STOP notice is sent only if neither the user nor the activity has already
				// stopped, to avoid an alert after a deliberate stop.
				if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
					mHandler.sendMessage(msg);
				return nResult;
			}

			Arrays.fill(sendBuffer, (byte) 0);
			nCMD = 0;
			nChn = 0;
			tryTimes = 0;
			nWidth = 0;
			nHeight = 0;
			// Polls every 200 ms for the whole 256-byte reply and gives up after 10 empty polls,
			// about 2 s, which ends the wait before the 20-iteration bound is reached.
			for (i = 0; i < 20; i++) {
				try {
					// Reading only once a full reply is buffered lets a single read take the whole
					// reply.
					if (reader.available() >= 44 + 64 + 148) {
						reader.read(sendBuffer, 0, 44 + 64 + 148);

						nCMD = Functions.BytesToInt(sendBuffer, 0);

						if (nCMD != Defines.CMD_READY) {
							System.out.println("接收服务器准备通讯指令错误");
							writer.close();
							reader.close();
							mSocket.close();
							msg = mHandler.obtainMessage();
							msg.arg1 = SHOWCODE_NOTICE;
							msg.arg2 = STAT_STOP;
							if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
								mHandler.sendMessage(msg);
							return nResult;
						}

						// After the command echo, the reply carries channel, width and height as
						// ints at bytes 4, 8 and 12.
						nChn = Functions.BytesToInt(sendBuffer, 4);
						nWidth = Functions.BytesToInt(sendBuffer, 8);
						nHeight = Functions.BytesToInt(sendBuffer, 12);
						// Gives the cache the frame size that DecodeThread later reads to set up
						// the codec.
						mCache.SetImageSize(nChn, nWidth, nHeight);

						break;
					} else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tryTimes++;
						if ((tryTimes >= 10) || mSocket.isClosed()
								|| mSocket.isInputShutdown()
								|| mSocket.isOutputShutdown()) {
							mSocket.close();
							msg = mHandler.obtainMessage();
							msg.arg1 = SHOWCODE_NOTICE;
							msg.arg2 = STAT_STOP;
							if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
								mHandler.sendMessage(msg);
							return nResult;
						}
					}
				} catch (IOException e) {
					System.out.println("接收服务器准备通讯指令IO失败");
					try {
						writer.close();
						reader.close();
						mSocket.close();
					} catch (IOException e1) {
					}

					msg = mHandler.obtainMessage();
					msg.arg1 = SHOWCODE_NOTICE;
					msg.arg2 = STAT_STOP;
					if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
						mHandler.sendMessage(msg);
					return nResult;
				}
			}

			System.out.println("开始向服务器请求一帧一帧的图像数据");
			msg = mHandler.obtainMessage();
			msg.arg1 = SHOWCODE_NOTICE;
			msg.arg2 = STAT_LOADING;
			// A stop during the handshake closes the socket and returns here instead of starting
			// the stream.
			if (mPlayStat != Defines.PLAYING_STAT_PLAYING || mStat != Defines.PLAYING_STAT_PLAYING) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return nResult;
			}
			mHandler.sendMessage(msg);

			// PARAM_IFRAME asks the server to begin the stream with a key frame, which the decoder
			// needs before it can show anything.
			nCMD = Defines.CMD_GET_IMAGE;
			nParam = Defines.PARAM_IFRAME;
			Arrays.fill(sendBuffer, (byte) 0);

			Functions.IntToBytes(nCMD, sendBuffer, 0);
			Functions.IntToBytes(nParam, sendBuffer, 4);

			try {
				System.out.println("发送接收一帧图片指令");
				writer.write(sendBuffer, 0, 44 + 64 + 148);
				writer.flush();
			} catch (IOException e) {
				System.out.println("发送接收一帧图片指令IO失败");
				msg = mHandler.obtainMessage();
				msg.arg1 = SHOWCODE_NOTICE;
				msg.arg2 = STAT_DISCONNECT;
				if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
					mHandler.sendMessage(msg);
			}

			// These counters carry across frames: tryTimes counts consecutive empty polls and
			// recv_frame_err counts consecutive incomplete frames.
			tryTimes = 0;
			uPacketCount = 0;
			uPacketNum = 0;
			int recv_frame_err = 0;

			// Each pass of the outer loop assembles one frame. Fifty empty polls in a row (about
			// 10 s) or a closed socket end streaming with a restart request or a disconnect
			// notice.
			while (true) {
				if ((tryTimes >= 50) || mSocket.isClosed()
						|| mSocket.isInputShutdown()
						|| mSocket.isOutputShutdown()) {
					msg = mHandler.obtainMessage();
					msg.arg1 = SHOWCODE_NOTICE;

					// While the counter is 0 to 3 a restart is requested through msg.arg1, and the
					// handler increments it per restart, so after four restarts since startPlay
					// the fifth timeout reports STAT_DISCONNECT and zeroes the counter.
					if (m_restartGetterTimes <= 3) {
						msg.arg1 = STAT_RESTART;
					} else {
						m_restartGetterTimes = 0;
						msg.arg2 = STAT_DISCONNECT;
					}

					if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
						mHandler.sendMessage(msg);
					break;
				}

				// Each frame is written from the start of the shared Defines._SockBuf, so the
				// buffer holds only the frame being assembled.
				nReadLength = 0;

				// Reads one block per pass. The header layout is: byte 1 frame type, byte 2
				// session, byte 3 packet number, byte 4 packet count, bytes 5-6 payload size, byte
				// 7 flag, with the payload from byte 8.
				while (true) {
					Arrays.fill(recvBuffer, (byte) 0);

					// a wait without data still ends the frame once the last packet number was reached
					boolean bHasPacket = false;
					try {
						// Sleeping 200 ms between polls instead of blocking in read lets the
						// thread notice timeouts and closed sockets.
						if (reader.available() >= Defines.MEDIA_BLOCK_SIZE + SEND_BUFFER_HEADER_SIZE) {
							reader.read(recvBuffer, 0, Defines.MEDIA_BLOCK_SIZE
									+ SEND_BUFFER_HEADER_SIZE);
							bHasPacket = true;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							tryTimes++;
							if ((tryTimes >= 50) || mSocket.isClosed()
									|| mSocket.isInputShutdown()
									|| mSocket.isOutputShutdown()) {
								System.out.println("tryTimes>=25");
								break;
							}
						}
					} catch (IOException e) {
						System.out.println("读帧内的包Recv失败");
						break;
					}

					if (bHasPacket) {
						recvDataLen = recvBuffer[0];

						byte byFrameType = recvBuffer[1];
						byte session_ID = recvBuffer[2];
						// Java bytes are signed, so a number or count byte of 0x80 or more reads
						// as negative and fails the range check below.
						uPacketNum = recvBuffer[3];
						uPacketCount = recvBuffer[4];
						uPacketSize = Functions.BytesToShort(recvBuffer, 5);
						byte byPacketFlag = recvBuffer[7];

						tryTimes = 0;

						// A packet is taken only if its number is below its count, its payload is
						// at most 404 bytes and the frame still fits in _SockBuf. Packets that
						// fail are dropped without discarding what was already assembled.
						if ((uPacketNum >= 0) && (uPacketCount >= 0)
								&& (uPacketSize >= 0) && (uPacketNum < uPacketCount)
								&& (uPacketCount < 256)
								&& (uPacketSize <= SEND_BUFFER_DATA_SIZE - 100)
								&& (nReadLength + uPacketSize <= Defines._SockBuf.length)) {
							bIsIFrame = false;
							byte expect_packet_num = (byte) (recvBuffer[3] + 1);
							if (byFrameType == Defines.FRAMETYPE_I) {
								bIsIFrame = true;
							}
							// Payloads are appended in arrival order; packet numbers only decide
							// when the frame ends, not where each payload goes.
							System.arraycopy(recvBuffer, 8, Defines._SockBuf,
									nReadLength, uPacketSize);

							nReadLength += uPacketSize;
							bIsOneFrameOK = false;
							// Only the packet numbered count - 1 marks the frame complete; a frame
							// that ends without it is counted as an error below.
							if (uPacketNum == uPacketCount - 1) {
								bIsOneFrameOK = true;
							}
						}
					}

					// The frame also ends when the last header read says it was the final packet,
					// even if that packet failed the check above and the frame stays incomplete.
					if ((mStat == Defines.PLAYING_STAT_STOP) || (uPacketNum >= uPacketCount - 1)) {
						break;
					}
				}

				if ((nReadLength > 0) && bIsOneFrameOK) {
					recv_frame_err = 0;
					if (mStat != Defines.PLAYING_STAT_STOP) {
						// The assembled frame starts with three ints, id, frame rate and frame
						// type, which the caches store with the data. PCM frames go to mAudioCache
						// and every other type to mCache.
						int nId = Functions.BytesToInt(Defines._SockBuf, 0);
						int nFrameRate = Functions.BytesToInt(Defines._SockBuf, 4);
						int nFrameType = Functions.BytesToInt(Defines._SockBuf, 8);

						if ( nFrameType == Defines.FRAMETYPE_PCM ) {
							mAudioCache
									.PutData(Defines._SockBuf, nReadLength, nId,nFrameRate,nFrameType);
						} else {
							mCache.PutData(Defines._SockBuf, nReadLength, nId,nFrameRate,nFrameType);
						}
					}
				} else {
					// Eleven incomplete frames in a row trigger a restart request and end this
					// thread; any complete frame resets the count.
					recv_frame_err++;
					if (recv_frame_err > 10) {
						msg = mHandler.obtainMessage();
						msg.arg1 = STAT_RESTART;
						if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
							mHandler.sendMessage(msg);
						mStat = Defines.PLAYING_STAT_STOP;
						break;
					}
				}

				if (mStat == Defines.PLAYING_STAT_STOP)
					break;
			}

			// The socket is closed on every exit from the loop, and the result is FINISH whatever
			// ended streaming.
			try {
				if (mSocket.isConnected()) {
					mSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			nResult = Defines.PLAY_RESULT_FINISH;
			return nResult;
		}

		// =====================================================================
		// 接收转发服务通道数据
		// =====================================================================
		private int getImageFromMRServer() {
			// Streams the same channel through the relay server at Defines._MRServer. It connects
			// once with a 3 s timeout, sends a 520-byte play request naming the device, waits for
			// the play response, requests frames, then reads blocks whose byte 0 gives the packet
			// kind. Return values match getImageFromDevice: CONN_FAIL only when the connection
			// itself fails.
			System.out.println("getImageFromMRServer");
			int nResult = Defines.PLAY_RESULT_CONN_FAIL;
			int tryTimes = 0;
			int uPacketCount = 0;
			int uPacketNum = 0;
			int uPacketSize = 0;

			long nCMD = 0L;
			long nPhoneType = 0;
			int nParam = 0;
			int nWidth = 0;
			int nHeight = 0;

			Socket mSocket;
			OutputStream writer;
			InputStream reader;
			byte byFrameType = 0;
			boolean bIsIFrame = false;
			boolean bIsOneFrameOK = false;

			int nReadLength = 0;
			byte[] recvBuffer = new byte[Defines.MEDIA_BLOCK_SIZE + SEND_BUFFER_HEADER_SIZE];
			// Relay handshake packets are SEND_BUFFER_SIZE + 8 = 520 bytes in both directions.
			byte[] sendBuffer = new byte[SEND_BUFFER_SIZE + 8];

			int i = 0;
			Message msg = mHandler.obtainMessage();
			if (!mIsRestartConnect) {
				msg.arg1 = SHOWCODE_NOTICE;
				msg.arg2 = STAT_CONNECTING;
				mHandler.sendMessage(msg);
			}

			String sConnectIP = Defines._MRServer;
			System.out.println("转发服务器IP = " + sConnectIP + ": " + Defines._MRPort
					+ ", " + mPlayingChn + ", " + m_strServer);
			try {
				mSocket = new Socket();
				SocketAddress serverAddr = new InetSocketAddress(sConnectIP,
						Defines._MRPort);
				mSocket.setReceiveBufferSize(32768);
				mSocket.setTcpNoDelay(true);
				// A single attempt with a 3 s timeout, unlike the two attempts of the direct path.
				mSocket.connect(serverAddr, 3000);
				writer = mSocket.getOutputStream();
				reader = mSocket.getInputStream();
			} catch (UnknownHostException e) {
				System.out.println("服务器连接失败");
				return nResult;
			} catch (IOException e) {
				System.out.println("服务器连接IO失败");
				return nResult;
			}
			// After a successful connect, failures return BAD_DATA, which run() reports no
			// further.
			nResult = Defines.PLAY_RESULT_BAD_DATA;

			Arrays.fill(sendBuffer, (byte) 0);
			nCMD = Defines.CMD_MR_PLAY;
			nPhoneType = Defines.PHONE_TYPE_ANDROID;
			nParam = mCurrentChn - 1;
			Functions.IntToBytes(nCMD, sendBuffer, 0);
			// The phone type goes after the command; below it the request takes the device name
			// from byte 8, the device port at 58, the username from 62, the password from 112 and
			// the 0-based channel at 162.
			Functions.IntToBytes(nPhoneType, sendBuffer, 4);

			// Device Name
			System.arraycopy(m_strServer.getBytes(), 0, sendBuffer, 8,
					m_strServer.getBytes().length); 
			
			// DevPort
			Functions.IntToBytes(m_nPort, sendBuffer, 58);
			
			// Username
			System.arraycopy(m_strUsername.getBytes(), 0, sendBuffer, 62,
					m_strUsername.getBytes().length);

			// Password
			System.arraycopy(m_strPassword.getBytes(), 0, sendBuffer, 112,
					m_strPassword.getBytes().length); 
			
			// ChannelID
			Functions.IntToBytes(nParam, sendBuffer, 162);
			
			try {
				writer.write(sendBuffer, 0, SEND_BUFFER_SIZE + 8);
				writer.flush();
			} catch (IOException e) {
				System.out.println("发送准备通讯指令IO失败");
				try {
					writer.close();
					reader.close();
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				msg = mHandler.obtainMessage();
				msg.arg1 = SHOWCODE_NOTICE;
				msg.arg2 = STAT_STOP;
				if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
					mHandler.sendMessage(msg);

				return nResult;
			}

			Arrays.fill(sendBuffer, (byte) 0);
			nCMD = 0;
			tryTimes = 0;
			nWidth = 0;
			nHeight = 0;
			for (i = 0; i < 20; i++) {
				try {
					// Same 200 ms polling with a 10-poll limit as the direct handshake, but
					// waiting for the full 520-byte response.
					if (reader.available() >= SEND_BUFFER_SIZE + 8) {
						reader.read(sendBuffer, 0, SEND_BUFFER_SIZE + 8);

						// The response carries the command at byte 0 and the result at byte 4.
						nCMD = Functions.BytesToInt(sendBuffer, 0);
						int nResponseResult = Functions
								.BytesToInt(sendBuffer, 4);
						int nMRBusy = Functions.BytesToInt(sendBuffer, 8);
						// Any other reply command stops playback. A result of RESULT_MR_FAIL is reported
						// as STAT_MR_BUSY instead.
						if (nCMD != Defines.CMD_MR_PLAY_RESPONSE) {
							writer.close();
							reader.close();
							mSocket.close();
							msg = mHandler.obtainMessage();
							msg.arg1 = SHOWCODE_NOTICE;
							msg.arg2 = STAT_STOP;
							if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
								mHandler.sendMessage(msg);
							return nResult;
						} else if (nResponseResult == Defines.RESULT_MR_FAIL) {
							writer.close();
							reader.close();
							mSocket.close();
							msg = mHandler.obtainMessage();
							msg.arg1 = SHOWCODE_NOTICE;
							msg.arg2 = STAT_MR_BUSY;
							if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
								mHandler.sendMessage(msg);
							return nResult;
						}

						break;
					} else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tryTimes++;
						if ((tryTimes >= 10) || mSocket.isClosed()
								|| mSocket.isInputShutdown()
								|| mSocket.isOutputShutdown()) {
							mSocket.close();
							msg = mHandler.obtainMessage();
							msg.arg1 = SHOWCODE_NOTICE;
							msg.arg2 = STAT_STOP;
							if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
								mHandler.sendMessage(msg);
							return nResult;
						}
					}
				} catch (IOException e) {
					System.out.println("接收服务器准备通讯指令IO失败");
					try {
						writer.close();
						reader.close();
						mSocket.close();
					} catch (IOException e1) {
					}

					msg = mHandler.obtainMessage();
					msg.arg1 = SHOWCODE_NOTICE;
					msg.arg2 = STAT_STOP;
					if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
						mHandler.sendMessage(msg);
					return nResult;
				}
			}

			System.out.println("开始向服务器请求一帧一帧的图像数据");
			msg = mHandler.obtainMessage();
			msg.arg1 = SHOWCODE_NOTICE;
			msg.arg2 = STAT_LOADING;
			// A stop during the handshake closes the socket instead of announcing loading.
			if (mPlayStat != Defines.PLAYING_STAT_PLAYING || mStat != Defines.PLAYING_STAT_PLAYING) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return nResult;
			}
			mHandler.sendMessage(msg);

			nCMD = Defines.CMD_MR_GET_IMAGE;
			nParam = Defines.PARAM_IFRAME;
			Arrays.fill(sendBuffer, (byte) 0);

			Functions.IntToBytes(nCMD, sendBuffer, 0);
			Functions.IntToBytes(nParam, sendBuffer, 4);

			try {
				System.out.println("发送接收一帧图片指令");
				// The frame request is written as a 256-byte command, the size the direct path
				// uses, taken from the start of the zeroed 520-byte buffer.
				writer.write(sendBuffer, 0, 44 + 64 + 148);
				writer.flush();
			} catch (IOException e) {
				System.out.println("发送接收一帧图片指令IO失败");
				msg = mHandler.obtainMessage();
				msg.arg1 = SHOWCODE_NOTICE;

				if (m_restartGetterTimes <= 3) {
					msg.arg2 = STAT_RESTART;
				} else {
					m_restartGetterTimes = 0;
					msg.arg2 = STAT_DISCONNECT;
				}

				if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
					mHandler.sendMessage(msg);
			}

			tryTimes = 0;
			uPacketCount = 0;
			uPacketNum = 0;
			int recv_frame_err = 0;

			System.out.println("已发送开始接收图像指令，开始接收图像数据");
			// From here on onStop saves relay mode, so a resumed session connects to the relay
			// first.
			m_bIsMRMode = true;
			// The receive loop below has the same timeout, restart and error counting as the
			// direct path; only the packet parsing differs.
			while (true) {
				if ((tryTimes >= 50) || mSocket.isClosed()
						|| mSocket.isInputShutdown()
						|| mSocket.isOutputShutdown()) {
					msg = mHandler.obtainMessage();
					msg.arg1 = SHOWCODE_NOTICE;

					if (m_restartGetterTimes <= 3) {
						msg.arg1 = STAT_RESTART;
					} else {
						m_restartGetterTimes = 0;
						msg.arg2 = STAT_DISCONNECT;
					}

					if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
						mHandler.sendMessage(msg);
					break;
				}

				nReadLength = 0;

				while (true) {
					Arrays.fill(recvBuffer, (byte) 0);

					// a wait without data still ends the frame once the last packet number was reached
					boolean bHasPacket = false;
					try {
						if (reader.available() >= Defines.MEDIA_BLOCK_SIZE + SEND_BUFFER_HEADER_SIZE) {
							reader.read(recvBuffer, 0, Defines.MEDIA_BLOCK_SIZE
									+ SEND_BUFFER_HEADER_SIZE);
							bHasPacket = true;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							tryTimes++;
							if ((tryTimes >= 50) || mSocket.isClosed()
									|| mSocket.isInputShutdown()
									|| mSocket.isOutputShutdown()) {
								System.out.println("tryTimes>=25");
								break;
							}
						}
					} catch (IOException e) {
						System.out.println("读帧内的包Recv失败");
						break;
					}

					if (bHasPacket) {
						byte byPacketFlag = recvBuffer[0];

						// Byte 0 picks the packet kind. SP_DATA carries frame data
						// with the same layout as the direct path. 0x1f carries width at 1 and
						// height at 5. 0x6f only logs the channel byte.
						if (byPacketFlag == SP_DATA) {
							byFrameType = recvBuffer[1];
							byte session_ID = recvBuffer[2];
							uPacketNum = recvBuffer[3];
							uPacketCount = recvBuffer[4];
							uPacketSize = Functions.BytesToShort(recvBuffer, 5);

							byte byPacketFlag1 = recvBuffer[7];

							tryTimes = 0;

							// Same acceptance rule as the direct path: number below count, payload
							// at most 404 bytes, and the frame must still fit in _SockBuf.
							if ((uPacketNum >= 0) && (uPacketCount >= 0)
									&& (uPacketSize >= 0)
									&& (uPacketNum < uPacketCount)
									&& (uPacketCount < 256)
									&& (uPacketSize <= SEND_BUFFER_DATA_SIZE - 100)
									&& (nReadLength + uPacketSize <= Defines._SockBuf.length)) {
								bIsIFrame = false;
								byte expect_packet_num = (byte) (recvBuffer[3] + 1);
								if (byFrameType == Defines.FRAMETYPE_I) {
									bIsIFrame = true;
								}

								System.arraycopy(recvBuffer, 8, Defines._SockBuf,
										nReadLength, uPacketSize);
								nReadLength += uPacketSize;

								bIsOneFrameOK = false;
								if (uPacketNum == uPacketCount - 1) {
									bIsOneFrameOK = true;
								}
							}
						} else if (byPacketFlag == 0x1f) {
							nWidth = Functions.BytesToInt(recvBuffer, 1);
							nHeight = Functions.BytesToInt(recvBuffer, 5);

							System.out.println("MR设置图像大小：" + nWidth + ", "
									+ nHeight);

							// The size is stored under mPlayingChn because the relay size packet
							// carries only width and height.
							mCache.SetImageSize(mPlayingChn, nWidth, nHeight);
						} else if (byPacketFlag == 0x6f) {
							byte byChn = recvBuffer[1];
							System.out.println("MR 无数据：" + byChn);
						}
					}

					if ((mStat == Defines.PLAYING_STAT_STOP) || (uPacketNum >= uPacketCount - 1)) {
						break;
					}
				}

				// byFrameType is the type of the last data packet of the frame. Hole-making and
				// connecting frames are dropped, and a disconnect frame posts STAT_MR_DISCONNECT
				// and ends streaming.
				if ((nReadLength > 0) && bIsOneFrameOK) {
					recv_frame_err = 0;
					if ((mStat != Defines.PLAYING_STAT_STOP)
							&& (byFrameType != Defines.FRAMETYPE_MR_MAKING_HOLE)
							&& (byFrameType != Defines.FRAMETYPE_MR_CONNETING)) {
						// The notice is posted only if still playing, and the thread then stops
						// itself whether or not it was posted.
						if (byFrameType == Defines.FRAMETYPE_MR_DISCONNET) {
							// MR Server stop
							if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING) {
								msg = mHandler.obtainMessage();
								msg.arg1 = SHOWCODE_NOTICE;
								msg.arg2 = STAT_MR_DISCONNECT;
								mHandler.sendMessage(msg);

								try {
									Thread.sleep(400);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							mStat = Defines.PLAYING_STAT_STOP;
							break;
						}

						// Frames are routed to the audio or video cache exactly as on the direct
						// path.
						int nId = Functions.BytesToInt(Defines._SockBuf, 0);
						int nFrameRate = Functions.BytesToInt(Defines._SockBuf, 4);
						int nFrameType = Functions.BytesToInt(Defines._SockBuf, 8);

						if (nFrameType == Defines.FRAMETYPE_PCM) {
							mAudioCache.PutData(Defines._SockBuf, nReadLength, nId,
									nFrameRate, nFrameType);
						} else {
							mCache.PutData(Defines._SockBuf, nReadLength, nId,
									nFrameRate, nFrameType);
						}
					}
				} else {
					// More than 10 incomplete frames in a row request a restart and end this
					// thread, as on the direct path.
					recv_frame_err++;
					if (recv_frame_err > 10) {
						msg = mHandler.obtainMessage();
						msg.arg1 = STAT_RESTART;
						if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
							mHandler.sendMessage(msg);
						mStat = Defines.PLAYING_STAT_STOP;
						break;
					}
				}

				if (mStat == Defines.PLAYING_STAT_STOP)
					break;

			}

			try {
				if (mSocket.isConnected()) {
					mSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			nResult = Defines.PLAY_RESULT_FINISH;
			return nResult;
		}

		@Override
		public void run() {
			// A LAN-type server uses only the direct connection, and a failed connect there is
			// reported as STAT_STOP.
			if (m_nServerType == Defines.SERVER_TYPE_LANIP) {
				int nResult = getImageFromDevice();

				if (nResult == Defines.PLAY_RESULT_CONN_FAIL) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = SHOWCODE_NOTICE;
					msg.arg2 = STAT_STOP;
					if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
						mHandler.sendMessage(msg);
				}
			} else {
				// In relay mode only the relay is tried; a connect failure clears the mode, so the
				// next attempt tries the device first.
				if (m_bIsMRMode) {
					System.out.println("m_bIsMRMode==true");
					if (getImageFromMRServer() == Defines.PLAY_RESULT_CONN_FAIL) {
						m_bIsMRMode = false;
						Message msg = mHandler.obtainMessage();
						msg.arg1 = SHOWCODE_NOTICE;
						msg.arg2 = STAT_STOP;
						if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING) {
							mHandler.sendMessage(msg);
						}
					}
				} else {
					// The && evaluates left to right, so the relay is tried only when the direct
					// connect failed. A device that is reachable but answers badly returns
					// BAD_DATA, and neither the relay nor this notice follows.
					if ((getImageFromDevice() == Defines.PLAY_RESULT_CONN_FAIL)
							&& (getImageFromMRServer() == Defines.PLAY_RESULT_CONN_FAIL)) {
						Message msg = mHandler.obtainMessage();
						msg.arg1 = SHOWCODE_NOTICE;
						msg.arg2 = STAT_STOP;
						if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
							mHandler.sendMessage(msg);
					}
				}
			}
		}

		/**
		 * Builds and writes a 128-byte CMD_UDPSHAKE status packet on each run. initTimer must
		 * supply the IDs and streams before the first run, since run writes to shakeWriter.
		 */
		private class SendShakeStatusTask extends TimerTask {

			int mStat = Defines.PLAYING_STAT_PLAYING;

			private int clientID = 0;
			private int serverID = 0;
			private OutputStream shakeWriter = null;
			private InputStream shakeReader = null;
			byte[] szCmdBuffer = new byte[SIZE_CMDPACKET];

			int dwRecvFrames = 0;
			int dwRecvPackets = 0;
			int dwLostFrames = 0;
			int dwLostPackets = 0;
			int dwRecvInterval = 0;

			/**
			 * Only stores its arguments and returns true.
			 */
			public boolean initTimer(int clientID, int serverID,
					OutputStream shakeWriter, InputStream shakeReader) {
				this.serverID = serverID;
				this.clientID = clientID;
				this.shakeReader = shakeReader;
				this.shakeWriter = shakeWriter;
				return true;
			}

			public void stopShake() {
				mStat = Defines.PLAYING_STAT_STOP;
			}

			@Override
			public void run() {

				Arrays.fill(szCmdBuffer, (byte) 0);
				// Packet layout: command at byte 0, clientID at 4, channel index at 5, serverID at
				// 6, fixed 0 and 1 at 7 and 8, and five 4-byte counters from byte 9; the rest
				// stays zero up to 128 bytes.
				Functions.IntToBytes(CMD_UDPSHAKE, szCmdBuffer, 0);

				// configure szCmdBuffer
				szCmdBuffer[4] = (byte) clientID;
				// Reads the activity's current channel at send time, converted to the device's
				// 0-based numbering.
				szCmdBuffer[5] = (byte) (mPlayingChn - 1);
				szCmdBuffer[6] = (byte) serverID;

				szCmdBuffer[7] = 0;
				szCmdBuffer[8] = 1;
				// The counters are sent as they stand; only these fields are written into the
				// packet.
				Functions.IntToBytes(dwRecvFrames, szCmdBuffer, 9);
				Functions.IntToBytes(dwRecvPackets, szCmdBuffer, 13);
				Functions.IntToBytes(dwLostFrames, szCmdBuffer, 17);
				Functions.IntToBytes(dwLostPackets, szCmdBuffer, 21);
				Functions.IntToBytes(dwRecvInterval, szCmdBuffer, 25);

				try {
					System.out.println("send shake timer");
					// A write failure is only printed; the next run tries again.
					shakeWriter.write(szCmdBuffer, 0, SIZE_CMDPACKET);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	// =============================================================================
	// 解码
	// =============================================================================

	private class DecodeThread extends Thread {
		/**
		 * Per-thread stop flag, set through setStat by the activity; it is checked before the
		 * codec is created and at every pass of the decode loop.
		 */
		private int mStat = Defines.PLAYING_STAT_PLAYING;

		public void setStat(int stat) {
			mStat = stat;
		}

		/**
		 * Shows an animated loading picture every 50 ms until the video cache has data, then sets
		 * up an FFMpegCodec for the reported frame size. It decodes each queued frame, JPEG
		 * through BitmapFactory and others through the codec, draws it with ShowImage, paces
		 * playback from the frame rate, and releases the codec when stopped.
		 */
		@Override
		public void run() {
			Message msg;
			int nWidth = 0;
			int nHeight = 0;

			Bitmap VideoBit;
			ByteBuffer buffer = null;

			int index = 0;

			// The loading loop also ends on stop, which skips codec setup entirely.
			do {
				msg = mHandler.obtainMessage();
				msg.arg1 = SHOWCODE_LOADING;

				try {
					Thread.sleep( 50 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Passing index/4 changes the number of loading dots every fourth 50 ms pass,
				// about every 200 ms.
				ShowImage(Defines.imageLoading, true,index/4);
				index ++;
				
				if (mPlayStat == Defines.PLAYING_STAT_PLAYING && mStat == Defines.PLAYING_STAT_PLAYING)
					mHandler.sendMessage(msg);
				if (mCache.hasData() || mStat != Defines.PLAYING_STAT_PLAYING) {
					break;
				}
				
			} while (true);

			System.out.println("start decode : " + mCache.getCurrentSize());

			// Leaves before creating any codec when stopped while still loading.
			if (mStat != Defines.PLAYING_STAT_PLAYING) {
				return;
			}

			nWidth = mCache.getM_nWidth();
			nHeight = mCache.getM_nHeight();

			System.out.println("decode 1: (" + mCache.getM_nWidth() + ", "
					+ mCache.getM_nHeight() + ")");
			// Sizes outside the supported range fall back to 320x240 per dimension. For example
			// 0x0 becomes 320x240, and 1280x576 becomes 320x576.
			if (nWidth <= 0 || nWidth > 704)
				nWidth = 320;
			if (nHeight <= 0 || nHeight > 576)
				nHeight = 240;
			System.out.println("decode 2: (" + nWidth + ", " + nHeight + ")");
			// The codec writes pixels into the shared Defines._ImagePixel, which is copied into an
			// RGB_565 bitmap at 2 bytes per pixel; copyPixelsFromBuffer needs at least
			// width*height*2 bytes, for example 153600 for 320x240.
			Arrays.fill(Defines._ImagePixel, (byte) 0);
			buffer = ByteBuffer.wrap(Defines._ImagePixel);
			VideoBit = Bitmap.createBitmap(nWidth, nHeight,
					Bitmap.Config.RGB_565);

			// The codec id comes from mCache, and InitCodec returns a handle that must be above 0
			// for decoding to start.
			FFMpegCodec decoder = FFMpegCodec.getFFmpegCodec();

			int nFFMpegID = decoder.InitCodec(nWidth, nHeight,
					mCache.getM_nCodecID());
			if (nFFMpegID <= 0) {
				System.out.println("decoder.InitCodec faile");
				return;
			}

			System.out.println("decoder.InitCodec OK");

			// 解码
			int nFrameRate = 0;
			int nResult = 0;
			int nId = 0;
			int nSize = 0;

			byte[] data = null;
			Bitmap image = null;

			// The pacing below measures from this time; an empty cache moves it forward and polls
			// again without sleeping.
			long startUptimeMillis = SystemClock.uptimeMillis();
			while (mStat == Defines.PLAYING_STAT_PLAYING) {
				ImageDataObject dataObject = mCache.getFrameData();
				if (dataObject == null) {
					startUptimeMillis = SystemClock.uptimeMillis();
					continue;
				}

				data = dataObject.m_Data;
				nId = dataObject.m_nId;

				nFrameRate = dataObject.m_nFrameRate;

				if (data != null && mStat == Defines.PLAYING_STAT_PLAYING) {
					nSize = data.length;

					// JPEG frames skip the codec entirely; the decoded bitmap is passed straight
					// to ShowImage.
					if (dataObject.m_nFrameType == Defines.FRAMETYPE_JPEG) {
						image = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						ShowImage(image, false,0);
					} else {
						System.out.println("decode 1");
						// A result above 0 means a picture is ready in _ImagePixel; otherwise
						// nothing is drawn for this frame.
						nResult = decoder.DecoderNal(data, nSize,
								Defines._ImagePixel);
						if (nResult > 0) {
							System.out.println("decode 2");
							if (buffer == null)
								buffer = ByteBuffer.wrap(Defines._ImagePixel);
							VideoBit.copyPixelsFromBuffer(buffer);
							// copyPixelsFromBuffer advances the buffer position, so it is rewound
							// for the next frame to read from the start.
							buffer.rewind();
							System.out.println("decode 3");
							ShowImage(VideoBit, false,0);
							System.out.println("decode 4");
						}
					}
				}

				long endUptimeMillis = SystemClock.uptimeMillis();
				long dwDelay = 0;
				try {
					// With a rate from 1 to 24 the target gap is 1000/rate ms minus time spent: at
					// rate 10 with 30 ms elapsed the thread sleeps 70 ms. The reference moves to
					// the end time before sleeping, so the next measured span includes this sleep.
					if ((nFrameRate > 0) && (nFrameRate < 25)) {
						dwDelay = 1000 / nFrameRate - (endUptimeMillis - startUptimeMillis);
						startUptimeMillis = endUptimeMillis;
						if ((dwDelay > 0) && (dwDelay < 500)) {
							Thread.sleep(dwDelay);
						} else if (mCache.queueSize() < 3) {
							Thread.sleep(80);
						}
					} else if (mCache.queueSize() < 3) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Runs once the loop sees a non-PLAYING state, freeing the handle from InitCodec.
			decoder.UninitCodec(nFFMpegID);
		}
	}
	
	/**
	 * Plays PCM frames from mAudioCache as 8000 Hz mono 16-bit audio. The AudioTrack is created by
	 * the field initialisers when startPlay constructs the thread, and it is stopped and released
	 * when run ends.
	 */
	private class DecodeAudioThread extends Thread {
		private int mStat = Defines.PLAYING_STAT_PLAYING;

		public void setStat(int stat) {
			mStat = stat;
		}

		int mFrequency = 8000;
		int mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		/**
		 * The track's buffer is exactly the platform minimum for this format.
		 */
		int minBufSize = AudioTrack.getMinBufferSize(mFrequency,mChannel, mSampBit);		
		private AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				mFrequency, mChannel,mSampBit, minBufSize, AudioTrack.MODE_STREAM);
		
		private int mPrimePlaySize = 0;
		private int mPlayOffset = 0;
		
		@Override
		public void run() {

			mAudioTrack.play();			
			mPrimePlaySize = minBufSize * 2;
			
			System.out.println("mPrimePlaySize=" + mPrimePlaySize);			
			// Polls the cache without sleeping, so an empty queue keeps this thread spinning until
			// data arrives or it is stopped.
			while (mStat == Defines.PLAYING_STAT_PLAYING) {
				ImageDataObject dataObject = mAudioCache.getFrameData();
				if (dataObject == null) {					
					continue;
				}
				
				byte[] data  = dataObject.m_Data;
				int nId = dataObject.m_nId;
				System.out.println("audio id=" + nId);

				// Frames without data, or arriving after stop, are skipped, and the loop condition
				// then ends the thread.
				if (data == null || mStat != Defines.PLAYING_STAT_PLAYING )
					continue;
				
				// Only PCM frames are played; anything else in the audio cache is dropped.
				if(dataObject.m_nFrameType != Defines.FRAMETYPE_PCM)
					continue;
				
				System.out.println("mAudioTrack befer write size=" + data.length);
				
				// The offset restarts at 0 for every frame, and adding the whole length after one
				// write ends the inner loop, so each frame is written in a single call.
				mPlayOffset = 0;
				while (mStat == Defines.PLAYING_STAT_PLAYING) {
					try {
						// In stream mode the write blocks until the data is queued, which
						// throttles this thread to the playback rate.
						int nWriteSize = mAudioTrack.write(data, mPlayOffset , data.length);
						System.out.println("mAudioTrack write size=" + nWriteSize);
						
						mPlayOffset += data.length;	
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
					
					if ( mPlayOffset < data.length ) {
						continue;
					}
					
					break;
				}
			}
			
			// Reached once mStat leaves PLAYING.
			mAudioTrack.stop();
			mAudioTrack.release();
		}
	}
}
