package com.brilalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;


import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsDisconnectedAndMenuOpensScreens() {
        MainActivity activity = launch();
        assertEquals("DISCONNECTED", ((TextView) activity.findViewById(R.id.txt_vpn_status)).getText().toString());
        assertEquals("TAP TO CONNECT", ((TextView) activity.findViewById(R.id.txt_tap_to_connect)).getText().toString());
        assertEquals("Automatic", ((TextView) activity.findViewById(R.id.txt_location)).getText().toString());
        assertNotNull(service());
        int[] items = {R.id.action_servers, R.id.action_settings, R.id.action_excluded_apps, R.id.action_about};
        Class<?>[] screens = {ConfigListActivity.class, SettingsActivity.class, ExcludedAppsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
