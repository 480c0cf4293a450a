package com.brilalia.stubs;

// A small working stand-in for the VPN provider's API server, which can't be had here. It answers
// the server-list request (GET /api/serverlist?v=..&k=<public key>&l=<language>) from a data file
// (stubs/servers.txt, re-read on each request) and the public-IP request (GET /api/ip).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    public static HttpServer start(int port, File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Each distinct client key gets its own tunnel address, in order of first sight.
        Map<String, Integer> keys = new HashMap<>();
        server.createContext("/api/serverlist", exchange -> {
            String k = query(exchange).get("k");
            if (k == null || k.isEmpty()) {
                send(exchange, 400, "text/plain", "missing k");
                return;
            }
            int host;
            synchronized (keys) {
                if (!keys.containsKey(k)) {
                    keys.put(k, 2 + keys.size());
                }
                host = keys.get(k);
            }
            send(exchange, 200, "application/json", serverList(dataFile, "10.8.0." + host + "/32"));
        });
        server.createContext("/api/ip", exchange -> send(exchange, 200, "text/plain",
                exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    private static String serverList(File dataFile, String address) throws IOException {
        Map<String, String> top = new HashMap<>();
        List<String> errors = new ArrayList<>();
        Map<String, Map<String, String>> servers = new LinkedHashMap<>();
        Map<String, String> section = null;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[server ") && line.endsWith("]")) {
                section = new HashMap<>();
                servers.put(line.substring(8, line.length() - 1).trim(), section);
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (section != null) {
                section.put(key, value);
            } else if (key.equals("error")) {
                errors.add(value);
            } else {
                top.put(key, value);
            }
        }
        StringBuilder json = new StringBuilder("{\"pref\":").append(str(top.get("pref")))
                .append(",\"pingsrv\":").append(str(top.get("pingsrv")))
                .append(",\"ping_t1\":").append(Integer.parseInt(top.get("ping_t1")))
                .append(",\"ping_t2\":").append(Integer.parseInt(top.get("ping_t2")));
        if (!errors.isEmpty()) {
            json.append(",\"error\":").append(str(String.join("\n", errors)));
        }
        json.append(",\"servers\":[");
        String sep = "";
        for (Map.Entry<String, Map<String, String>> e : servers.entrySet()) {
            Map<String, String> s = e.getValue();
            String config = "[Interface]\nPrivateKey = ${PRIVATE_KEY}\nAddress = " + address
                    + "\nDNS = " + top.get("dns") + "\n\n[Peer]\nPublicKey = " + s.get("publickey")
                    + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = " + s.get("endpoint") + "\n";
            json.append(sep).append("{\"id\":").append(str(e.getKey()))
                    .append(",\"flag\":").append(str(s.get("flag")))
                    .append(",\"name\":").append(str(s.get("name")))
                    .append(",\"config\":").append(str(config))
                    .append(",\"ping\":").append(str(s.get("ping"))).append('}');
            sep = ",";
        }
        return json.append("]}").toString();
    }

    private static String str(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String p : q.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
