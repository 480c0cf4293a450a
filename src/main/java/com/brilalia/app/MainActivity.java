/*
 * Main screen that binds to BrilaliaVpnService, shows the tunnel status and lets the user connect
 * or disconnect with a slider. onStart starts and binds the service. On binding, the activity
 * registers as tunnel listener, syncs its state through onStateChanged and redraws through
 * updateUi; the service then calls back with state changes, connection info, public IP and token
 * requests. connect checks pending server-list errors and VPN consent before calling startVpn, and
 * consent results return through onActivityResult. The static flags limit first-bind and
 * auto-connect work to once per process.
 */
package com.brilalia.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.service.ServerListFetcher;
import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.widget.ConnectionSlider;
import com.brilalia.widget.FlagResolver;
import com.brilalia.widget.StringSplitter;

public class MainActivity extends AppCompatActivity implements BrilaliaVpnService.TunnelListener {

	static {
		// Allows vector drawables referenced from resources to be used through the compat library
		// on older Android versions.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Request code for the VPN consent screen launched by connect. onActivityResult handles only
	 * this code, so results for request code 1 return early.
	 */
	private static final int PREPARE_RESULT_ID = 100;
	private ConnectionSlider connectionSlider;
	private TextView tapToConnectText;
	private TextView statusText;
	private LinearLayout bottomViews;
	private View killSwitchContainer;
	private Button killSwitchButton;
	private View locationContainer;
	private View locationDivider;
	private ImageView locationFlag;
	private TextView locationText;
	private TextView locationHeader;
	private View configFileContainer;
	private View configFileDivider;
	private TextView configFileText;
	private View publicIpDivider;
	private View publicIpContainer;
	private TextView publicIpText;
	private BrilaliaVpnService vpnService;
	/**
	 * Last tunnel state reported through onStateChanged; autoConnect reads it.
	 */
	private int state;
	/**
	 * Intent action captured in onCreate, which autoConnect checks for the connect action.
	 */
	private String action;
	/**
	 * Static, so it stays set across activity re-creation within the same process.
	 */
	static boolean firstBindDone;

	/**
	 * Static, and set on the first autoConnect call even when that call does not connect, so
	 * auto-connect is tried at most once per process.
	 */
	static boolean autoConnectDone;
	/**
	 * Set when the last error dialog carried flag 8. While it is true, showPendingError shows
	 * nothing further.
	 */
	boolean errorDialogSticky;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			BrilaliaVpnService.LocalBinder localBinder = (BrilaliaVpnService.LocalBinder)binder;
			// The service reference must be set before onStateChanged, because state 5 reads its
			// error message, and before updateUi, which returns early without it.
			MainActivity.this.vpnService = localBinder.getService();
			MainActivity.this.vpnService.setTunnelListener(MainActivity.this);
			MainActivity.this.onStateChanged(MainActivity.this.vpnService.getState());
			MainActivity.this.updateUi();
			if (!firstBindDone) {
				firstBindDone = true;
				isPrepareBlocked();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			MainActivity.this.vpnService = null;
		}
	};

	private boolean isPrepareBlocked() {
		// Always returns false, so it never stops connect.
		return false;
	}

	@Override
	public void showPublicIp(String ip) {
		publicIpText.setText(ip);
	}

