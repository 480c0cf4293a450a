package com.brilalia.app;

import android.widget.TextView;


import org.junit.Test;

import java.io.File;

/** The app's start (not a test): MainActivity launched with the API stand-in on 127.0.0.1; prints the main screen. */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        startApi(new File("stubs/servers.txt"));
        MainActivity activity = launch();
        waitFor(() -> service().getServerListFetcher().isLoaded());
        int[] rows = {R.id.txt_vpn_status, R.id.txt_tap_to_connect, R.id.txt_location_header, R.id.txt_location, R.id.txt_configfile};
        for (int row : rows)
            System.out.println(activity.getResources().getResourceEntryName(row) + ": " + ((TextView) activity.findViewById(row)).getText());
        System.out.println("servers: " + service().getServerListFetcher().getServerList().servers.size());
    }
}
