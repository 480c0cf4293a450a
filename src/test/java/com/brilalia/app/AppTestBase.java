/*
 * Base for Robolectric tests of the app. Each test gets the application with its API address
 * pointed at a closed local port, and startApi can run a local ApiServer and point the preferences
 * at it instead. startService registers the service's binder so activities bind to it, and launch
 * builds MainActivity on top of that. The shadow builder returns a real descriptor and records
 * excluded apps. waitFor runs the main looper while background threads finish their work.
 */
package com.brilalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.VpnService;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brilalia.config.ConfigFiles;
import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.stubs.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Plays the system's part: service bind, VPN interface, API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowVpnBuilder.class)
public abstract class AppTestBase {
    static final String PEER_KEY = "lPR5crlkzsapFCLMD98O9nI6Y6fv7hWlwOAkEayd7E4=";
    /**
     * The private key is generated when the class loads, so it differs between runs.
     */
    static final String CONFIG = "[Interface]\nPrivateKey = " + BrilaliaVpnService.generatePrivateKey()
            + "\nAddress = 10.0.0.2/32\nDNS = 10.0.0.1\n\n[Peer]\nPublicKey = " + PEER_KEY
            + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";
    protected Application app;
    protected HttpServer api;

    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * Static, so it collects excluded packages from every builder for as long as the class is
         * loaded.
         */
        static final List<String> disallowed = new ArrayList<>();
        @RealObject VpnService.Builder builder;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A descriptor on /dev/null gives the service a valid fd without a real tun device.
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowed.add(packageName);
            return builder;
        }
    }

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Static flags on MainActivity survive between tests, so they are reset here and in
        // launch.
        MainActivity.firstBindDone = false;
        // No test reaches out: the API address is a closed port until startApi.
        prefs().edit().putString("api_url", "http://127.0.0.1:9/api/").commit();
    }

    @After
    public void stopApi() {
        if (api != null)
            api.stop(0);
    }

    protected static File data(String... edits) throws IOException {
        String s = Files.readString(Paths.get("stubs/servers.json"));
        // Edits are find-and-replace pairs applied in order, e.g. ("a","b","c","d") turns a into
        // b, then c into d; the count must be even.
        for (int i = 0; i < edits.length; i += 2)
            s = s.replace(edits[i], edits[i + 1]);
        return Files.writeString(Files.createTempFile("servers", ".json"), s).toFile();
    }

    protected void startApi(File data) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build the API URL.
        api = ApiServer.start(0, data);
        prefs().edit().putString("api_url", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/").commit();
    }

    BrilaliaVpnService startService() {
        BrilaliaVpnService service = Robolectric.setupService(BrilaliaVpnService.class);
        // This registration gives Robolectric a binder to deliver when MainActivity binds to the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrilaliaVpnService.class),
                service.onBind(new Intent(app, BrilaliaVpnService.class)));
        return service;
    }

    MainActivity launch(Intent intent) {
        MainActivity.autoConnectDone = false;
        startService();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void selectConfig(String text) throws IOException {
        ConfigFiles.write(app, "home", text);
        prefs().edit().putString("selected_config", "home").commit();
    }

    String read(String name) throws IOException {
        return Files.readString(ConfigFiles.getFile(app, name).toPath());
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static BrilaliaVpnService service() {
        return BrilaliaVpnService.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantConsent() {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent dialog appears.
        ShadowVpnService.setPrepareResult(null);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. Each round runs posted main-thread work
        // so that results from background threads get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // The test fails if the condition is still false after a final idle.
        idle();
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
