/*
 * Stand-in for the maker's feed, upload and push servers, which can't be had here: a small
 * HTTP server on this machine's loopback address. It serves what a user or a test gives it,
 * and nothing else:
 *   PUT  /any/path   stores the request body there (GET then answers it; a query string is part
 *                    of the key, and a GET with a query falls back to the bare path);
 *   GET  /any/path   answers the stored body, else the file of that path under the folder given
 *                    to start(), else 404;
 *   POST /any/path   keeps the body in the list of that path (read back with received()), and
 *                    answers {"success":true,"id":N};
 *   DELETE /any/path removes the stored body.
 * Run alone: java feedserver.FeedServer PORT [FOLDER].
 * Robolectric loads this class once per sandbox: the server and what it holds are kept in the
 * system properties (JDK types only), so every sandbox of one JVM meets the same server.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeedServer {

    private static FeedServer running;

    private final int port;
    private final File folder;
    private final Map<String, byte[]> bodies;
    private final Map<String, List<byte[]>> posts;

    @SuppressWarnings("unchecked")
    private FeedServer(int port, File folder, Object[] shared) {
        this.port = port;
        this.folder = folder;
        bodies = (Map<String, byte[]>) shared[0];
        posts = (Map<String, List<byte[]>>) shared[1];
    }

    /** Starts the server once on the port (later calls return the running one). */
    public static synchronized FeedServer start(int port, File folder) throws IOException {
        if (running == null) {
            synchronized (System.getProperties()) {
                String key = "feedserver.state." + port;
                Object[] shared = (Object[]) System.getProperties().get(key);
                boolean serve = shared == null;
                if (serve) {
                    shared = new Object[] {new ConcurrentHashMap<String, byte[]>(),
                            new ConcurrentHashMap<String, List<byte[]>>()};
                }
                running = new FeedServer(port, folder, shared);
                if (serve) {
                    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    server.createContext("/", running::handle);
                    server.start();
                    System.getProperties().put(key, shared);
                }
            }
        }
        return running;
    }

    public static synchronized FeedServer start(int port) throws IOException {
        return start(port, null);
    }

    public int getPort() {
        return port;
    }

    public void put(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String path, byte[] body) {
        bodies.put(path, body);
    }

    public void remove(String path) {
        bodies.remove(path);
    }

    /** Clears everything stored and received. */
    public void clear() {
        bodies.clear();
        posts.clear();
    }

    /** The bodies POSTed to the path, oldest first. */
    public List<byte[]> received(String path) {
        List<byte[]> list = posts.get(path);
        return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String key = query == null ? path : path + "?" + query;
        byte[] in = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            bodies.put(key, in);
            answer(exchange, 200, new byte[0]);
        } else if ("POST".equals(method)) {
            List<byte[]> list = posts.computeIfAbsent(path, p -> new ArrayList<byte[]>());
            int id;
            synchronized (list) {
                list.add(in);
                id = list.size();
            }
            answer(exchange, 200, ("{\"success\":true,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8));
        } else if ("DELETE".equals(method)) {
            bodies.remove(key);
            answer(exchange, 200, new byte[0]);
        } else {
            byte[] body = bodies.get(key);
            if (body == null) {
                body = bodies.get(path);
            }
            if (body == null && folder != null) {
                File file = new File(folder, path);
                if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            if (body == null) {
                answer(exchange, 404, new byte[0]);
            } else {
                answer(exchange, 200, body);
            }
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Feed server on http://localhost:" + server.getPort());
    }
}
