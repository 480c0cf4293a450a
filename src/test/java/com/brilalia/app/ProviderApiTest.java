/*
 * Checks what the app makes of the server list from the local API. The tests cover location rows
 * with names, flags, pings and colour bands, picking a location, and connecting once the list
 * arrives. They also cover an error that is shown as a dialog and the public IP row. startApi
 * decides what the API serves, and the service's ServerListFetcher loads it in the background, so
 * each test waits for the load or for a state before asserting.
 */
package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProviderApiTest extends AppTestBase {
    @Test
    public void locationListShowsServersFlagsPingBandsAndPick() throws Exception {
        startApi(data("100,", "62,", "250,", "67,"));
        MainActivity main = launch();
        waitFor(() -> service().getServerListFetcher().isLoaded());
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        RecyclerView rv = list.recyclerView;
        // The three arrays pair by row index; row 0 (Automatic) is never checked for a ping, so
        // its colour entry of 0 goes unused.
        int[] colors = {0, R.color.brilalia_green, R.color.brilalia_orange, R.color.brilalia_red};
        String[] names = {"Automatic", "Netherlands", "Germany", "United States"};
        int[] flags = {R.drawable.flag_default, R.drawable.flag_nl, R.drawable.flag_de, R.drawable.flag_us};
        // The real pings of 127.0.0.N come first.
        waitFor(() -> !text(rv.getChildAt(3), R.id.txt_ping).isEmpty());
        for (int i = 1; i < 4; i++)
            service().onPingReply("127.0.0." + i, 58 + i * i);
        idle();
        for (int i = 0; i < 4; i++) {
            View row = rv.getChildAt(i);
            assertEquals(names[i], text(row, R.id.server_name));
            assertEquals(flags[i], shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
            if (i > 0) {
                // Addition runs left to right, so 58 + i * i is summed as an int before " ms" is
                // appended, giving for example "62 ms".
                assertEquals(58 + i * i + " ms", text(row, R.id.txt_ping));
                assertEquals(list.getColor(colors[i]), ((TextView) row.findViewById(R.id.txt_ping)).getCurrentTextColor());
            }
        }
        // Child 2 is Germany; picking it closes the list and updates the main screen.
        rv.getChildAt(2).performClick();
        assertTrue(list.isFinishing());
        assertEquals("Germany", text(main, R.id.txt_location));
    }

    @Test
    public void connectWaitsForListThenUsesPreferredServer() throws Exception {
        MainActivity main = launch();
        // Consent is granted first so that connect goes straight on without the system dialog.
        grantConsent();
        // nl1 is unusable.
        startApi(data("\"pref\": \"nl1", "\"pref\": \"de1", ":51820", ""));
        main.connect();
        assertEquals("GETTING SERVERS", text(main, R.id.txt_vpn_status));
        // The connect must finish by itself once the list arrives.
        waitFor(() -> service().getState() == 3);
        String key = service().getPreferences().getString("private_key", null);
        // The private key stored in preferences must be written into the fetched server config as
        // its PrivateKey line.
        assertTrue(service().getServerListFetcher().findServer("").config.contains("PrivateKey = " + key + "\n"));
    }

    @Test
    public void stickyErrorShowsOnLoadAndItsLinkClosesScreen() throws Exception {
        MainActivity main = launch();
        // The error text is a set of tagged lines; the asserts show that T gives the title, the M
        // lines join with a newline into the message, and U gives the link that is opened.
        startApi(data("{\"pref", "{\"error\": \"T:Title\\nM:One\\nM:Two\\nB:Open\\nU:https://x.example/\\nF:13\", \"pref"));
        service().getServerListFetcher().fetchServerList();
        waitFor(() -> service().getServerListFetcher().isLoaded());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("One\nTwo", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed without using its button.
        assertFalse(shadowOf(dialog).isCancelable());
        // The button opens the U link and closes the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertEquals("https://x.example/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void publicIpRowShownWhenSet() throws Exception {
        startApi(data());
        prefs().edit().putBoolean("show_public_ip", true).commit();
        MainActivity main = launch();
        // The row shows the caller's address as the API's /api/ip sees it, which is loopback here.
        waitFor(() -> text(main, R.id.txt_publicip).equals("127.0.0.1"));
    }
}
