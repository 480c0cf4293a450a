/*
 * Downloads the VPN server list over HTTP, parses the JSON into a ServerListResponse, caches the
 * text to servers.json and notifies the owning service. retryState ties the async download to its
 * callers: 0 idle, 1 request in flight, 2 in flight with another fetch requested, 3 retry
 * scheduled on the handler. Failed downloads back off from 10 s, growing 10 s per attempt up to 5
 * minutes. A successful parse swaps the whole serverList reference at once, so readers see either
 * the old or the new list.
 */
package com.brilalia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.brilalia.widget.StringSplitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFetcher {
    /**
     * Starts as an empty, unloaded response so getServerList and findServer work before the first
     * download.
     */
    private ServerListResponse serverList = new ServerListResponse();
    Context context;
    int retryState;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper and
     * retries run there.
     */
    private Handler handler = new Handler();
    /**
     * Delay used by the next scheduleRetry; fetchServerList resets it and retryFetch raises it.
     */
    private int retryDelayMs = 10000;
    private String publicKey;
    private String privateKey;
    private BrilaliaVpnService service;


    private class ServerListTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = connection.getInputStream();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, length);
                }
                return new String(bos.toByteArray(), StringSplitter.CHARSET);
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected void onProgress(Integer... integers) { }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            onProgress(values);
        }

        protected void handleResult(String result) {
            // The state is reset to idle before branching so the fetchServerList call below starts
            // a real request instead of being folded into this one.
            int previousState = retryState;
            retryState = 0;
            if (result == null) {
                // A fetch requested while this one ran is started at once after a failure; a
                // failure with nothing pending waits for the backoff.
                if (previousState == 2) {
                    fetchServerList();
                } else {
                    scheduleRetry();
                }
                return;
            }
            // The stored private key is substituted before parsing, so both the parsed configs and
            // the saved servers.json carry the substituted text.
            result = result.replace("${PRIVATE_KEY}", privateKey);

            ServerListResponse response = new ServerListResponse();
            try {
                JSONObject serverListObject = new JSONObject(result);
                response.preferredId = serverListObject.optString("pref");
                response.pingServer = serverListObject.optString("pingsrv");
                // Thresholds default to 100 and 250 ms when absent.
                response.pingThreshold1 = serverListObject.optInt("ping_t1", 100);
                response.pingThreshold2 = serverListObject.optInt("ping_t2", 250);
                response.error = serverListObject.optString("error", null);

                JSONArray servers = serverListObject.optJSONArray("servers");
                if (servers != null) {
                    int count = servers.length();
                    for (int i = 0; i < count; ++i) {
                        JSONObject server = servers.getJSONObject(i);
                        ServerConfig config = new ServerConfig();
                        config.id = server.optString("id");
                        config.flag = server.optString("flag");
                        config.name = server.optString("name");
                        config.config = server.optString("config");
                        config.ping = server.optString("ping", null);
                        response.servers.add(config);
                    }
                }
                // Only a fully parsed response replaces serverList; a JSON error keeps the
                // previous list and schedules no retry.
                response.loaded = true;
                serverList = response;
                BrilaliaVpnService.setPingServer(response.pingServer);
                File serverListFile = new File(context.getFilesDir(), "servers.json");
                try {
                    // A failure to cache is only logged and does not block the service
                    // notification.
                    StringSplitter.writeFile(serverListFile, result);
                } catch (IOException e) {
                    Log.e("brilalia", "Error saving file", e);
                }
                service.onServerListUpdated();
            } catch (JSONException e) {
                Log.e("brilalia", "Json parse error", e);
            }
        }
    }

    public ServerListFetcher(BrilaliaVpnService service) {
        // The service doubles as the Context for files, resources and preferences.
        this.context = this.service = service;
        SharedPreferences prefs = service.getPreferences();
        String privateKey = prefs.getString("private_key", "");
        String publicKey = BrilaliaVpnService.getPublicKey(privateKey);
        // When no public key can be derived from the stored value, a fresh private key is
        // generated and persisted so later runs reuse the same pair.
        if (publicKey == null) {
            privateKey = BrilaliaVpnService.generatePrivateKey();
            publicKey = BrilaliaVpnService.getPublicKey(privateKey);
            prefs.edit().putString("private_key", privateKey).apply();
        }
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public static class ServerListResponse {
        public int pingThreshold1;
        public int pingThreshold2;
        public boolean loaded;
        public String pingServer;
        public String error;
        public String preferredId = "";
        public ArrayList<ServerConfig> servers = new ArrayList<>();
    }

    public static class ServerConfig {
        public String id;
        public String config;
        public String name;
        public String flag;
        public String ping;
    }

    public ServerListResponse getServerList() {
        return serverList;
    }

    /**
     * Returns the entry whose id equals id; failing that, the entry matching preferredId, or null.
     * With ids a and b and pref b, looking up x returns b.
     */
    public ServerConfig findServer(String id) {
        ServerListResponse sl = serverList;
        String preferredId = sl.preferredId;
        ServerConfig preferredConfig = null;
        for (ServerConfig sc : sl.servers) {
            if (sc.id.equals(id)) {
                return sc;
            }
            if (sc.id.equals(preferredId)) {
                preferredConfig = sc;
            }
        }
        return preferredConfig;
    }

    public void fetchServerList() {
        // While a request runs, further calls only flag a pending refetch (state 2) and start
        // nothing.
        if (retryState >= 1 && retryState <= 2) {
            retryState = 2;
            return;
        }
        // A direct fetch restarts backoff at 10 s and leaves state 3, so an already posted retry
        // does nothing unless the state is 3 again when it fires.
        retryDelayMs = 10000;
        retryState = 1;
        // The query carries the URL-encoded public key and the device language code.
        new ServerListTask().execute(service.getApiUrl() + "serverlist?v=android-1.0&k=" + Uri.encode(publicKey) + "&l=" + context.getResources().getConfiguration().locale.getLanguage());
    }

    private void scheduleRetry() {
        retryState = 3;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryFetch();
            }
        }, retryDelayMs);
    }

    void retryFetch() {
        // Skips the retry if another fetch changed the state after it was scheduled.
        if (retryState == 3) {
            // The next delay is computed before fetchServerList resets retryDelayMs, then
            // restored: 10 s, 20 s, 30 s and so on, capped at 300000 ms.
            int newDelay = Math.min(retryDelayMs + 10000, 300000);
            fetchServerList();
            retryDelayMs = newDelay;
        }
    }

    public boolean isLoaded() {
        return serverList.loaded;
    }
}
