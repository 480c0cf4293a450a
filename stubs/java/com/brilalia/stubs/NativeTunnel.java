package com.brilalia.stubs;

// A plain stand-in for the native tunnel library (the code that speaks the tunnel protocol), which
// can't be had here. It gives the service what it calls where the library would be, and calls back
// through NativeCallbacks as the library would. Runs and tests play the server's and the network's
// part with requestToken, reportRetry and countTraffic.

import android.util.Base64;

import com.brilalia.app.NativeCallbacks;
import com.brilalia.config.ConfigParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;

public class NativeTunnel {
    private static NativeCallbacks callbacks;
    private static DatagramChannel socket;
    private static int tunFd = -1;
    private static long rx, tx;
    private static String pingServer;
    private static final ArrayList<String> pingQueue = new ArrayList<>();
    /** The last code handed in by submitToken, as a server would receive it. */
    public static String lastToken;

    /** Returns null once the tunnel runs, or why it could not start. */
    public static synchronized String start(String config, NativeCallbacks cb) {
        ConfigParser parser = ConfigParser.parseText(config);
        InetAddress endpoint = null;
        int port = 0;
        for (ConfigParser.ConfigSection peer : parser == null ? new ArrayList<ConfigParser.ConfigSection>() : parser.getPeers()) {
            String key = peer.get("PublicKey", ""), host = peer.get("Endpoint", "");
            try {
                int colon = host.lastIndexOf(':');
                if (Base64.decode(key, Base64.DEFAULT).length == 32 && colon > 0) {
                    port = Integer.parseInt(host.substring(colon + 1));
                    endpoint = InetAddress.getByName(host.substring(0, colon).replace("[", "").replace("]", ""));
                    break;
                }
            } catch (IllegalArgumentException | IOException e) {
                // this peer can't be used; try the next one
            }
        }
        if (endpoint == null)
            return "No peer with a valid public key and a reachable endpoint";
        callbacks = cb;
        rx = tx = 0;
        tunFd = cb.configureTun(config);
        if (tunFd < 0)
            return "Unable to set up the VPN interface";
        try {
            socket = DatagramChannel.open();
            socket.connect(new InetSocketAddress(endpoint, port));
            // The JDK keeps a socket's fd number to itself (the build opens its package for this).
            java.lang.reflect.Method fdVal = socket.getClass().getMethod("getFDVal");
            fdVal.setAccessible(true);
            cb.protectFd((Integer) fdVal.invoke(socket));
        } catch (IOException | ReflectiveOperationException e) {
            stop();
            return "Unable to open the tunnel socket: " + e.getMessage();
        }
        cb.onConnected();
        return null;
    }

    public static synchronized void stop() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // already closed
        }
        socket = null;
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
    public static void ping(String host, final NativeCallbacks cb) {
        if (host != null) {
            pingQueue.add(host);
            return;
        }
        final ArrayList<String> hosts = new ArrayList<>(pingQueue);
        pingQueue.clear();
        new Thread(new Runnable() {
            public void run() {
                for (String h : hosts) {
                    try {
                        long start = System.nanoTime();
                        if (InetAddress.getByName(h.isEmpty() ? pingServer : h).isReachable(2000) && cb != null)
                            cb.onPingReply(h, (int) ((System.nanoTime() - start) / 1000000));
                    } catch (IOException e) {
                        // no reply from this host
                    }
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

    public static void reportRetry(int count) {
        callbacks.onConnectionRetry(count);
    }

    public static void countTraffic(long received, long sent) {
        rx += received;
        tx += sent;
    }
}
