/*
 * Stand-in for the app's outside servers (news feeds, settings, push, user registration,
 * images, ad API), used by tests and local runs so the app works on this machine with no network.
 *
 * It is an HTTP proxy endpoint: point a JVM's http(s).proxyHost/proxyPort at it (see useProxy()),
 * and it answers absolute-URI requests by host + path. It also answers plain origin-form requests
 * (Host header) and CONNECT tunnels, which it terminates with a self-signed certificate for
 * news.example kept in target/backend-keystore.p12 (trust it with clientContext()).
 * All answers come from the data files in stubs/backend/ (settings.xml, articles.txt, images/)
 * or from what the server was told (push registrations, users).
 */
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;

public final class BackendServer {
    public static final String DEFAULT_DATA_DIR = "stubs/backend";
    public static final Path KEYSTORE = Paths.get("target", "backend-keystore.p12");
    public static final String KEYSTORE_PASSWORD = "backend";
    private static final List<String> FEEDS = List.of("latest", "weekly", "monthly", "highlights");
    private static final List<String> REQUIRED = List.of("post_id", "title", "link", "pubDate",
            "description", "content", "post_link", "thumbnail", "source", "feeds");

    private final Path dataDir;
    private final ServerSocket server;
    private final SSLContext tls;
    private final List<String> clients = new ArrayList<>();
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger impressions = new AtomicInteger();