	// Parses lines of the form "U:url", "M:message", "B:button", "T:title", "F:flags"
	public boolean showErrorDialog(String err, boolean doublePrompt) {
		// Lines with any other prefix are ignored. M lines are joined with newlines, while U, B, T
		// and F keep their last value. Example: "T:Notice\nM:a\nM:b\nF:9" gives title Notice,
		// message a then b, and flags 9 (1 and 8). That dialog cannot be cancelled, appears even
		// without doublePrompt, becomes sticky, and the method returns true.
		StringBuilder message = new StringBuilder();
		String title = "BrilaLia Error";
		String url = null;
		String buttonText = null;
		int flags = 0;

		for (String msg : StringSplitter.split(err, '\n', 0)) {
			if (msg.startsWith("U:")) {
				url = msg.substring(2);
			} else if (msg.startsWith("M:")) {
				if (message.length() != 0)
					message.append('\n');
				message.append(msg.substring(2));
			} else if (msg.startsWith("B:")) {
				buttonText = msg.substring(2);
			} else if (msg.startsWith("T:")) {
				title = msg.substring(2);
			} else if (msg.startsWith("F:")) {
				// Integer.parseInt throws NumberFormatException when the F value is not numeric.
				flags = Integer.parseInt(msg.substring(2));
			}
		}
		// Without doublePrompt, only flag 8 makes the dialog appear. Otherwise nothing is shown
		// and the caller may go on to connect.
		if (!doublePrompt && ((flags & 8) == 0))
			return false;

		final int finalFlags = flags;
		final String finalUrl = url;

		class OpenUrlListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
				dialogInterface.cancel();
				// Flag 4 also closes this activity once the URL has been opened.
				if ((finalFlags & 4) != 0) MainActivity.this.finish();
			}
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message.toString());
		dialog.setCancelable((flags & 1) == 0);
		dialog.setPositiveButton(buttonText, new OpenUrlListener());
		dialog.show();
		errorDialogSticky = (flags & 8) != 0;
		// Returns true, meaning do not connect, unless flag 2 is set.
		return (flags & 2) == 0;
	}

	/**
	 * Applies only when no config file is loaded, that is, on BrilaLia's servers. Returns true when
	 * the caller should not connect.
	 */
	boolean showPendingError(boolean doublePrompt) {
		if (errorDialogSticky || !vpnService.getCurrentConfig().isEmpty())
			return false;
		ServerListFetcher.ServerListResponse serverListResponse = vpnService.getServerListFetcher().getServerList();
		// doublePrompt is passed through unchanged: connect passes true, so any server-list error
		// is shown, while onConnectionInfoChanged lets the service decide.
		if (serverListResponse.error != null)
			return showErrorDialog(serverListResponse.error, doublePrompt);
		return false;
	}

	@Override
	public void onStateChanged(int newState) {
		this.state = newState;
		// -1: disconnected, 0: in progress, 1: connected
		int sliderState = 0;
		// State mapping: 0 and 6 show DISCONNECTED, 1, 2, 4 and 7 are in progress, 3 is connected
		// and 5 is failed. Any other value sets the slider to disconnected but leaves the status
		// text unchanged. Example: 3 gives "CONNECTED TO VPN" in green, with "TAP TO DISCONNECT".
		if (newState != 0) {
			if (newState == 1) {
				this.statusText.setText("INITIALIZING");
			} else if (newState == 2) {
				this.statusText.setText("CONNECTING");
			} else if (newState == 3) {
				this.statusText.setText("CONNECTED TO VPN");
				sliderState = 1;
			} else if (newState == 4) {
				this.statusText.setText("RECONNECTING...");
			} else if (newState == 6) {
				this.statusText.setText("DISCONNECTED");
				sliderState = -1;
			} else if (newState == 5) {
				this.statusText.setText("VPN FAILED");
				String error = vpnService.getErrorMessage();
				if (error != null) {
					Toast.makeText(this, "Error: " + error, Toast.LENGTH_SHORT).show();
				}
				sliderState = -1;
			} else if (newState == 7) {
				this.statusText.setText("GETTING SERVERS");
			} else {
				sliderState = -1;
			}
		} else {
			this.statusText.setText("DISCONNECTED");
			sliderState = -1;
		}

		this.tapToConnectText.setText(sliderState < 0 ? "TAP TO CONNECT" : (sliderState == 0 ? "" : "TAP TO DISCONNECT"));
		this.statusText.setTextColor(getResources().getColor(sliderState < 0 ? R.color.brilalia_red : (sliderState == 0 ? R.color.brilalia_orange : R.color.brilalia_green)));
		this.connectionSlider.setState(sliderState);
		// Runs last because it reads the slider state set just above.
		updateKillSwitch();
	}

	public void connect() {
		// The order matters. An unbound service stops here, and a pending error dialog is shown
		// and may block the connection before consent is requested.
		if (vpnService == null || showPendingError(true) || isPrepareBlocked()) return;
		// prepare returns an Intent while the user still has to approve this app as a VPN, and
		// null once it is approved.
		Intent intent = VpnService.prepare(this);
		if (intent != null) {
			startActivityForResult(intent, PREPARE_RESULT_ID);
		} else {
			vpnService.startVpn();
		}
	}

	public void disconnect() {
		if (vpnService != null)
			vpnService.stopVpn();
	}

	void updateKillSwitch()
	{
		// The kill-switch banner appears only when the slider is in the disconnected state and the
		// service reports the kill switch as active.
		killSwitchContainer.setVisibility(this.connectionSlider.getState() == -1 && vpnService != null && vpnService.isKillSwitchActive() ? View.VISIBLE : View.GONE);
	}

	void autoConnect() {
		if (!autoConnectDone) {
			autoConnectDone = true;

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Connects only when launched with the connect action or when connect_on_start is
			// true, and only while state is still 0.
			if (("com.brilalia.action.connect".equals(action) || preferences.getBoolean("connect_on_start", false)) && state == 0) {
				connect();
			}
		}
	}

	/**
	 * Does nothing until the service is bound. An empty current config means the built-in servers
	 * are in use: the location row shows the selected server or Automatic, and the config row
	 * appears only when show_config_files is on. A loaded config hides the location row and shows
	 * the config name instead.
	 */
	void updateUi() {
		if (vpnService == null)
			return;
		int configVisibility = View.VISIBLE;
		int locationVisibility = View.VISIBLE;
		String config = vpnService.getCurrentConfig();
		if (config.isEmpty()) {
			boolean showConfigFiles = vpnService.getPreferences().getBoolean("show_config_files", false);
			String serverId = vpnService.getSelectedServerId();
			ServerListFetcher.ServerConfig server = vpnService.getServerListFetcher().findServer(serverId);
			if (server != null) {
				locationFlag.setImageResource(FlagResolver.getFlagResource(this, server.flag));
				locationText.setText(server.name);
			} else {
				locationFlag.setImageResource(R.drawable.flag_default);
				locationText.setText("Automatic");
			}

			this.configFileText.setText("Using BrilaLia's Servers");
			if (!showConfigFiles)
				configVisibility = View.GONE;

			// On BrilaLia's servers, auto-connect waits until the server list has a non-empty
			// preferredId.
			if (!vpnService.getServerListFetcher().getServerList().preferredId.isEmpty()) {
				autoConnect();
			}

			locationHeader.setText(serverId.isEmpty() ? "CURRENT LOCATION (AUTOMATIC)" : "CURRENT LOCATION");
		} else {
			locationVisibility = View.GONE;
			this.configFileText.setText(config);
			// With a config file loaded, auto-connect does not wait for a server list.
			autoConnect();
		}

		locationContainer.setVisibility(locationVisibility);
		locationDivider.setVisibility(locationVisibility);
		configFileContainer.setVisibility(configVisibility);
		configFileDivider.setVisibility(configVisibility);
		bottomViews.setVisibility(View.VISIBLE);

		int visibility = vpnService.shouldShowPublicIp() ? View.VISIBLE : View.GONE;
		publicIpDivider.setVisibility(visibility);
		publicIpContainer.setVisibility(visibility);
		publicIpText.setText(vpnService.getPublicIp());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PREPARE_RESULT_ID)
			return;
		// Asks again instead of relying on resultCode. A non-null Intent means consent is still
		// missing, so an explanation is shown instead of starting the VPN.
		Intent intent = VpnService.prepare(this);
		if (intent != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("BrilaLia was unable to prepare the VPN service. Please make sure that there's no other VPN app that conflicts.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
			builder.show();
		} else if (vpnService != null) {
			vpnService.startVpn();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		action = intent != null ? intent.getAction() : null;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_logo_white);

		connectionSlider = findViewById(R.id.connection_slider);
		connectionSlider.setConnectionSliderListener(new ConnectionSlider.OnSlideListener() {
			public void onStateChanged(boolean slideOn) {
				if (slideOn) {
					connect();
				} else {
					disconnect();
				}
			}
		});

		tapToConnectText = findViewById(R.id.txt_tap_to_connect);
		statusText = findViewById(R.id.txt_vpn_status);
		bottomViews = findViewById(R.id.bottom_views);
		killSwitchContainer = findViewById(R.id.killswitch_container);
		killSwitchButton = findViewById(R.id.killswitch_button);
		locationContainer = findViewById(R.id.location_container);
		locationDivider = findViewById(R.id.divider_location);
		configFileContainer = findViewById(R.id.configfile_container);
		configFileDivider = findViewById(R.id.divider_configfile);

		locationFlag = findViewById(R.id.img_location_flag);
		locationText = findViewById(R.id.txt_location);
		locationHeader = findViewById(R.id.txt_location_header);
		configFileText = findViewById(R.id.txt_configfile);

		this.locationContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityForResult(new Intent(MainActivity.this, LocationListActivity.class), 1);
				overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			}
		});

		this.configFileContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityForResult(new Intent(MainActivity.this, ConfigListActivity.class), 1);
				overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			}
		});

		killSwitchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				vpnService.releaseKillSwitch();
				updateKillSwitch();
			}
		});

		publicIpDivider = findViewById(R.id.divider_publicip);
		publicIpContainer = findViewById(R.id.publicip_container);
		publicIpText = findViewById(R.id.txt_publicip);
		// Runs before binding, so vpnService is still null here. The status shows DISCONNECTED,
		// the kill switch stays hidden and updateUi returns at once; real values arrive in
		// onServiceConnected.
		this.onStateChanged(0);
		this.updateUi();

		// The prepare action requests VPN consent right away, using request code 1, which
		// onActivityResult ignores.
		if ("com.brilalia.action.prepare".equals(action)) {
			Intent prepareIntent = VpnService.prepare(this);
			if (prepareIntent != null) startActivityForResult(prepareIntent, 1);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		// vpnService is null when the service disconnected or never bound.
		if (vpnService != null) vpnService.setTunnelListener(null);
		unbindService(serviceConnection);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Intent intent;
		if (itemId == R.id.action_servers) {
			intent = new Intent(this, ConfigListActivity.class);
		} else if (itemId == R.id.action_settings) {
			intent = new Intent(this, SettingsActivity.class);
		} else if (itemId == R.id.action_excluded_apps) {
			// Excluded apps need Lollipop. On older versions only a toast appears, and the item
			// still counts as handled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				intent = new Intent(this, ExcludedAppsActivity.class);
				this.startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			} else {
				Toast.makeText(this, "You need a newer version of Android (Lollipop) to use this feature", Toast.LENGTH_SHORT).show();
			}

			return true;
		} else {
			// Any item other than the four known ids gets the default handling.
			if (itemId != R.id.action_about)
				return super.onOptionsItemSelected(item);

			intent = new Intent(this, AboutActivity.class);
		}

		this.startActivityForResult(intent, 1);
		this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		return true;
	}

	protected void onResume() {
		super.onResume();
		// Refreshes on every return to the foreground, because the location and config screens
		// opened from here can change the selection.
		this.updateUi();
		if (vpnService != null) {
			vpnService.onActivityResumed();
		}
	}

	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, BrilaliaVpnService.class);
		intent.putExtra("started_from_activity", true);
		// Starting the service before binding makes it started as well as bound. The extra records
		// that the start came from this activity.
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onConnectionInfoChanged() {
		updateUi();
		// The service decides through isErrorPromptRequested whether the error dialog is forced.
		showPendingError(vpnService.isErrorPromptRequested());
	}

	@Override
	public void onRequestToken() {
		final int method = vpnService.getTokenRequestType();
		// Method 0 means no code is requested. Any other value is passed to TotpDialog, and the
		// entered code goes back through submitToken.
		if (method != 0) {
			TotpDialog dialog = new TotpDialog(this, method);
			dialog.setListener(new TotpDialog.CodeSubmitListener() {
				public void onCodeSubmitted(String code) {
					vpnService.submitToken(code);
				}
			});
			dialog.show();
		}
	}
}
