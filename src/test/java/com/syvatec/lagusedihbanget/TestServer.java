/*
 * Runs a JDK HttpServer on the loopback address that answers every request from three test-filled
 * maps and an optional folder. A body in bodies wins over a file at the same path, a code in codes
 * wins over the derived 404 or 200, and a type in types wins over the guess from the extension.
 * Tests give url() results to the code under test and close() the server afterwards.
 */
package com.syvatec.lagusedihbanget;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local HTTP server for tests: serves a folder (stubs/content by default) and any bodies a test puts. */
public class TestServer implements AutoCloseable {
    public static final int CONTENT_PORT = 8765;

    /**
     * Keys are request paths as returned by the URI's getPath, e.g. "/off/7.html"; the handler
     * reads these maps on the server's thread while tests write them.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, String> types = new ConcurrentHashMap<>();
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Serves stubs/content on the port the app's arrays name. */
    public static TestServer content() throws IOException {
        return new TestServer(CONTENT_PORT, new File("stubs/content"));
    }

    /** port 0 = a free port. */
    public TestServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            // With a null folder only the maps are consulted, so a path missing from bodies gets
            // 404 and no content.
            File file = folder == null ? null : new File(folder, path);
            if (body == null && file != null && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            // A code in codes is used even with no body; e.g. 500 for "/down/7.html" sends a bare
            // 500.
            int code = codes.getOrDefault(path, body == null ? 404 : 200);
            if (body == null) {
                body = new byte[0];
            }
            String type = types.get(path);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type
                    : path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 tells HttpServer that no body follows, so an empty body is sent as no
            // content at all.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        // Reads the bound port, so a server made with port 0 still gives its real address.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
