/*
 * Hosts SettingsFragment on a screen with an up arrow that exits the same way as back.
 */
package com.brilalia.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the existing fragment itself, so adding
		// another here would stack a duplicate.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
}
