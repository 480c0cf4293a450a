/*
 * Runs MainActivity, SettingsActivity, LogActivity and AboutActivity against the service and the
 * local API. The tests cover the first state of the main screen and where each menu item leads.
 * They check that a setting changes the running service and that the log lists each state in
 * order. They also pin down the about text.
 */
package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.brilalia.config.ConfigFiles;
import com.brilalia.service.BrilaliaVpnService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Also the app's start: MainActivity with the API stand-in on 127.0.0.1; prints the main screen. */
public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsDisconnectedAndMenuOpensScreens() throws Exception {
        startApi(data());
        MainActivity activity = launch();
        // The server list loads in the background; the location row is only filled in once it has
        // loaded.
        waitFor(() -> service().getServerListFetcher().isLoaded());
        for (int row : new int[]{R.id.txt_vpn_status, R.id.txt_tap_to_connect, R.id.txt_location_header, R.id.txt_location, R.id.txt_configfile})
            System.out.println(text(activity, row));
        assertEquals("DISCONNECTED", text(activity, R.id.txt_vpn_status));
        assertEquals("Netherlands", text(activity, R.id.txt_location));
        // Items and screens pair by index; each menu selection must start exactly the matching
        // activity, and taking the intent clears it for the next round.
        int[] items = {R.id.action_servers, R.id.action_settings, R.id.action_excluded_apps, R.id.action_about};
        Class<?>[] screens = {ConfigListActivity.class, SettingsActivity.class, ExcludedAppsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsReachRunningServiceAndLogShowsStates() throws Exception {
        selectConfig(CONFIG);
        BrilaliaVpnService service = startService();
        service.startVpn();
        // Running the queued work lets the first start log Initializing, Connecting and Connected
        // before the settings screen opens.
        idle();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The click turns the kill switch on, and the already running service sees it without a
        // restart.
        fragment.findPreference("kill_switch").performClick();
        // A config with no peer makes the second start fail, which leaves the kill switch active.
        ConfigFiles.write(app, "home", "[Interface]\n");
        service.startVpn();
        assertTrue(service.isKillSwitchActive());

        fragment.findPreference("show_log").performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        // The log has one line per state, and a failure line carries its reason after "Failed: ".
        assertEquals("Initializing\nConnecting\nConnected\nInitializing\nConnecting\nFailed: No peer with a valid public key and a reachable endpoint\n",
                text(Robolectric.buildActivity(LogActivity.class, log).setup().get(), R.id.log_text));
    }

    @Test
    public void aboutShowsVersion() {
        assertEquals("BrilaLia\nVersion 1.0", text(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.about_text));
    }
}
