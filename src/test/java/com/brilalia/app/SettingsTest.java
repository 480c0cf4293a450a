package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.brilalia.config.ConfigFiles;
import com.brilalia.service.BrilaliaVpnService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {
    @Test
    public void settingsReachRunningService() throws Exception {
        selectConfig(CONFIG);
        BrilaliaVpnService service = startService();
        service.startVpn();
        idle();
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
        String text = text(Robolectric.buildActivity(LogActivity.class, log).setup().get(), R.id.log_text);
        assertTrue(text, text.contains("Connected\n"));
        assertTrue(text, text.contains("Failed: No peer with a valid public key and a reachable endpoint\n"));
    }

    @Test
    public void aboutShowsVersion() {
        assertEquals("BrilaLia\nVersion 1.0", text(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.about_text));
    }
}