    private BackendServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.tls = serverContext();
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "backend-accept-" + port());
        accept.setDaemon(true);
        accept.start();
    }

    public static BackendServer start(int port) {
        return start(port, Paths.get(DEFAULT_DATA_DIR));
    }

    public static BackendServer start(int port, Path dataDir) {
        try {
            return new BackendServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
    }

    /** Routes this JVM's http and https traffic through this server (localhost stays direct). */
    public void useProxy() { useProxy(port()); }

    public static void useProxy(int port) {
        for (String scheme : List.of("http", "https")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
    }

    public List<String> registeredClients() { synchronized (clients) { return new ArrayList<>(clients); } }

    public List<Map<String, String>> users() {
        synchronized (users) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> u : users) copy.add(new LinkedHashMap<>(u));
            return copy;
        }
    }

    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int p = s.port();
        System.out.println("Backend stand-in listening on 127.0.0.1:" + p + " (data: " + s.dataDir.toAbsolutePath() + ")");
        System.out.println("Point a JVM at it with:");
        System.out.println("  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + p + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + p
                + " '-Dhttp.nonProxyHosts=localhost|127.*'");
        System.out.println("  -Djavax.net.ssl.trustStore=" + KEYSTORE.toAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
        Thread.currentThread().join();
    }

    // ---- connections ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (server.isClosed()) { s.close(); return; } // accepted while stop() was closing
                Thread t = new Thread(() -> serve(s), "backend-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30_000);
            Request req = Request.read(s.getInputStream(), "http", null);
            if (req == null) return;
            if (!req.method.equals("CONNECT")) {
                respond(s.getOutputStream(), req);
                return;
            }
            String host = req.target.replaceFirst(":\\d+$", "");
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            // A forwarding HTTP proxy opens a connection to the CONNECT host and relays bytes both
            // ways. This server instead completes the TLS handshake itself with its own
            // news.example certificate and answers the single request inside the tunnel from its
            // own routes. Clients must therefore trust clientContext() or the keystore.
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                ssl.setUseClientMode(false);
                Request inner = Request.read(ssl.getInputStream(), "https", req.target);
                if (inner != null) respond(ssl.getOutputStream(), inner);
            }
        } catch (IOException e) {
            // client went away or spoke nonsense: nothing to answer
        }
    }

    private void respond(OutputStream out, Request req) throws IOException {
        Response r;
        if (req.uri == null) {
            r = Response.status(400);
        } else {
            synchronized (requests) { requests.add(req.uri.toString()); }
            try {
                r = route(req);
            } catch (IOException | RuntimeException e) {
                r = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        if (r.type != null) h.append("Content-Type: ").append(r.type).append("\r\n");
        if (r.location != null) h.append("Location: ").append(r.location).append("\r\n");
        // Every answer says Connection: close and serve() handles one request per socket, whereas
        // HTTP/1.1 servers keep connections open by default, so each request needs a new
        // connection here.
        h.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    // ---- routes ----

    private Response route(Request req) throws IOException {
        String host = String.valueOf(req.uri.getHost()).toLowerCase(Locale.ROOT);
        String path = req.uri.getRawPath() == null || req.uri.getRawPath().isEmpty() ? "/" : req.uri.getRawPath();
        Map<String, String> q = parseForm(req.uri.getRawQuery());
        switch (host + path) {
            case "config.example/samsung/galaxy_s_iii/settings.xml":
                return new Response(200, "text/xml; charset=UTF-8", Files.readAllBytes(dataDir.resolve("settings.xml")), null);
            case "feeds.example/samsung/galaxy_s_iii/rss.xml":
                return feed(q);
            case "push.example/client.php":
                return push(q);
            case "news.example/add-user.php":
                return addUser(req);
            case "apps.blutrumpet.com/api":
                return ad(q);
            case "apps.blutrumpet.com/impression":
                return Response.text("OK");
            case "localhost/click":
            case "127.0.0.1/click":
                String app = q.getOrDefault("app", "unknown").replaceAll("[^A-Za-z0-9._]", "");
                return new Response(302, null, new byte[0], "market://details?id=com.example." + app);
            default:
                if (host.equals("images.example")) return image(path);
                if (host.equals("thumbs.example") && path.startsWith("/s/") && q.containsKey("url")) {
                    URI target = URI.create(q.get("url"));
                    if ("images.example".equalsIgnoreCase(target.getHost())) return image(target.getRawPath());
                }
                return Response.status(404);
        }
    }

    private Response image(String path) throws IOException {
        Path images = dataDir.resolve("images").normalize();
        Path file = images.resolve(URLDecoder.decode(path, StandardCharsets.UTF_8).replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(images) || !file.toString().endsWith(".png") || !Files.isRegularFile(file)) return Response.status(404);
        return new Response(200, "image/png", Files.readAllBytes(file), null);
    }

    private Response push(Map<String, String> q) {
        String id = q.get("client_id"), type = q.get("type"), old = q.get("old_id");
        if (id == null || id.isEmpty()) return Response.status(400);
        synchronized (clients) {
            if ("REGISTER".equals(type)) {
                if (old != null) clients.remove(old);
                if (!clients.contains(id)) clients.add(id);
            } else if ("UNREGISTER".equals(type)) {
                clients.remove(id);
            } else {
                return Response.status(400);
            }
        }
        return Response.text("OK");
    }

    private Response addUser(Request req) {
        if (!req.method.equals("POST")) return Response.status(405);
        Map<String, String> form = parseForm(new String(req.body, StandardCharsets.UTF_8));
        if (form.getOrDefault("fbid", "").isEmpty() || form.getOrDefault("email", "").isEmpty()) return Response.status(400);
        int id;
        synchronized (users) {
            users.add(form);
            id = users.size();
        }
        return Response.text(String.valueOf(id));
    }

    private Response ad(Map<String, String> q) {
        String click = "http://localhost:" + port() + "/click?app="
                + URLEncoder.encode(q.getOrDefault("app", "unknown"), StandardCharsets.UTF_8);
        String json = "{\"ads\":{\"ad\":[{\"creative\":[{\"tracking\":{\"impression\":\"http://apps.blutrumpet.com/impression?cb="
                + impressions.incrementAndGet() + "\",\"click\":\"" + click + "\"}}]}]}}";
        return new Response(200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
    }

    // ---- RSS feeds, built from articles.txt ----

    private Response feed(Map<String, String> q) throws IOException {
        String feed = q.getOrDefault("period", "latest");
        if (!FEEDS.contains(feed)) return Response.status(404);
        int posts = intParam(q, "posts", 20), page = intParam(q, "page", 1);
        if (posts < 1 || page < 1) return Response.status(400);
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> a : articles()) {
            if (Arrays.asList(a.get("feeds").split("[,\\s]+")).contains(feed)) list.add(a);
        }
        int from = (int) Math.min((long) (page - 1) * posts, list.size());
        int to = (int) Math.min((long) page * posts, list.size());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n<channel>\n")
                .append("<title>Phone news: ").append(feed).append("</title>\n<link>http://feeds.example/</link>\n")
                .append("<description>News about the phone (").append(feed).append(")</description>\n");
        for (Map<String, String> a : list.subList(from, to)) {
            sb.append("<item>\n");
            tag(sb, "title", a.get("title"));
            tag(sb, "link", a.get("link"));
            tag(sb, "pubDate", a.get("pubDate"));
            // the app drops the last 3 characters of these two: their closing tags stand on a line of
            // their own, indented by three spaces (the app drops the line break itself)
            tag(sb, "description", a.get("description") + "\n   ");
            tag(sb, "content:encoded", a.get("content") + "\n   ");
            tag(sb, "post_id", a.get("post_id"));
            tag(sb, "post_link", a.get("post_link"));
            tag(sb, "thumbnail", a.get("thumbnail"));
            if (a.containsKey("author")) tag(sb, "article_author", a.get("author"));
            tag(sb, "article_source", a.get("source"));
            if (a.containsKey("locale")) tag(sb, "locale", a.get("locale"));
            sb.append("</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return new Response(200, "application/rss+xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void tag(StringBuilder sb, String name, String value) {
        String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append('<').append(name).append('>').append(v).append("</").append(name).append(">\n");
    }

    /** articles.txt: blocks separated by blank lines, one "key: value" per line, '#' starts a comment line. */
    private List<Map<String, String>> articles() throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> cur = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(dataDir.resolve("articles.txt"), StandardCharsets.UTF_8));
        lines.add("");
        for (String line : lines) {
            String t = line.strip();
            if (t.startsWith("#")) continue;
            if (t.isEmpty()) {
                if (!cur.isEmpty()) out.add(cur);
                cur = new LinkedHashMap<>();
                continue;
            }
            int c = t.indexOf(':');
            if (c < 0) throw new IOException("articles.txt: no 'key: value' in line: " + line);
            cur.put(t.substring(0, c).strip(), t.substring(c + 1).strip());
        }
        for (Map<String, String> a : out) {
            for (String k : REQUIRED) if (!a.containsKey(k)) throw new IOException("articles.txt: article without " + k + ": " + a);
        }
        return out;
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name)) : dflt;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }

    // ---- TLS ----

    /** Creates target/backend-keystore.p12 with keytool if it is missing. */
    public static synchronized void ensureKeystore() {
        if (Files.isRegularFile(KEYSTORE)) return;
        try {
            Files.createDirectories(KEYSTORE.toAbsolutePath().getParent());
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "news", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=news.example", "-ext", "san=dns:news.example", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 && !Files.isRegularFile(KEYSTORE)) throw new IllegalStateException("keytool failed: " + output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore keystore() throws IOException, GeneralSecurityException {
        ensureKeystore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore(), KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** An SSLContext that trusts this server's certificate (and only it). */
    public static SSLContext clientContext() {
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("news", keystore().getCertificate("news"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- plain HTTP/1.1 messages ----

    private static final class Request {
        String method, target;
        URI uri;                    // absolute URL of the request, null when it cannot be parsed
        byte[] body = new byte[0];

        /** Reads one request; scheme and tunnelHost are used for origin-form targets. Null at end of stream. */
        static Request read(InputStream in, String scheme, String tunnelHost) throws IOException {
            String line = readLine(in);
            // An empty first line ends the connection here, while HTTP/1.1 servers are advised to
            // skip at least one empty line before the request line.
            if (line == null || line.isEmpty()) return null;
            String[] parts = line.split(" ");
            if (parts.length < 2) throw new IOException("bad request line: " + line);
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.target = parts[1];
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).strip().toLowerCase(Locale.ROOT), h.substring(c + 1).strip());
            }
            // Only Content-Length frames a request body here; a body sent with Transfer-Encoding:
            // chunked, which HTTP/1.1 servers accept, is not read.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            if (length > 0) r.body = in.readNBytes(length);
            if (r.method.equals("CONNECT")) return r;
            String host = headers.getOrDefault("host", tunnelHost == null ? "localhost" : tunnelHost);
            try {
                r.uri = new URI(r.target.contains("://") ? r.target : scheme + "://" + host + r.target);
            } catch (URISyntaxException e) {
                r.uri = null;
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
                if (c != '\r') b.write(c);
            }
            return b.toString(StandardCharsets.ISO_8859_1);
        }
    }

    private static final class Response {
        final int status;
        final String type, location;
        final byte[] body;

        Response(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Response status(int status) { return new Response(status, null, new byte[0], null); }

        static Response text(String s) { return new Response(200, "text/plain", s.getBytes(StandardCharsets.UTF_8), null); }
    }
}
