/*
 * Runs the VPN tunnel as an Android VpnService. startVpn takes the selected config file or, when
 * none is selected, a server from the fetched list, checks that it parses, and hands the text to
 * NativeTunnel. The native side calls back through the NativeCallbacks methods to build the tun
 * interface and protect sockets, and to report connection, retries, pings and token requests; the
 * reports are posted to the main thread. Every state change goes through setState, which logs it,
 * updates the notifier, the stats loop and the listener, and refreshes the public IP. Preferences
 * hold the selected config, server and excluded apps, and changing the selection restarts a
 * running tunnel.
 */
package com.brilalia.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.brilalia.app.NativeCallbacks;
import com.brilalia.config.ConfigFiles;
import com.brilalia.config.ConfigParser;
import com.brilalia.stubs.NativeTunnel;
import com.brilalia.widget.StringSplitter;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Runs the tunnel for the selected config file, or else for a server of the fetched list.
public class BrilaliaVpnService extends VpnService implements NativeCallbacks {
    public interface TunnelListener {
        void onStateChanged(int state);
        void onConnectionInfoChanged();
        void onRequestToken();
        void showPublicIp(String ip);
    }

    public interface PingListener {
        void onPingReply(String host, int ping);
    }

    public class LocalBinder extends Binder {
        public BrilaliaVpnService getService() {
            return BrilaliaVpnService.this;
        }
    }

    /**
     * Indexed by the int state 0 to 7, so every state number in the class is a position here, e.g.
     * 3 is "Connected" and 5 is "Failed".
     */
    private static final String[] STATE_NAMES = {"Disconnected", "Initializing", "Connecting", "Connected",
            "Reconnecting", "Failed", "Disconnecting", "Getting servers"};
    /**
     * Set in onCreate and cleared in onDestroy, so the static accessors and other screens see null
     * whenever no service is alive.
     */
    private static BrilaliaVpnService instance;
    private final IBinder binder = new LocalBinder();
    /**
     * Native callbacks and the IP fetch thread post here, so state and listener calls run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last reported ping per host, written only on the main thread by onPingReply.
     */
    private final HashMap<String, Integer> pingCache = new HashMap<>();
    /**
     * Grows for the whole life of the service; LogActivity shows it through getLog.
     */
    private final StringBuilder log = new StringBuilder();
    private SharedPreferences preferences;
    private ServerListFetcher serverListFetcher;
    private ServiceNotifier notifier;
    private TunnelListener tunnelListener;
    private PingListener pingListener;
    private ParcelFileDescriptor tunInterface;
    private int state;
    private String errorMessage;
    private String profileName;
    private String publicIp = "";
    private int tokenRequestType;
    private boolean waitingForServers;
    private boolean killSwitch;
    private boolean killSwitchActive;
    private boolean showPublicIp;

