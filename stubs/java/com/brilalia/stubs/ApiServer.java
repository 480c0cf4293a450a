package com.brilalia.stubs;

// A small working stand-in for the provider's API server, which can't be had here: it answers
// GET /api/serverlist?k=<key> from a data file, with an address of its own for each key, and /api/ip.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ApiServer {
    public static HttpServer start(int port, File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        List<String> keys = new ArrayList<>();
        server.createContext("/api/serverlist", exchange -> {
            String key = exchange.getRequestURI().getQuery().replaceAll("(^|.*&)k=([^&]*).*", "$2");
            if (!keys.contains(key))
                keys.add(key);
            send(exchange, Files.readString(dataFile.toPath()).replace("${ADDRESS}", "10.8.0." + (2 + keys.indexOf(key)) + "/32"));
        });
        server.createContext("/api/ip", exchange -> send(exchange, exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
