/*
 * Shows the selectable server locations: an "Automatic" entry followed by one row per server from
 * the service's server list, with the current selection marked. When pings are enabled, each
 * server's ping host is queued for a native ping and its cached value is shown first. Replies
 * arrive through onPingReply, which uses indexByHost to find and refresh the matching row. The
 * activity registers as the service's ping listener in onCreate and removes itself in onDestroy.
 */
package com.brilalia.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brilalia.service.ServerListFetcher;
import com.brilalia.service.BrilaliaVpnService;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationListActivity extends AppCompatActivity implements BrilaliaVpnService.PingListener {
	RecyclerView recyclerView;
	BrilaliaVpnService vpnService;
	LocationListAdapter adapter;
	ArrayList<LocationListAdapter.ServerEntry> locations;
	/**
	 * Maps a ping host to its position in locations. Positions are offset by one because position
	 * 0 is the Automatic entry. If two servers share a host, only the later one is kept and
	 * refreshed.
	 */
	HashMap<String, Integer> indexByHost = new HashMap<String, Integer>();
	boolean showPings;

	@Override
	public void onPingReply(String host, int ping) {
		// Replies for hosts that are not in the map, such as all replies when pings are off, are
		// ignored.
		Integer index = indexByHost.get(host);
		if (index != null) {
			locations.get(index).ping = ping;
			adapter.notifyItemChanged(index);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		recyclerView = findViewById(android.R.id.list);
		vpnService = BrilaliaVpnService.getInstance();
		// Without a running service there is no server list, so the screen closes at once.
		if (vpnService == null) {
			finish();
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the preference was never set.
		showPings = preferences.getBoolean("show_pings", true);
		vpnService.setPingListener(this);
		ServerListFetcher.ServerListResponse serverList = vpnService.getServerListFetcher().getServerList();
		ArrayList<LocationListAdapter.ServerEntry> locations = new ArrayList<>();
		String customServerId = vpnService.getSelectedServerId();

		LocationListAdapter.ServerEntry autoServer = new LocationListAdapter.ServerEntry();
		// An empty id stands for automatic selection. It is marked selected when no server is
		// chosen.
		autoServer.id = "";
		autoServer.name = "Automatic";
		autoServer.flag = "default";
		autoServer.selected = customServerId.isEmpty();
		locations.add(autoServer);

		for (int i = 0, e = serverList.servers.size(); i < e; i++) {
			ServerListFetcher.ServerConfig s = serverList.servers.get(i);
			LocationListAdapter.ServerEntry entry = new LocationListAdapter.ServerEntry();
			entry.id = s.id;
			entry.name = s.name;
			entry.flag = s.flag;
			entry.selected = customServerId.equals(s.id);
			if (showPings && s.ping != null) {
				entry.ping = vpnService.getCachedPing(s.ping);
				// Example: for servers [A, B], A sits at position 1 and B at 2, so i + 1 matches
				// the row in locations.
				indexByHost.put(s.ping, i + 1);
				BrilaliaVpnService.nativePing(s.ping);
			}

			locations.add(entry);
		}

		if (showPings) {
			// Sent once after all hosts are queued, and only when pings are enabled.
			BrilaliaVpnService.nativePing(null);
		}

		this.locations = locations;
		this.adapter = new LocationListAdapter(this, serverList, locations);
		this.recyclerView.setAdapter(adapter);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
	}

	@Override
	protected void onDestroy() {
		// vpnService is null when onCreate finished early, hence the check.
		if (vpnService != null) vpnService.setPingListener(null);
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
}
