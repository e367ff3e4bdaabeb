package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * STAND-IN HOST: stands in, on this machine, for the web hosts the playlists name (a podcast
 * feed, its episodes' audio files, a remote audio file and a live stream with its SHOUTcast status
 * page 7.html). A small HTTP server on localhost that serves the files of stubs/host/data by name;
 * "/" (the live stream) serves stream.mp3. In the text files (.xml, .html) "${host}" is replaced
 * by this server's own address, so the data files name no port. The port is the one the app's
 * resources give (the start command reads it from R.string.track_remote).
 */
public final class StandInHost {
    private final HttpServer server;

    private StandInHost(HttpServer server) {
        this.server = server;
    }

    /** Serves folder on localhost:port until stop(). */
    public static StandInHost start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String host = "http://localhost:" + port;
        server.createContext("/", exchange -> serve(exchange, folder, host));
        server.start();
        return new StandInHost(server);
    }

    /** Serves stubs/host/data, relative to the working directory (the project's top). */
    public static StandInHost start(int port) throws IOException {
        return start(port, Paths.get("stubs", "host", "data"));
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, Path folder, String host) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.isEmpty()) {
                name = "stream.mp3";
            }
            Path file = folder.resolve(name).normalize();
            if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String type = "audio/mpeg";
            if (name.endsWith(".xml")) {
                type = "application/rss+xml; charset=utf-8";
            } else if (name.endsWith(".html")) {
                type = "text/html; charset=utf-8";
            }
            if (!type.startsWith("audio")) {
                body = new String(body, StandardCharsets.UTF_8).replace("${host}", host).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // Every GET gets the whole file with status 200, because a Range header is never read,
            // so partial content is never served.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Runs the host on its own: java host.StandInHost PORT. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
