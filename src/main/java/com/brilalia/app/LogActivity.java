/*
 * Shows the VPN service's accumulated log text, taken once when the screen is created and not
 * refreshed while it stays open.
 */
package com.brilalia.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.brilalia.service.BrilaliaVpnService;

public class LogActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Null when no service instance is alive, in which case the view shows empty text.
		BrilaliaVpnService vpnService = BrilaliaVpnService.getInstance();
		((TextView) findViewById(R.id.log_text)).setText(vpnService != null ? vpnService.getLog() : "");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The up arrow behaves exactly like back, animation included.
		onBackPressed();
		return true;
	}
}
