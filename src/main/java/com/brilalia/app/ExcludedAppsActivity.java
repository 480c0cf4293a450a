/*
 * Lets the user choose which installed apps bypass the VPN. onCreate takes the running service
 * instance and starts an AppLoadTask, which lists apps in the background and then, on the main
 * thread, installs the adapter and the current exclusion set. The adapter works against that set
 * through toggleApp and isExcluded, and onPause hands it to the service only when something
 * changed, as tracked by state. excludedPackages is set only when the load completes.
 */
package com.brilalia.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.brilalia.service.BrilaliaVpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExcludedAppsActivity extends AppCompatActivity {

	/**
	 * Package names currently excluded. It is null until the load task delivers its result, and
	 * toggleApp then edits it in place.
	 */
	private Set<String> excludedPackages;
	private BrilaliaVpnService vpnService;
	private AppLoadTask loadTask;
	ExcludedAppsAdapter adapter;
	RecyclerView recyclerView;
	/**
	 * 0 before any edit, 2 after an unsaved toggle, and 1 once onPause has handed the set to the
	 * service.
	 */
	private int state;

	private class AppLoadTask extends AsyncTask {
		private List<ExcludedAppsAdapter.AppInfo> apps;
		private Set<String> selectedPackages;
		/**
		 * Keeps only apps that the package manager reports as granted INTERNET, and skips the
		 * system "android" package and this app. Results are stored in fields for applyLoadedApps
		 * rather than returned.
		 */
		protected Void loadApps(Void[] params) {
			PackageManager packageManager = ExcludedAppsActivity.this.getPackageManager();
			List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			// Final because the sort comparator below reads it too.
			final Set<String> excluded = ExcludedAppsActivity.this.vpnService.getExcludedApps();
			Set<String> selected = new HashSet<>();
			ArrayList<ExcludedAppsAdapter.AppInfo> appList = new ArrayList<>();

			for (ApplicationInfo info : installedApps) {
				String packageName = info.packageName;
				int permission = packageManager.checkPermission(android.Manifest.permission.INTERNET, packageName);
				if (permission != PackageManager.PERMISSION_GRANTED) {
					continue;
				}

				if ("android".equals(packageName)) continue;
				if ("com.brilalia.app".equals(packageName)) continue;

				CharSequence label = info.loadLabel(packageManager);
				// Falls back to the package name so that every row has a non-empty label to show
				// and sort by.
				if (label.length() == 0)
					label = packageName;

				appList.add(new ExcludedAppsAdapter.AppInfo(label, info.loadIcon(packageManager), packageName));
				if (excluded.contains(packageName)) {
					selected.add(packageName);
				}
			}

			// Excluded apps first, then by label
			Collections.sort(appList, new Comparator() {
				// Example: with "Maps" excluded and "Camera" not, Maps sorts first. Two apps that
				// are both excluded, or both not, are ordered by lowerLabel.
				public int compareApps(ExcludedAppsAdapter.AppInfo first, ExcludedAppsAdapter.AppInfo second) {
					boolean firstExcluded = excluded.contains(first.packageName);
					boolean secondExcluded = excluded.contains(second.packageName);
					return firstExcluded != secondExcluded ? (firstExcluded ? -1 : 1) : first.lowerLabel.compareTo(second.lowerLabel);
				}

				@Override
				public int compare(Object first, Object second) {
					return compareApps((ExcludedAppsAdapter.AppInfo)first, (ExcludedAppsAdapter.AppInfo)second);
				}
			});

			selectedPackages = selected;
			apps = appList;
			return null;
		}

		protected void applyLoadedApps(Void result) {
			super.onPostExecute(result);
			if (this.isCancelled()) {
				return;
			} else {
				ExcludedAppsActivity.this.excludedPackages = selectedPackages;
				ExcludedAppsActivity.this.adapter = new ExcludedAppsAdapter(ExcludedAppsActivity.this, apps);
				ExcludedAppsActivity.this.recyclerView.setAdapter(ExcludedAppsActivity.this.adapter);
				ExcludedAppsActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(ExcludedAppsActivity.this));
				// Clearing loadTask means onDestroy has nothing left to cancel once the result is
				// applied.
				ExcludedAppsActivity.this.loadTask = null;
				ExcludedAppsActivity.this.findViewById(R.id.progress_loader).setVisibility(View.GONE);
			}
		}

		@Override protected Object doInBackground(Object[] objects) { return loadApps((Void[])objects); }
		@Override protected void onPostExecute(Object o) { applyLoadedApps((Void)o); }
	}

	public void toggleApp(String packageName, CharSequence label) {
		// After a save the set belongs to the service call, so the next toggle works on a fresh
		// copy. The set already handed over is not changed by this activity.
		if (state == 1) excludedPackages = new HashSet<>(excludedPackages);

		// A package that is present is removed and an absent one is added, so two toggles restore
		// the original state.
		if (excludedPackages.contains(packageName)) {
			excludedPackages.remove(packageName);
		} else {
			excludedPackages.add(packageName);
		}

		state = 2;

	}


	public boolean isExcluded(String packageName) {
		return excludedPackages.contains(packageName);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_excluded_apps);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		recyclerView = findViewById(android.R.id.list);
		vpnService = BrilaliaVpnService.getInstance();
		// Without a running service there is no exclusion list to read or write, so the screen
		// closes at once.
		if (vpnService == null) {
			finish();
			return;
		}

		this.loadTask = new AppLoadTask();
		this.loadTask.execute(new Void[0]);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (this.loadTask != null) {
			// cancel(false) does not interrupt a running load, but AsyncTask then skips
			// onPostExecute, so the result is never applied.
			this.loadTask.cancel(false);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		// Saving only in state 2 skips the service call when nothing was toggled since the last
		// pause.
		if (state == 2) {
			state = 1;
			vpnService.setExcludedApps(excludedPackages);
		}
	}
}
