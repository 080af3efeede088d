package com.ralnoto.nvplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class NVPlayerWelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nvplayer_welcome);
	}


	/**
	 * Returning true makes the inflated menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_nvplayer_welcome, menu);
		return true;
	}
}
