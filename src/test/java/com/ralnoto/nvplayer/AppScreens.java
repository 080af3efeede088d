package com.ralnoto.nvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a user does; the stand-ins answer on the test LAN (stubs/lan.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreens {
	static final String DEVICE = "10.77.0.2", USER = "admin", PASSWORD = "1234";
	NVPlayerLoginActivity activity;

	@Before
	public void freshDatabase() {
		// the helper is static and keeps the Context of the test before
		DatabaseManager.databaseHelper = null;
		DatabaseManager.InitDataBase(RuntimeEnvironment.getApplication());
	}

	NVPlayerLoginActivity launch() {
		activity = Robolectric.buildActivity(NVPlayerLoginActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's threads answer. */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** The list as laid out by the next frame. */
	ListView list(int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity.findViewById(id);
	}

	String rowText(int row, int id) {
		return ((TextView) list(R.id.listview_serverinfo).getChildAt(row).findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The quick-login dialog, filled and sent; returns the play screen's intent, if any. */
	Intent login(String server, String port, String user, String password) throws Exception {
		launch();
		click(R.id.serverlist_play);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.serverIpLAT)).setText(server);
		((EditText) dialog.findViewById(R.id.portLAT)).setText(port);
		((EditText) dialog.findViewById(R.id.usernameLAT)).setText(user);
		((EditText) dialog.findViewById(R.id.passwordLAT)).setText(password);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.login).performClick();
		waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before, 20000);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The phone's connections to port 8800 that it has not closed (established or close-wait). */
	static Set<String> heldConnections() throws IOException {
		Set<String> held = new HashSet<>();
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				if (fields[2].endsWith(":2260") && (fields[3].equals("01") || fields[3].equals("08"))) {
					held.add(fields[1]);
				}
			}
		}
		return held;
	}

	static String alertMessage() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
