/*
 * Stand-in for the site https://site.example/, which is outside this project. It serves HTTPS on
 * 127.0.0.1 with the self-signed certificate in site.p12 for site.example, from its folder
 * (stubs/site): pages/ holds the pages, files/ the files sent as attachments, market/ each item's
 * ZIP ({id}.zip, and {id}.paused for a paused item), and redirects one "from to" pair a line.
 * /account/login signs in by setting a session cookie; market ZIPs answer 401 without it.
 */
package top.evvorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    private static final Pattern MARKET_ZIP = Pattern.compile("/(?:market|api/v1/skins)/([^/]+)/download/?");
    private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*session=([^;]+)");

    private final Path root;
    private final List<String> redirects;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public SiteServer(Path root, int port) throws Exception {
        this.root = root;
        redirects = Files.readAllLines(root.resolve("redirects"));
        // The JDK's own key store and TLS, not the security providers that the Android host adds.
        char[] password = "evvorix".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(root.resolve("site.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        // JSSE sets up its named groups once in a JVM, from the first provider of EC parameters.
        // The Android host puts Conscrypt first, which can't, so the set-up runs without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The running server, where a test may add a context of its own. */
    public HttpsServer server() {
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
        boolean signedIn = session.find() && sessions.contains(session.group(1));
        if (path.equals("/account/login")) {
            // Signing in: the login page comes with a new session cookie.
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; Secure; HttpOnly");
        }
        Matcher zip = MARKET_ZIP.matcher(path);
        if (zip.matches()) {
            Path market = root.resolve("market");
            Path item = market.resolve(zip.group(1) + ".zip").normalize();
            if (!signedIn) send(exchange, 401, "text/plain", "Sign in first".getBytes(StandardCharsets.UTF_8));
            else if (Files.exists(market.resolve(zip.group(1) + ".paused"))) {
                send(exchange, 403, "text/plain", "Downloads are paused".getBytes(StandardCharsets.UTF_8));
            } else if (item.startsWith(market) && Files.isRegularFile(item)) {
                attachment(exchange, item, "application/zip");
            } else send(exchange, 404, "text/plain", "No such item".getBytes(StandardCharsets.UTF_8));
        } else {
            for (String line : redirects) {
                String[] pair = line.trim().split("\\s+");
                if (pair.length == 2 && pair[0].equals(path)) {
                    exchange.getResponseHeaders().add("Location", pair[1]);
                    send(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
            }
            Path files = root.resolve("files"), pages = root.resolve("pages");
            Path file = files.resolve(path.substring(1)).normalize();
            Path page = pages.resolve(path.substring(1)).resolve("index.html").normalize();
            if (file.startsWith(files) && Files.isRegularFile(file)) {
                String type = Files.probeContentType(file);
                attachment(exchange, file, type == null ? "application/octet-stream" : type);
            } else if (page.startsWith(pages) && Files.isRegularFile(page)) {
                send(exchange, 200, "text/html", Files.readAllBytes(page));
            } else send(exchange, 404, "text/html", "<h1>Not found</h1>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void attachment(HttpExchange exchange, Path file, String type) throws IOException {
        String name = URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename*=UTF-8''" + name);
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
