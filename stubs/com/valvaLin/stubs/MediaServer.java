/*
 * Stand-in for the outside media hosts that the track arrays name (remote files, playlists and
 * feeds, live streams and their Shoutcast-style status page), which this machine can't reach.
 * It serves the files of a folder it is given over HTTP on the loopback address, at the port
 * that the system property "stub.port" names (8765 when unset, the port the track arrays use).
 * "/live" streams the file "live.mp3" of the folder in a loop to each listener, and "/7.html"
 * answers the status line from the server's own count of listeners and the song title it is given.
 */
package com.valvaLin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int PORT = Integer.getInteger("stub.port", 8765);
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;

    private final File root;
    private HttpServer server;
    private int listeners, peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile String songTitle = "";

    public MediaServer(File root) {
        this.root = root;
    }

    public String url(String path) {
        return "http://localhost:" + PORT + "/" + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public MediaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html"))
                sendStatus(exchange);
            else if (path.equals("/live"))
                stream(exchange, new File(root, "live.mp3"));
            else
                sendFile(exchange, new File(root, path.substring(1)));
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
    }

    private void stream(HttpExchange exchange, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (server != null) {
                out.write(data);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // The listener closed the stream.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static String contentType(File file) {
        String name = file.getName();
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