    /**
     * Reposts itself every second while the state counts as connected, passing the two
     * NativeTunnel traffic counters to the notifier. The first run that finds another state ends
     * the loop.
     */
    private final Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            if (ServiceNotifier.isConnectedState(state)) {
                long[] traffic = NativeTunnel.getTraffic();
                notifier.updateStats(traffic[0], traffic[1]);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static BrilaliaVpnService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works for anything the following calls trigger.
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The notifier must exist before reloadPreferences runs, because that method sets its
        // stats option.
        notifier = new ServiceNotifier(this);
        serverListFetcher = new ServerListFetcher(this);
        reloadPreferences();
        serverListFetcher.fetchServerList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the activity's extra comes from the system (always-on VPN).
        if ((intent == null || !intent.getBooleanExtra("started_from_activity", false)) && state == 0)
            startVpn();
        // START_STICKY asks the system to restart the service after it is killed. Such a restart
        // delivers a null intent, which the check above treats as a system start.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService interface action and gets the platform's binder;
        // app components get the LocalBinder and call methods directly.
        if (SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return binder;
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        instance = null;
        super.onDestroy();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    String getApiUrl() {
        return preferences.getString("api_url", "https://shieldway.example/api/");
    }

    public ServerListFetcher getServerListFetcher() {
        return serverListFetcher;
    }

    public void setTunnelListener(TunnelListener listener) {
        tunnelListener = listener;
    }

    public void setPingListener(PingListener listener) {
        pingListener = listener;
    }

    public int getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getLog() {
        return log.toString();
    }

    void log(String line) {
        Log.i("brilalia", line);
        log.append(line).append('\n');
    }

    private void setState(int newState) {
        state = newState;
        // A failure also logs its message, e.g. "Failed: No server available".
        log(STATE_NAMES[newState] + (newState == 5 ? ": " + errorMessage : ""));
        notifier.setState(newState);
        if (newState == 3) {
            // Removing the callback first keeps a single stats loop when Connected is entered
            // again.
            handler.removeCallbacks(statsUpdater);
            handler.post(statsUpdater);
        }
        if (tunnelListener != null)
            tunnelListener.onStateChanged(newState);
        // The address seen from outside changes when the tunnel comes up or goes down, so the
        // shown public IP is refreshed at those two states.
        if (newState == 0 || newState == 3)
            fetchPublicIp();
    }

    public void startVpn() {
        // Stopping the native tunnel and closing any kill-switch interface first lets startVpn
        // also serve as a restart.
        NativeTunnel.stop();
        releaseKillSwitch();
        errorMessage = null;
        String config = getCurrentConfig();
        String text;
        if (config.isEmpty()) {
            // On the provider's servers, a connect waits in state 7 until the list is loaded.
            if (!serverListFetcher.isLoaded()) {
                waitingForServers = true;
                setState(7);
                serverListFetcher.fetchServerList();
                return;
            }
            ServerListFetcher.ServerConfig server = serverListFetcher.findServer(getSelectedServerId());
            // The list is loaded but no server matches the selected id, so the start fails, which
            // may raise the kill switch.
            if (server == null) {
                fail("No server available");
                return;
            }
            profileName = server.name;
            text = server.config;
        } else {
            try {
                text = readFile(config);
            } catch (IOException e) {
                fail("Unable to read config file " + config);
                return;
            }
            profileName = config;
        }
        // Both sources must parse and contain an [Interface] section before the native side sees
        // the text.
        ConfigParser parser = ConfigParser.parseText(text);
        if (parser == null || parser.findSection("[Interface]") == null) {
            fail("Invalid config file");
            return;
        }
        notifier.setProfileName(profileName);
        // Initializing and Connecting are reported back to back, so the log and the listener see
        // both.
        setState(1);
        setState(2);
        // A non-null return is an error message. On success the tunnel reports later through the
        // callbacks below.
        String error = NativeTunnel.start(text, this);
        if (error != null)
            fail(error);
    }

    private String readFile(String config) throws IOException {
        // Adds a newline after every line, so non-empty text always ends with one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ConfigFiles.getFile(this, config)), StringSplitter.CHARSET));
        StringBuilder text = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; )
            text.append(line).append('\n');
        reader.close();
        return text.toString();
    }

    private void fail(String message) {
        errorMessage = message;
        // Clearing the wait flag keeps a later server-list update from retrying a start that has
        // already failed.
        waitingForServers = false;
        // The kill switch keeps an interface up with nothing behind it.
        if (killSwitch) {
            if (tunInterface == null) {
                try {
                    // One host address plus a route for all IPv4 traffic, with nothing reading the
                    // descriptor, so that traffic goes nowhere.
                    tunInterface = new Builder().setSession("Kill switch")
                            .addAddress(InetAddress.getByName("10.255.255.254"), 32)
                            .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish();
                } catch (IOException e) {
                    log("Unable to block traffic");
                }
            }
            // True whenever an interface is held, whether it was built here or kept from the
            // tunnel.
            killSwitchActive = tunInterface != null;
        }
        setState(5);
    }

    public void stopVpn() {
        waitingForServers = false;
        // Both notifications are skipped when the state is already disconnected, so a second stop,
        // e.g. onDestroy after onRevoke, reports nothing new.
        if (state != 0)
            setState(6);
        NativeTunnel.stop();
        releaseKillSwitch();
        if (state != 0)
            setState(0);
    }

    public boolean isKillSwitchActive() {
        return killSwitchActive;
    }

    public void releaseKillSwitch() {
        killSwitchActive = false;
        // Closing the interface is what lifts the block; clearing the flag alone would change
        // nothing.
        closeTun();
    }

    private void closeTun() {
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException e) {
                Log.e("brilalia", "Error closing the interface", e);
            }
            tunInterface = null;
        }
    }

    public boolean isErrorPromptRequested() {
        // True while a start waits in state 7 for the server list.
        return waitingForServers;
    }

    void onServerListUpdated() {
        log("Server list fetched: " + serverListFetcher.getServerList().servers.size() + " servers");
        if (tunnelListener != null)
            tunnelListener.onConnectionInfoChanged();
        // Resumes the start that was parked in state 7.
        if (waitingForServers) {
            waitingForServers = false;
            startVpn();
        }
    }

    public void onActivityResumed() {
        if (!serverListFetcher.isLoaded())
            serverListFetcher.fetchServerList();
    }

    public String getCurrentConfig() {
        // Returns the selected config. An empty result makes startVpn use the server list instead.
        return getSelectedConfig();
    }

    public String getSelectedConfig() {
        return preferences.getString("selected_config", "");
    }

    public void setSelectedConfig(String name) {
        select("selected_config", name);
    }

    public void renameConfig(String oldName, String newName) {
        // Keeps the selection pointing at the file after a rename; select then restarts a running
        // tunnel under the new name.
        if (oldName.equals(getSelectedConfig()))
            setSelectedConfig(newName);
    }

    public String getSelectedServerId() {
        return preferences.getString("selected_server", "");
    }

    public void setSelectedServer(String id) {
        select("selected_server", id);
    }

    private void select(String key, String value) {
        // Storing the same value again does nothing, so no listener call or reconnect happens.
        if (value.equals(preferences.getString(key, "")))
            return;
        preferences.edit().putString(key, value).apply();
        if (tunnelListener != null)
            tunnelListener.onConnectionInfoChanged();
        // A running tunnel reconnects with the new choice.
        if (state != 0 && state != 5 && state != 6)
            startVpn();
    }

    public Set<String> getExcludedApps() {
        return preferences.getStringSet("excluded_apps", new HashSet<String>());
    }

    public void setExcludedApps(Set<String> apps) {
        preferences.edit().putStringSet("excluded_apps", apps).apply();
    }

    public void reloadPreferences() {
        killSwitch = preferences.getBoolean("kill_switch", false);
        // Turning the option off while traffic is blocked closes the blocking interface at once.
        // Turning it on only takes effect at the next failure.
        if (!killSwitch && killSwitchActive)
            releaseKillSwitch();
        boolean wasShowingIp = showPublicIp;
        showPublicIp = preferences.getBoolean("show_public_ip", false);
        // A fetch starts only when the setting switches from hidden to shown; fetchPublicIp itself
        // returns early while the IP is hidden.
        if (!wasShowingIp)
            fetchPublicIp();
        notifier.setStatsEnabled(preferences.getBoolean("show_stats", false));
        if (tunnelListener != null)
            tunnelListener.onConnectionInfoChanged();
    }

    public boolean shouldShowPublicIp() {
        return showPublicIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    private void fetchPublicIp() {
        if (!showPublicIp)
            return;
        final String url = getApiUrl() + "ip";
        // The request runs on its own thread because Android forbids network calls on the main
        // thread. Only the first line of the reply is kept.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                String ip = new BufferedReader(new InputStreamReader(connection.getInputStream(), StringSplitter.CHARSET)).readLine();
                connection.disconnect();
                // The result is handed to the main thread before publicIp and the listener are
                // touched.
                handler.post(() -> {
                    publicIp = ip;
                    if (tunnelListener != null)
                        tunnelListener.showPublicIp(ip);
                });
            } catch (IOException e) {
                // On failure publicIp keeps its previous value.
                Log.e("brilalia", "Unable to get the public IP", e);
            }
        }).start();
    }

    public int getTokenRequestType() {
        return tokenRequestType;
    }

    public void submitToken(String code) {
        NativeTunnel.submitToken(code);
    }

    public int getCachedPing(String host) {
        Integer ping = pingCache.get(host);
        // -1 means no reply has been received for that host yet.
        return ping == null ? -1 : ping;
    }

    public static void nativePing(String host) {
        // The static instance is the callback target, so replies reach onPingReply only while a
        // service exists.
        NativeTunnel.ping(host, instance);
    }

    public static void setPingServer(String host) {
        NativeTunnel.setPingServer(host);
    }

    public static String generatePrivateKey() {
        // A SCALAR_SIZE (32-byte) X25519 scalar filled from SecureRandom, returned as unwrapped
        // Base64 of 44 characters.
        byte[] key = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(new SecureRandom(), key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public static String getPublicKey(String privateKey) {
        byte[] key;
        try {
            // Malformed Base64 and a key of the wrong length both give null instead of an
            // exception.
            key = Base64.decode(privateKey, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (key.length != X25519.SCALAR_SIZE)
            return null;
        byte[] publicKey = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(key, 0, publicKey, 0);
        return Base64.encodeToString(publicKey, Base64.NO_WRAP);
    }

    @Override
    public void onConnected() {
        // Native callbacks may arrive off the main thread, so each one posts its work to the
        // handler.
        handler.post(() -> setState(3));
    }

    @Override
    public void onConnectionRetry(int count) {
        handler.post(() -> setState(4));
    }

    @Override
    public void onPingReply(final String host, final int ping) {
        handler.post(() -> {
            pingCache.put(host, ping);
            if (pingListener != null)
                pingListener.onPingReply(host, ping);
        });
    }

    @Override
    public void onRequestToken(final int method) {
        handler.post(() -> {
            // Stored before the listener is notified, so the listener can read it through
            // getTokenRequestType.
            tokenRequestType = method;
            if (tunnelListener != null)
                tunnelListener.onRequestToken();
        });
    }

    @Override
    public int configureTun(String tunnelConfig) {
        // Takes the final config text from the native side and maps the [Interface] Address, DNS
        // and MTU values, then every peer's AllowedIPs, onto the builder. A bad value is logged
        // and gives -1 instead of an fd.
        ConfigParser config = ConfigParser.parseText(tunnelConfig);
        ConfigParser.ConfigSection iface = config.findSection("[Interface]");
        Builder builder = new Builder().setSession(profileName);
        try {
            for (String address : ConfigParser.splitList(iface.get("Address", "")))
                addAddress(builder, address, false);
            for (String dns : ConfigParser.splitList(iface.get("DNS", "")))
                builder.addDnsServer(InetAddress.getByName(dns));
            String mtu = iface.get("MTU", null);
            if (mtu != null)
                builder.setMtu(Integer.parseInt(mtu));
            for (ConfigParser.ConfigSection peer : config.getPeers())
                for (String route : ConfigParser.splitList(peer.get("AllowedIPs", "")))
                    addAddress(builder, route, true);
            // Excluded packages bypass the tunnel; a package that is not installed throws
            // NameNotFoundException and the setup returns -1.
            for (String app : getExcludedApps())
                builder.addDisallowedApplication(app);
        } catch (IOException | IllegalArgumentException | PackageManager.NameNotFoundException e) {
            Log.e("brilalia", "Bad interface setting", e);
            return -1;
        }
        // The interface is kept so that releaseFd and closeTun can close it later. establish
        // returns null when the app is not prepared, which gives -1.
        tunInterface = builder.establish();
        return tunInterface == null ? -1 : tunInterface.getFd();
    }

    private static void addAddress(Builder builder, String cidr, boolean route) throws IOException {
        int slash = cidr.indexOf('/');
        InetAddress address = InetAddress.getByName(slash < 0 ? cidr : cidr.substring(0, slash));
        // Without a prefix the full address length is used: 4 bytes give 32 and 16 bytes give 128.
        int prefix = slash < 0 ? address.getAddress().length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        if (route)
            builder.addRoute(address, prefix);
        else
            builder.addAddress(address, prefix);
    }

    @Override
    public void protectFd(int fd) {
        // Keeps the sockets the native side opens from being routed into the tunnel itself.
        protect(fd);
    }

    @Override
    public boolean releaseFd(int fd) {
        // Only the descriptor this service currently holds is closed; any other fd returns false
        // and is left alone.
        if (tunInterface == null || tunInterface.getFd() != fd)
            return false;
        closeTun();
        return true;
    }
}
