package com.ralnoto.nvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The play screen, from a login to the picture decoded from the stand-ins' stream. */
public class PlayTest extends AppScreens {
	ActivityController<NVPlayerPlayActivity> controller;
	NVPlayerPlayActivity play;

	@After
	public void stopPlaying() {
		// stops the screen's threads, as leaving it does
		if (controller != null && !play.isFinishing()) {
			controller.pause().stop();
		}
	}

	void open(Intent intent) {
		controller = Robolectric.buildActivity(NVPlayerPlayActivity.class, intent).setup();
		play = controller.get();
		idle();
	}

	Object field(String name) throws Exception {
		Field field = NVPlayerPlayActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(play);
	}

	String top() {
		return ((TextView) play.findViewById(R.id.tvTopServer)).getText().toString();
	}

	void tap(int id) {
		play.findViewById(id).performClick();
		idle();
	}

	/** Waits for the picture of the stand-in's clip: its size, and colours of its test pattern. */
	Bitmap waitForPicture() throws Exception {
		waitFor(() -> {
			try {
				Bitmap shown = (Bitmap) field("oldImage");
				return shown != null && shown.getWidth() == 352 && shown.getPixel(250, 270) != 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 20000);
		Bitmap shown = (Bitmap) field("oldImage");
		assertEquals(352, shown.getWidth());
		assertEquals(288, shown.getHeight());
		assertColor(Color.rgb(0, 255, 0), shown.getPixel(250, 270));
		assertColor(Color.rgb(255, 0, 255), shown.getPixel(100, 60));
		return shown;
	}

	static void assertColor(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 24);
		assertEquals(Color.green(expected), Color.green(actual), 24);
		assertEquals(Color.blue(expected), Color.blue(actual), 24);
	}

	boolean showsArt(int buttonId, int drawableId) {
		Bitmap shown = ((BitmapDrawable) play.findViewById(buttonId).getBackground()).getBitmap();
		return shown.sameAs(((BitmapDrawable) play.getResources().getDrawable(drawableId)).getBitmap());
	}

	@Test
	public void opensStoppedWithTheFirstChannelPage() throws Exception {
		open(login(DEVICE, "8800", USER, PASSWORD));
		assertEquals(DEVICE, top());
		assertSame(field("mFaceImage"), field("oldImage"));
		assertEquals(-1, field("mPlayStat"));
		for (int id : new int[] { R.id.chn_1, R.id.chn_2, R.id.chn_3, R.id.chn_4 }) {
			assertEquals(View.VISIBLE, play.findViewById(id).getVisibility());
		}
		assertTrue(showsArt(R.id.chn_1, R.drawable.chn_normal1));
	}

	@Test
	public void aChannelPlaysTheDevicesPictureAndSound() throws Exception {
		AtomicInteger sound = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> sound.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			open(login(DEVICE, "8800", USER, PASSWORD));
			tap(R.id.chn_2);
			assertEquals(DEVICE + "    ( " + play.getString(R.string.Notification_Playing_Chn) + "2 )", top());
			assertTrue(showsArt(R.id.chn_2, R.drawable.chn_selected2));
			waitForPicture();
			waitFor(() -> sound.get() > 0, 5000);
			// 8 kHz, 16-bit: a fifteenth of a second a frame
			assertEquals(0, sound.get() % 1066);
			assertTrue(sound.get() > 0);
			tap(R.id.buttonStop);
			assertEquals(-1, field("mPlayStat"));
			assertEquals(DEVICE, top());
			assertTrue(showsArt(R.id.chn_2, R.drawable.chn_normal2));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void aStreamThatStallsInAFrameIsStartedAgain() throws Exception {
		// a device played here: it answers, sends the first of a frame's two packets, then nothing
		try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			AtomicInteger connections = new AtomicInteger();
			new Thread(() -> {
				try {
					while (true) {
						Socket socket = device.accept();
						connections.incrementAndGet();
						DataInputStream in = new DataInputStream(socket.getInputStream());
						byte[] buffer = new byte[412];
						in.readFully(buffer, 0, 256);
						Functions.IntToBytes(352, buffer, 8);
						Functions.IntToBytes(288, buffer, 12);
						socket.getOutputStream().write(buffer, 0, 256);
						in.readFully(buffer, 0, 256);
						Arrays.fill(buffer, (byte) 0);
						buffer[4] = 2;
						buffer[5] = 10;
						socket.getOutputStream().write(buffer);
					}
				} catch (IOException e) {
					// closed at the end of the test
				}
			}).start();
			open(login(DEVICE, "8800", USER, PASSWORD).putExtra("str_lan_ip", "127.0.0.1")
					.putExtra("port", device.getLocalPort()));
			tap(R.id.chn_1);
			// ten seconds without a packet
			waitFor(() -> connections.get() == 2, 15000);
			assertEquals(2, connections.get());
			assertEquals(1, field("m_restartGetterTimes"));
		}
	}

	@Test
	public void pagesStopAtTheFirstAndLastAndHideMissingChannels() throws Exception {
		open(login(DEVICE, "8800", USER, PASSWORD));
		tap(R.id.chns_prev);
		assertEquals(play.getString(R.string.toast_first_page), ShadowToast.getTextOfLatestToast());
		tap(R.id.chns_next);
		assertTrue(showsArt(R.id.chn_1, R.drawable.chn_normal5));
		assertEquals(View.VISIBLE, play.findViewById(R.id.chn_2).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.chn_3).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.chn_4).getVisibility());
		tap(R.id.chns_next);
		assertEquals(play.getString(R.string.toast_last_page), ShadowToast.getTextOfLatestToast());
		tap(R.id.chn_2);
		assertTrue(top().endsWith("6 )"));
		assertTrue(showsArt(R.id.chn_2, R.drawable.chn_selected6));
	}

	@Test
	public void doubleTapZoomsBackLeavesZoomThenTheScreen() throws Exception {
		open(login(DEVICE, "8800", USER, PASSWORD));
		tap(R.id.chn_1);
		View surface = play.findViewById(R.id.surfaceView);
		long down = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(down + 200, down + 200, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(true, field("mIsZoom"));
		assertEquals(View.GONE, play.findViewById(R.id.linearLayoutBottomBar).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.linearLayoutTopBar).getVisibility());
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(false, field("mIsZoom"));
		assertEquals(View.VISIBLE, play.findViewById(R.id.linearLayoutBottomBar).getVisibility());
		assertFalse(play.isFinishing());
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(play.isFinishing());
		assertEquals(NVPlayerLoginActivity.class.getName(),
				shadowOf(play).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnreachableDevicePlaysThroughTheRelay() throws Exception {
		Intent intent = login("farcam", "8800", USER, PASSWORD);
		assertEquals("10.77.0.3", intent.getStringExtra("str_ip"));
		open(intent);
		tap(R.id.chn_1);
		waitForPicture();
		assertEquals(true, field("m_bIsMRMode"));
	}

	@Test
	public void aChannelTheDeviceRefusesGivesReceiveFailed() throws Exception {
		// a device that reports more channels than it serves
		open(login(DEVICE, "8800", USER, PASSWORD).putExtra("max_chn", 8));
		tap(R.id.chns_next);
		tap(R.id.chn_4);
		waitFor(() -> play.getString(R.string.notice_RecvDataFailed).equals(alertMessage()), 10000);
		assertEquals(play.getString(R.string.notice_RecvDataFailed), alertMessage());
		assertEquals(-1, field("mPlayStat"));
	}

	@Test
	public void leavingWhilePlayingPostsANotificationThatPlaysAgain() throws Exception {
		open(login(DEVICE, "8800", USER, PASSWORD));
		tap(R.id.chn_3);
		controller.pause().stop();
		NotificationManager manager = (NotificationManager) play.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(257);
		assertNotNull(notification);
		Intent again = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DEVICE, again.getStringExtra("server"));
		assertEquals(3, again.getIntExtra("playing_chn", 0));
		assertTrue(again.getBooleanExtra("isplaying", false));
		open(again);
		assertTrue(top().endsWith("3 )"));
		waitForPicture();
	}
}
