package com.brilalia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.brilalia.app.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class ServerListFetcherTest extends AppTestBase {
    ShadowLooper looper;

    ServerListFetcher fetcher() {
        looper = shadowOf(Looper.getMainLooper());
        return Robolectric.setupService(BrilaliaVpnService.class).getServerListFetcher();
    }

    @Test
    public void failedFetchRetriesAfterGrowingDelays() throws Exception {
        ServerListFetcher f = fetcher();
        for (int s = 10; s <= 310; s += 10) {
            waitFor(() -> f.retryState == 3);
            long delay = Math.min(s, 300) * 1000L;
            assertEquals(delay, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            looper.idleFor(Duration.ofMillis(delay));
        }
    }

    @Test
    public void fetchAskedDuringFailingFetchRunsAtOnce() throws Exception {
        ServerListFetcher f = fetcher();
        waitFor(() -> f.retryState == 3);
        f.fetchServerList();
        startApi(new File("stubs/servers.txt"));
        f.fetchServerList();
        waitFor(f::isLoaded);
    }

    @Test
    public void findServerAndJsonErrorKeepsList() throws Exception {
        File data = File.createTempFile("servers", ".txt");
        String text = new String(Files.readAllBytes(Paths.get("stubs/servers.txt")), "UTF-8");
        Files.write(data.toPath(), text.replace("pref = nl1", "pref = none").getBytes("UTF-8"));
        startApi(data);
        ServerListFetcher f = fetcher();
        waitFor(f::isLoaded);
        assertNull(f.findServer("xx"));
        Files.write(data.toPath(), text.replace("pref = nl1", "pref = us1").getBytes("UTF-8"));
        f.fetchServerList();
        waitFor(() -> f.findServer("xx") != null);
        assertEquals("United States", f.findServer("xx").name);
        assertEquals("Japan", f.findServer("jp1").name);
        // The public-IP answer is no JSON.
        prefs().edit().putString("api_url", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/ip?").commit();
        f.fetchServerList();
        // Handled as a parse error, not as a failed fetch.
        waitFor(() -> f.retryState == 0);
        assertEquals("United States", f.findServer("xx").name);
    }
}
