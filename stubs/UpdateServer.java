/*
 * Stand-in for the update server that AppUpdateManager talks to, which can't be had here.
 * GET /radio-app/version answers the JSON of VERSION_FILE as it is on disk (a missing file answers an
 * HTTP error); POST /radio-app/update-status prints each status report on one line and keeps it.
 * Run: java stubs/UpdateServer.java PORT VERSION_FILE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UpdateServer(int port, Path versionFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/radio-app/version", exchange -> {
            try {
                answer(exchange, 200, Files.readAllBytes(versionFile));
            } catch (IOException missing) {
                answer(exchange, 503, ("No version document: " + missing).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/radio-app/update-status", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(report.replace('\n', ' '));
            reports.add(report);
            answer(exchange, 204, null);
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update server stand-in on http://127.0.0.1:" + server.port() + "/radio-app");
    }
}
