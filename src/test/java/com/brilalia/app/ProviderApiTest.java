package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProviderApiTest extends AppTestBase {
    /** A copy of stubs/servers.txt with each (regex, replacement) pair applied. */
    File data(String... edits) throws Exception {
        String s = new String(Files.readAllBytes(Paths.get("stubs/servers.txt")), "UTF-8");
        for (int i = 0; i < edits.length; i += 2)
            s = s.replaceAll(edits[i], edits[i + 1]);
        File f = File.createTempFile("servers", ".txt");
        Files.write(f.toPath(), s.getBytes("UTF-8"));
        return f;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The main screen (api_url is a closed port until startApi), then a list with an error. */
    MainActivity withError(String flags) throws Exception {
        MainActivity main = launch();
        startApi(data("pref = nl1", "pref = nl1\nerror = T:Title\nerror = M:One\nerror = M:Two\n"
                + "error = B:Open\nerror = U:https://x.example/\nerror = F:" + flags));
        service().getServerListFetcher().fetchServerList();
        waitFor(() -> service().getServerListFetcher().isLoaded());
        grantConsent();
        return main;
    }

    @Test
    public void locationListShowsServersPingBandsAndPick() throws Exception {
        // Each server pings its own loopback host 127.0.0.N.
        startApi(data("ping_t1 = 100", "ping_t1 = 60", "ping_t2 = 250", "ping_t2 = 200"));
        MainActivity main = launch();
        waitFor(() -> service().getServerListFetcher().isLoaded());
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        RecyclerView rv = list.recyclerView;
        waitFor(() -> !text(rv.getChildAt(4).findViewById(R.id.txt_ping)).isEmpty());
        String[] names = {"Automatic", "Netherlands", "Germany", "United States", "Japan"};
        int[] flags = {R.drawable.flag_default, R.drawable.flag_nl, R.drawable.flag_de, R.drawable.flag_us, R.drawable.flag_jp};
        for (int i = 0; i < 5; i++) {
            View row = rv.getChildAt(i);
            assertEquals(names[i], text(row.findViewById(R.id.server_name)));
            assertEquals(flags[i], shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
            assertTrue(text(row.findViewById(R.id.txt_ping)).matches(i == 0 ? "" : "\\d+ ms"));
        }
        int[] pings = {59, 60, 200};
        int[] colors = {R.color.brilalia_green, R.color.brilalia_orange, R.color.brilalia_red};
        for (int i = 0; i < 3; i++)
            service().onPingReply("127.0.0." + (i + 2), pings[i]);
        waitFor(() -> text(rv.getChildAt(4).findViewById(R.id.txt_ping)).equals("200 ms"));
        for (int i = 0; i < 3; i++) {
            TextView ping = rv.getChildAt(i + 2).findViewById(R.id.txt_ping);
            assertEquals(pings[i] + " ms", ping.getText().toString());
            assertEquals(list.getResources().getColor(colors[i]), ping.getCurrentTextColor());
        }
        rv.getChildAt(2).performClick();
        assertTrue(list.isFinishing());
        assertEquals("Germany", text(main.findViewById(R.id.txt_location)));
    }

    @Test
    public void connectWaitsForListThenUsesPreferredServer() throws Exception {
        MainActivity main = launch();
        grantConsent();
        // Only the preferred server de1 has an endpoint the tunnel can use.
        startApi(data("pref = nl1", "pref = de1", "endpoint = 127.0.0.1:5182[023]", "endpoint = none"));
        main.connect();
        assertEquals(7, service().getState());
        assertEquals("GETTING SERVERS", text(main.findViewById(R.id.txt_vpn_status)));
        waitFor(() -> service().getState() == 3);
        String key = service().getPreferences().getString("private_key", null);
        assertTrue(service().getServerListFetcher().findServer("").config.contains("PrivateKey = " + key + "\n"));
    }

    @Test
    public void stickyErrorShowsOnLoadAndItsLinkClosesScreen() throws Exception {
        MainActivity main = withError("13");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("One\nTwo", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.example/", view.getDataString());
    }

    @Test
    public void errorStopsConnectUnlessFlag2() throws Exception {
        MainActivity main = withError("0");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.connect();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        assertEquals(0, service().getState());
        api.stop(0);
        withError("2").connect();
        waitFor(() -> service().getState() == 3);
    }

    @Test
    public void publicIpRowFollowsSetting() throws Exception {
        MainActivity main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.publicip_container).getVisibility());
        startApi(data());
        prefs().edit().putBoolean("show_public_ip", true).commit();
        service().reloadPreferences();
        waitFor(() -> text(main.findViewById(R.id.txt_publicip)).equals("127.0.0.1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.publicip_container).getVisibility());
    }
}
