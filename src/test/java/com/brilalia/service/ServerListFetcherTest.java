package com.brilalia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.brilalia.stubs.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerListFetcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer api;
    ShadowLooper looper;

    @After
    public void stopApi() {
        if (api != null)
            api.stop(0);
    }

    /** Points api_url at the stand-in's path, or at a closed port when path is null. */
    void api(File data, String path) throws Exception {
        String url = "http://127.0.0.1:9/api/";
        if (path != null) {
            api = ApiServer.start(0, data);
            url = "http://127.0.0.1:" + api.getAddress().getPort() + path;
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_url", url).commit();
    }

    ServerListFetcher fetcher() {
        looper = shadowOf(Looper.getMainLooper());
        return Robolectric.setupService(BrilaliaVpnService.class).getServerListFetcher();
    }

    /** Idles the main looper, without moving its clock, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            looper.idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void failedFetchRetriesAfterGrowingDelays() throws Exception {
        api(null, null);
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
        api(null, null);
        ServerListFetcher f = fetcher();
        waitFor(() -> f.retryState == 3);
        f.fetchServerList();
        api(new File("stubs/servers.txt"), "/api/");
        f.fetchServerList();
        waitFor(f::isLoaded);
        assertTrue(f.isLoaded());
    }

    @Test
    public void findServerAndJsonErrorKeepsList() throws Exception {
        File data = tmp.newFile();
        String text = new String(Files.readAllBytes(Paths.get("stubs/servers.txt")), "UTF-8");
        Files.write(data.toPath(), text.replace("pref = nl1", "pref = none").getBytes("UTF-8"));
        api(data, "/api/");
        ServerListFetcher f = fetcher();
        waitFor(f::isLoaded);
        assertNull(f.findServer("xx"));
        Files.write(data.toPath(), text.replace("pref = nl1", "pref = us1").getBytes("UTF-8"));
        f.fetchServerList();
        waitFor(() -> f.findServer("xx") != null);
        assertEquals("United States", f.findServer("xx").name);
        assertEquals("Japan", f.findServer("jp1").name);
        // The public-IP answer is no JSON.
        stopApi();
        api(data, "/api/ip?");
        f.fetchServerList();
        // Handled as a parse error, not as a failed fetch.
        waitFor(() -> f.retryState == 0);
        assertEquals(0, f.retryState);
        assertEquals("United States", f.findServer("xx").name);
    }
}
