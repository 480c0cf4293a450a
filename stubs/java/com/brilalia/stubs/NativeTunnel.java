/*
 * All state is static: start keeps the callbacks that stop and requestToken use later and zeroes
 * the traffic totals, so requestToken needs a start first. A queued empty host is pinged at the
 * address given to setPingServer.
 */
package com.brilalia.stubs;

// A plain stand-in for the native tunnel library, which can't be had here: it calls back through
// NativeCallbacks as the library would. Tests play the server's part with requestToken and countTraffic.

import android.util.Base64;

import com.brilalia.app.NativeCallbacks;
import com.brilalia.config.ConfigParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class NativeTunnel {
    private static NativeCallbacks callbacks;
    private static int tunFd = -1;
    private static long rx, tx;
    private static String pingServer;
    private static final ArrayList<String> pingQueue = new ArrayList<>();
    /** The last code handed in by submitToken. */
    public static String lastToken;

    /** Returns null once the tunnel runs, or why it could not start. */
    public static String start(String config, NativeCallbacks cb) {
        boolean usable = false;
        for (ConfigParser.ConfigSection peer : ConfigParser.parseText(config).getPeers()) {
            String host = peer.get("Endpoint", "");
            try {
                usable |= Base64.decode(peer.get("PublicKey", ""), Base64.DEFAULT).length == 32
                        && InetAddress.getByName(host.substring(0, host.lastIndexOf(':'))) != null;
            } catch (IllegalArgumentException | IndexOutOfBoundsException | IOException e) {
                // this peer can't be used
            }
        }
        if (!usable)
            return "No peer with a valid public key and a reachable endpoint";
        callbacks = cb;
        rx = tx = 0;
        tunFd = cb.configureTun(config);
        if (tunFd < 0)
            return "Unable to set up the VPN interface";
        cb.onConnected();
        return null;
    }

    public static void stop() {
        if (callbacks != null && tunFd >= 0)
            callbacks.releaseFd(tunFd);
        tunFd = -1;
    }

    public static void submitToken(String code) {
        lastToken = code;
    }

    public static void setPingServer(String host) {
        pingServer = host;
    }

    /** Queues a host; null measures the round trip to every queued host and reports each reply. */
    public static void ping(String host, NativeCallbacks cb) {
        if (host != null) {
            pingQueue.add(host);
            return;
        }
        ArrayList<String> hosts = new ArrayList<>(pingQueue);
        pingQueue.clear();
        new Thread(() -> {
            for (String h : hosts) {
                try {
                    long start = System.nanoTime();
                    if (InetAddress.getByName(h.isEmpty() ? pingServer : h).isReachable(2000) && cb != null)
                        cb.onPingReply(h, (int) ((System.nanoTime() - start) / 1000000));
                } catch (IOException e) {
                    // no reply from this host
                }
            }
        }).start();
    }

    /** Traffic totals: { received, sent } bytes. */
    public static long[] getTraffic() {
        return new long[]{rx, tx};
    }

    public static void requestToken(int mode) {
        callbacks.onRequestToken(mode);
    }

    public static void countTraffic(long received, long sent) {
        rx += received;
        tx += sent;
    }
}
