// Stand-in, written for this project, for the post sites (Tumblr, Instagram, Vine), which can't
// be reached here: a small HTTP server serving FOLDER/<request path>, also as an HTTP proxy.
// Run: java stubs/posthost/PostHost.java PORT FOLDER    (or PostHost.start(port, folder) in tests)
package posthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class PostHost {
    private final HttpServer server;
    private final Path root;

    private PostHost(int port, File folder) throws IOException {
        root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts serving folder on port (0 = any free port); returns once listening. */
    public static PostHost start(int port, File folder) throws IOException {
        return new PostHost(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // getRequestURI() is the request line's URI as sent, so for a proxy-style request
    // (GET http://host/path) getPath() still gives just /path.
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(file)) file = file.resolve("index.html");
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type(file.getFileName().toString()));
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        PostHost host = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("PostHost serving " + host.root + " on http://127.0.0.1:" + host.port() + "/");
    }
}
