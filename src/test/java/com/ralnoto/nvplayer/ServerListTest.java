package com.ralnoto.nvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerListTest extends AppScreens {
	@Test
	public void launcherListsTheSavedServers() {
		DatabaseManager.AddServerInfo(new ServerInfo(-1, false, "Shop", "10.0.0.5", 8800, "admin", "pw"));
		DatabaseManager.AddServerInfo(new ServerInfo(-1, false, "Home", "cam.example.org", 9000, "", ""));
		launch();
		assertEquals(2, list(R.id.listview_serverinfo).getAdapter().getCount());
		// newest first
		assertEquals("Home", rowText(0, R.id.ItemTitleName));
		assertEquals(activity.getString(R.string.str_AcountInfoNil), rowText(0, R.id.ItemTitleServer));
		assertEquals("10.0.0.5 : 8800 : admin", rowText(1, R.id.ItemTitleServer));
	}

	@Test
	public void addingAServerListsIt() {
		launch();
		click(R.id.serverlist_add);
		assertEquals(activity.getString(R.string.title_add_device),
				((TextView) activity.findViewById(R.id.DeviceEditViewTitleText)).getText().toString());
		type(R.id.et_device_edit_server, "192.168.1.20");
		type(R.id.et_device_edit_password, "secret");
		click(R.id.btn_device_edit_save);
		assertEquals(1, list(R.id.listview_serverinfo).getAdapter().getCount());
		// an empty name takes the server's
		assertEquals("192.168.1.20", rowText(0, R.id.ItemTitleName));
		assertEquals("192.168.1.20 : 8800 : admin", rowText(0, R.id.ItemTitleServer));
		assertEquals(1, DatabaseManager.GetAllServerInfo().length);
	}

	@Test
	public void savingWithoutAServerGivesAnAlert() {
		launch();
		click(R.id.serverlist_add);
		click(R.id.btn_device_edit_save);
		assertEquals(activity.getString(R.string.notice_DomainIsNULL), alertMessage());
		assertNull(DatabaseManager.GetAllServerInfo());
	}

	@Test
	public void editingAServerUpdatesIt() {
		DatabaseManager.AddServerInfo(new ServerInfo(-1, false, "Shop", "10.0.0.5", 8800, "admin", "pw"));
		launch();
		list(R.id.listview_serverinfo).getChildAt(0).findViewById(R.id.item_face).performClick();
		idle();
		assertEquals(activity.getString(R.string.title_Edit_device),
				((TextView) activity.findViewById(R.id.DeviceEditViewTitleText)).getText().toString());
		assertEquals("10.0.0.5", ((EditText) activity.findViewById(R.id.et_device_edit_server)).getText().toString());
		type(R.id.et_device_edit_name, "Office");
		type(R.id.et_device_edit_port, "9100");
		click(R.id.btn_device_edit_save);
		ServerInfo[] saved = DatabaseManager.GetAllServerInfo();
		assertEquals(1, saved.length);
		assertEquals("Office", saved[0].strName);
		assertEquals(9100, saved[0].nPort);
		assertEquals("Office", rowText(0, R.id.ItemTitleName));
	}

	@Test
	public void deletingInEditModeRemovesTheServer() {
		DatabaseManager.AddServerInfo(new ServerInfo(-1, false, "Shop", "10.0.0.5", 8800, "admin", "pw"));
		launch();
		click(R.id.serverlist_edit);
		View delete = list(R.id.listview_serverinfo).getChildAt(0).findViewById(R.id.item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertFalse(activity.findViewById(R.id.serverlist_add).isEnabled());
		delete.performClick();
		idle();
		assertEquals("Shop " + activity.getString(R.string.toast_remove_from_list), ShadowToast.getTextOfLatestToast());
		assertNull(DatabaseManager.GetAllServerInfo());
		// the emptied list leaves edit mode
		assertTrue(activity.findViewById(R.id.serverlist_add).isEnabled());
	}

	@Test
	public void editModeOnAnEmptyListSaysSo() {
		launch();
		click(R.id.serverlist_edit);
		assertEquals(activity.getString(R.string.toast_list_is_null), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.btn_edit_items),
				((TextView) activity.findViewById(R.id.serverlist_edit)).getText().toString());
	}

	@Test
	public void quickLoginRemembersTheLastLoginAndRefusesAnEmptyPort() {
		RuntimeEnvironment.getApplication().getSharedPreferences(Defines._fileName, Context.MODE_PRIVATE).edit()
				.putString("server", "10.1.2.3").putString("port", "8123").putString("username", "guest")
				.putString("password", "pw").commit();
		launch();
		click(R.id.serverlist_play);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText port = dialog.findViewById(R.id.portLAT);
		assertEquals("10.1.2.3", ((EditText) dialog.findViewById(R.id.serverIpLAT)).getText().toString());
		assertEquals("8123", port.getText().toString());
		assertEquals("guest", ((EditText) dialog.findViewById(R.id.usernameLAT)).getText().toString());
		port.setText("");
		dialog.findViewById(R.id.login).performClick();
		idle();
		assertEquals(activity.getString(R.string.notice_PortIsNULL),
				alertMessage());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void welcomeShowsItsScreenAndMenu() {
		NVPlayerWelcomeActivity welcome = Robolectric.buildActivity(NVPlayerWelcomeActivity.class).setup().get();
		ViewGroup content = welcome.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		Menu menu = new RoboMenu(welcome);
		assertTrue(welcome.onCreateOptionsMenu(menu));
		assertEquals(welcome.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
	}
}
