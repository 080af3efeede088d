package com.ralnoto.nvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The search and the logins, against the device and relay stand-ins. */
public class LoginTest extends AppScreens {

	@Test
	public void searchFindsTheDeviceAndAddsItToTheList() throws Exception {
		launch();
		click(R.id.serverlist_search);
		TextView title = activity.findViewById(R.id.search_top_title);
		String found = activity.getString(R.string.has) + " 1 " + activity.getString(R.string.device_found);
		waitFor(() -> title.getText().toString().equals(found), 10000);
		assertEquals(found, title.getText().toString());
		View row = list(R.id.listview_searchinfo).getChildAt(0);
		assertEquals("IP地址：" + DEVICE, ((TextView) row.findViewById(R.id.DeviceItemServer)).getText().toString());
		assertEquals("端口号：8800", ((TextView) row.findViewById(R.id.DeviceItemPort)).getText().toString());
		View add = row.findViewById(R.id.device_item_addtolist);
		assertTrue(add.isEnabled());
		add.performClick();
		idle();
		assertFalse(add.isEnabled());
		assertEquals("IPC_" + DEVICE + " " + activity.getString(R.string.toast_add_in_list), ShadowToast.getTextOfLatestToast());
		ServerInfo[] saved = DatabaseManager.GetAllServerInfo();
		assertEquals("IPC_" + DEVICE, saved[0].strName);
		assertEquals(DEVICE, saved[0].strServer);
		// back on the list, the found device is there
		click(R.id.searchlist_back);
		assertEquals("IPC_" + DEVICE, rowText(0, R.id.ItemTitleName));
	}

	@Test
	public void directLoginOpensThePlayScreen() throws Exception {
		Set<String> held = heldConnections();
		Intent play = login(DEVICE, "8800", USER, PASSWORD);
		// the login's connection is closed once it has answered
		assertTrue(held.containsAll(heldConnections()));
		assertNotNull(play);
		assertEquals(NVPlayerPlayActivity.class.getName(), play.getComponent().getClassName());
		Bundle extras = play.getExtras();
		assertEquals(102, extras.getInt("server_type"));
		assertEquals(8800, extras.getInt("port"));
		assertEquals(6, extras.getInt("max_chn"));
		assertTrue(extras.getBoolean("same_lan"));
		assertEquals(DEVICE, extras.getString("str_ip"));
		assertEquals(USER, extras.getString("username"));
		// rights 58: 2, 8, 16 and 32
		assertFalse(extras.getBoolean("no_pri"));
		assertTrue(extras.getBoolean("ctrl_pri"));
		assertTrue(extras.getBoolean("playback_pri"));
		assertTrue(extras.getBoolean("receive_pri"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
		assertEquals(null, login(DEVICE, "8800", USER, "wrong"));
		assertEquals(activity.getString(R.string.notice_Result_PWDError), alertMessage());
		assertEquals(null, login(DEVICE, "8800", "nobody", PASSWORD));
		assertEquals(activity.getString(R.string.notice_Result_UserNoExist), alertMessage());
	}

	@Test
	public void nameWithoutADotLogsInThroughTheRelay() throws Exception {
		Set<String> held = heldConnections();
		Intent play = login("lancam", "8800", USER, PASSWORD);
		// neither the relay's connection nor the notice to the device on the same LAN stays open
		assertTrue(held.containsAll(heldConnections()));
		assertNotNull(play);
		Bundle extras = play.getExtras();
		assertEquals(100, extras.getInt("server_type"));
		assertEquals("lancam.ddns.example", extras.getString("server"));
		assertEquals(DEVICE, extras.getString("str_ip"));
		assertEquals(DEVICE, extras.getString("str_lan_ip"));
		assertTrue(extras.getBoolean("same_lan"));
		assertEquals(6, extras.getInt("max_chn"));
	}

	@Test
	public void nothingListeningGivesConnectFailed() throws Exception {
		assertEquals(null, login("10.77.0.1", "8801", USER, PASSWORD));
		assertEquals(activity.getString(R.string.notice_Result_ConnectServerFailed), alertMessage());
	}
}
