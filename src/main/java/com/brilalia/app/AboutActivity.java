/*
 * Shows the app's label and version name on a screen with an up arrow. Back and up both leave
 * through the same slide-out animation.
 */
package com.brilalia.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Stays empty if the package lookup fails, so the text then ends in "Version " with
		// nothing after it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// no version to show
		}
		((TextView) findViewById(R.id.about_text)).setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + version);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the finish started by super.onBackPressed, so the closing screen uses these
		// animations.
		overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
}
