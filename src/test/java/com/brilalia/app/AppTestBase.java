package com.brilalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brilalia.config.ConfigFiles;
import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.stubs.ApiServer;
import com.brilalia.stubs.NativeTunnel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the system's part for the app under Robolectric: service start and bind, VPN interface, API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowVpnBuilder.class)
public abstract class AppTestBase {
    static final String PEER_KEY = "lPR5crlkzsapFCLMD98O9nI6Y6fv7hWlwOAkEayd7E4=";
    static final String CONFIG = "[Interface]\nPrivateKey = " + BrilaliaVpnService.getPrivateKey()
            + "\nAddress = 10.0.0.2/32\nDNS = 10.0.0.1\n\n[Peer]\nPublicKey = " + PEER_KEY
            + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";
    protected Application app;
    protected HttpServer api;

    /** The system makes the interface that Robolectric's VpnService.Builder can't. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static final List<String> disallowed = new ArrayList<>();
        @RealObject VpnService.Builder builder;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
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
        MainActivity.firstBindDone = false;
        MainActivity.autoConnectDone = false;
        ShadowVpnBuilder.disallowed.clear();
        NativeTunnel.stop();
        NativeTunnel.lastToken = null;
        // No test reaches out: the API address is a closed port here until startApi.
        prefs().edit().putString("api_url", "http://127.0.0.1:9/api/").commit();
    }

    @After
    public void stopApi() {
        if (api != null)
            api.stop(0);
    }

    /** Starts the API stand-in on this machine and points api_url at it. */
    protected void startApi(File data) throws IOException {
        api = ApiServer.start(0, data);
        prefs().edit().putString("api_url", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/").commit();
    }

    /** Creates the service as the system does for MainActivity's start and bind. */
    BrilaliaVpnService startService() {
        BrilaliaVpnService service = Robolectric.setupService(BrilaliaVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrilaliaVpnService.class),
                service.onBind(new Intent(app, BrilaliaVpnService.class)));
        return service;
    }

    MainActivity launch(Intent intent) {
        startService();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Selects a config file "home" holding the given text. */
    void selectConfig(String text) throws IOException {
        ConfigFiles.write(app, "home", text);
        prefs().edit().putString("selected_config", "home").commit();
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(ConfigFiles.getFile(app, name).toPath()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static BrilaliaVpnService service() {
        return BrilaliaVpnService.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    /** Runs the main looper until the condition holds (it must) as background work finishes. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
