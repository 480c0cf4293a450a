package com.brilalia.app;

import android.widget.TextView;

import com.brilalia.service.BrilaliaVpnService;

import org.junit.Test;

import java.io.File;

/**
 * The app's start under Robolectric, kept out of the test run: the API stand-in runs on 127.0.0.1,
 * MainActivity is launched as the launcher does, and what its main screen shows is printed.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        startApi(new File("stubs/servers.txt"));
        MainActivity activity = launch();
        waitFor(() -> BrilaliaVpnService.getInstance().getServerListFetcher().isLoaded());
        int[] rows = {R.id.txt_vpn_status, R.id.txt_tap_to_connect, R.id.txt_location_header, R.id.txt_location, R.id.txt_configfile};
        for (int row : rows)
            System.out.println(activity.getResources().getResourceEntryName(row) + ": " + ((TextView) activity.findViewById(row)).getText());
        System.out.println("servers: " + BrilaliaVpnService.getInstance().getServerListFetcher().getServerList().servers.size());
    }
}
