package com.brilalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import com.brilalia.config.ConfigFiles;
import com.brilalia.service.BrilaliaVpnService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {
    @Test
    public void settingsReachRunningService() throws Exception {
        ConfigFiles.write(app, "home", CONFIG);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_config", "home").commit();
        BrilaliaVpnService service = startService();
        service.startVpn();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        for (String key : new String[]{"show_stats", "kill_switch", "show_public_ip"})
            fragment.findPreference(key).performClick();
        assertNotNull(shadowOf(notifications).getNotification(11));
        assertTrue(service.shouldShowPublicIp());
        service.stopVpn();
        ConfigFiles.write(app, "home", "[Interface]\n");
        service.startVpn();
        assertTrue(service.isKillSwitchActive());

        fragment.findPreference("show_log").performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        String text = ((TextView) Robolectric.buildActivity(LogActivity.class, log).setup().get().findViewById(R.id.log_text)).getText().toString();
        assertTrue(text, text.contains("Connected\n"));
        assertTrue(text, text.contains("Failed: No peer with a valid public key and a reachable endpoint\n"));
    }

    @Test
    public void aboutShowsVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("BrilaLia\nVersion 1.0", ((TextView) activity.findViewById(R.id.about_text)).getText().toString());
    }
}
