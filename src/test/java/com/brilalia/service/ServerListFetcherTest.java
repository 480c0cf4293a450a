/*
 * Checks ServerListFetcher's retry schedule while no API answers, and that an answer which is not
 * JSON keeps the list already loaded.
 */
package com.brilalia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;

import com.brilalia.app.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class ServerListFetcherTest extends AppTestBase {
    @Test
    public void failedFetchRetriesAfterGrowingDelaysAndJsonErrorKeepsList() throws Exception {
        ServerListFetcher f = Robolectric.setupService(BrilaliaVpnService.class).getServerListFetcher();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each round waits for retryState 3, then reads the delay before the next scheduled task;
        // s runs 10 to 310, so the last two rounds check the cap of 300 s (min(310, 300) = 300,
        // giving 300000 ms).
        for (int s = 10; s <= 310; s += 10) {
            waitFor(() -> f.retryState == 3);
            long delay = Math.min(s, 300) * 1000L;
            assertEquals(delay, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            looper.idleFor(Duration.ofMillis(delay));
        }
        // A fetch asked for while one fails runs at once.
        f.fetchServerList();
        // Once the API is up, a new fetch must load the list.
        startApi(data());
        f.fetchServerList();
        waitFor(f::isLoaded);
        // The IP answer is no JSON: a parse error, not a failed fetch.
        prefs().edit().putString("api_url", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/ip?").commit();
        f.fetchServerList();
        // The parse error settles back to retryState 0, and the earlier list still answers
        // lookups.
        waitFor(() -> f.retryState == 0);
        assertEquals("Germany", f.findServer("de1").name);
    }
}
