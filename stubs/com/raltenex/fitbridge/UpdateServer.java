/*
 * Serves one folder's files over loopback HTTP on the port from BuildConfig.UPDATE_URL. A request
 * path that normalizes outside the folder gets 404, the same as a missing file.
 */
package com.raltenex.fitbridge;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the update server: serves the files of one folder (the release description and the
 * APK) over HTTP on loopback, at the port of BuildConfig.UPDATE_URL. A missing file answers 404.
 */
public final class UpdateServer {
    private UpdateServer() {}

    public static HttpServer start(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(BuildConfig.UPDATE_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]));
        System.out.println("Update server: " + BuildConfig.UPDATE_URL + " serves " + Paths.get(args[0]).toAbsolutePath());
    }
}
