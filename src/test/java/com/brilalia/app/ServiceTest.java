/*
 * Covers BrilaliaVpnService through MainActivity and through direct calls: consent, connecting and
 * disconnecting, and the traffic notification. It also covers launch actions and system starts,
 * code requests from the tunnel, the kill switch, excluded apps, and failure messages.
 * NativeTunnel's static hooks take the tunnel's side: countTraffic adds bytes, requestToken asks
 * for a code, and lastToken records what was submitted. Tests call idle() before asserting on
 * anything reached through queued work.
 */
package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.VpnService;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;

import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.stubs.NativeTunnel;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

public class ServiceTest extends AppTestBase {
    @Test
    public void sliderAsksConsentConnectsAndDisconnects() throws Exception {
        selectConfig(CONFIG);
        prefs().edit().putBoolean("show_stats", true).commit();
        MainActivity activity = launch();
        View slider = activity.findViewById(R.id.connection_slider);
        slider.performClick();
        // The slider starts the system consent screen for a result; refusing it must show an alert
        // instead of connecting.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("BrilaLia was unable to prepare"));
        grantConsent();
        // With consent granted, the same intent answered with OK connects.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
        assertEquals("CONNECTED TO VPN", text(activity, R.id.txt_vpn_status));
        // 1048576 bytes show as 1.00 MB received and 1572864 bytes as 1.50 MB sent (1572864 /
        // 1048576 = 1.5), with down and up arrows.
        NativeTunnel.countTraffic(1048576, 1572864);
        // Advancing the clock one second lets the periodic update post notification 11 with the
        // new totals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bundle extras = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11).extras;
        assertEquals("Shieldway: home", extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\u21931.00 MB \u2022 \u21911.50 MB", extras.getString(Notification.EXTRA_TEXT));
        // A second tap disconnects at once, without idling.
        slider.performClick();
        assertEquals("DISCONNECTED", text(activity, R.id.txt_vpn_status));
        // Calling onStateChanged directly with 6 must bring the tap hint back.
        activity.onStateChanged(6);
        assertEquals("TAP TO CONNECT", text(activity, R.id.txt_tap_to_connect));
    }

    @Test
    public void prepareOnlyAsksConsentWhileConnectActionSettingAndSystemStartConnect() throws Exception {
        selectConfig(CONFIG);
        MainActivity activity = launch(new Intent("com.brilalia.action.prepare"));
        // Without consent, the prepare action asks for it with request code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        grantConsent();
        // With consent, prepare still does not connect, so the state stays 0.
        launch(new Intent("com.brilalia.action.prepare"));
        idle();
        assertEquals(0, service().getState());
        // The connect action does connect.
        launch(new Intent("com.brilalia.action.connect"));
        idle();
        assertEquals(3, service().getState());
        prefs().edit().putBoolean("connect_on_start", true).commit();
        launch();
        idle();
        assertEquals(3, service().getState());
        BrilaliaVpnService service = startService();
        // A start marked as coming from the activity does not connect by itself.
        service.onStartCommand(new Intent().putExtra("started_from_activity", true), 0, 1);
        assertEquals(0, service.getState());
        // Starting with VpnService.SERVICE_INTERFACE, the action the system uses when it starts a
        // VPN service itself, must connect.
        service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
        idle();
        assertEquals(3, service.getState());
    }

    @Test
    public void codeRequestShowsDialogByModeAndSendsCode() throws Exception {
        selectConfig(CONFIG);
        grantConsent();
        launch(new Intent("com.brilalia.action.connect"));
        idle();
        // The asserts show that this mode gives a numeric field with the retry message, while mode
        // 2 gives a password field with the message hidden.
        NativeTunnel.requestToken(0x0203);
        idle();
        TotpDialog dialog = (TotpDialog) ShadowDialog.getLatestDialog();
        assertEquals(InputType.TYPE_CLASS_NUMBER, dialog.codeField.getInputType());
        assertEquals("Incorrect code. Please try again.", dialog.errorText.getText().toString());
        dialog.codeField.setText("123456");
        // Submitting passes the typed code on to NativeTunnel.submitToken.
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("123456", NativeTunnel.lastToken);
        NativeTunnel.requestToken(2);
        idle();
        dialog = (TotpDialog) ShadowDialog.getLatestDialog();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, dialog.codeField.getInputType());
        assertEquals(View.GONE, dialog.errorText.getVisibility());
    }

    @Test
    public void killSwitchBlocksAfterFailureUntilReleased() throws Exception {
        // With PEER_KEY replaced by "short", no peer keeps a key that decodes to 32 bytes, so
        // start fails.
        selectConfig(CONFIG.replace(PEER_KEY, "short"));
        prefs().edit().putBoolean("kill_switch", true).commit();
        grantConsent();
        MainActivity activity = launch();
        activity.findViewById(R.id.connection_slider).performClick();
        // The failure reason is toasted with an "Error: " prefix, and the kill switch stays
        // active.
        assertEquals("Error: No peer with a valid public key and a reachable endpoint", ShadowToast.getTextOfLatestToast());
        assertTrue(service().isKillSwitchActive());
        // The button lifts the block and hides its container.
        activity.findViewById(R.id.killswitch_button).performClick();
        assertFalse(service().isKillSwitchActive());
        assertEquals(View.GONE, activity.findViewById(R.id.killswitch_container).getVisibility());
    }

    @Test
    public void excludedAppsAreKeptAndLeftOutOfTunnel() throws Exception {
        // The package requests INTERNET and has it granted, so it can appear in the excluded-apps
        // list.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        selectConfig(CONFIG);
        BrilaliaVpnService service = startService();
        ActivityController<ExcludedAppsActivity> controller = Robolectric.buildActivity(ExcludedAppsActivity.class).setup();
        // The adapter is set in the background, so the list is empty until this holds.
        waitFor(() -> controller.get().adapter != null);
        RecyclerView list = controller.get().findViewById(android.R.id.list);
        // Without measure and layout the RecyclerView creates no child rows, and getChildAt(0)
        // would give null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // The pause comes before startVpn, so the choice is in place when the service builds the
        // interface.
        controller.pause();
        service.startVpn();
        // Exactly the one chosen package is left out of the tunnel.
        assertEquals("[org.example.browser]", ShadowVpnBuilder.disallowed.toString());
    }

    @Test
    public void failuresGiveMessagesAndKeysFollowCurve25519() throws Exception {
        BrilaliaVpnService service = startService();
        // A selection that names no file fails with the name in the message.
        prefs().edit().putString("selected_config", "gone").commit();
        service.startVpn();
        assertEquals("Unable to read config file gone", service.getErrorMessage());
        // A config with no Interface section is refused as invalid.
        selectConfig("[Peer]\n");
        service.startVpn();
        assertEquals("Invalid config file", service.getErrorMessage());
        // A /99 prefix gets past reading the config, but the interface cannot be set up with it.
        selectConfig(CONFIG.replace("/32", "/99"));
        service.startVpn();
        assertEquals("Unable to set up the VPN interface", service.getErrorMessage());
        // A fixed private key must give its matching public key, and input that is not base64
        // gives null.
        assertEquals("hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=", BrilaliaVpnService.getPublicKey("dwdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo="));
        assertNull(BrilaliaVpnService.getPublicKey("not base64!"));
    }
}
