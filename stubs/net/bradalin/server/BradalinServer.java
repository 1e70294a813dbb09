// Stand-in for the Bradalin server: REST API, OAuth2 sign-in, web pages and the /events websocket on one loopback port.
package net.bradalin.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class BradalinServer {
    public int linkLimit = 100;
    public int receiverLimit = 100;
    public long linkValidityLimit;
    public long receiverValidityLimit;
    public int shareAddDailyLimit = 100;
    public int shareUniqueFreeLimit = 100;
    public boolean linkPasswordRequired;
    public boolean holdJobs;
    public long quotaMB = 10240;
    public long inviteBonusMB = 500;
    public long inviteMaxMB = 10240;
    public long tokenLifetime = 3600;
    public String appName = "Bradalin";
    public final JsonObject appConfig = Json.parse("{\"external\":{\"dropbox\":{\"enabled\":true},\"googleDrive\":{\"enabled\":true},"
            + "\"cloudDrive\":{\"enabled\":true},\"oneDrive\":{\"enabled\":true}},"
            + "\"frontend\":{\"navigation\":{\"androidMedia\":{\"name\":\"Android Media\"}}},\"extra\":{\"offlineMountIds\":[]}}").asObject();

    private static class Grant {
        final String kind;
        final Store.User user;
        final long expires;
        final String redirect;

        Grant(String kind, Store.User user, long expires, String redirect) {
            this.kind = kind;
            this.user = user;
            this.expires = expires;
            this.redirect = redirect;
        }
    }

    private static class Sub {
        final Store.User user;
        final List<String[]> registrations = new ArrayList<>();

        Sub(Store.User user) {
            this.user = user;
        }
    }

    final Store store;
    private final int requestedPort;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ServerSocket front;
    private HttpServer http;
    private Events events;
    private ExecutorService pool;
    private volatile boolean unreachable;

    public BradalinServer(File dataDir, int port) {
        System.setProperty("java.awt.headless", "true");
        this.requestedPort = port;
        this.store = new Store(this, dataDir);
        store.user("test@example.com", "Test", "User");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        BradalinServer server = new BradalinServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Bradalin server stand-in at " + server.getUrl());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bradalin-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        events = new Events(new InetSocketAddress(lo, 0));
        events.setReuseAddr(true);
        events.setDaemon(true);
        events.start();
        try {
            events.started.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        front = new ServerSocket(requestedPort, 50, lo);
        pool.execute(this::accept);
    }

    public void stop() {
        try {
            front.close();
            open.forEach(this::close);
            events.stop(1000);
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
        http.stop(0);
        pool.shutdownNow();
        store.worker.shutdownNow();
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void addGroup(String name, String... emails) {
        synchronized (store) {
            Store.Group g = new Store.Group();
            g.id = store.id("g");
            g.name = name;
            for (String email : emails) {
                g.members.add(store.userByEmail(email, true));
            }
            store.groups.put(g.id, g);
        }
    }

    public void setReachable(boolean reachable) {
        unreachable = !reachable;
        if (unreachable) {
            open.forEach(this::close);
        }
    }

    public void setValidUntil(String email, Long validUntil) {
        synchronized (store) {
            store.userByEmail(email, false).validUntil = validUntil;
        }
    }

    public void addVaultRepo(String mountId, String path) {
        synchronized (store) {
            store.vaultRepos.put(mountId + ":" + path, store.id("v"));
        }
    }

    // one port: websocket upgrades of /events go to the Java-WebSocket server, the rest to the HTTP server

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                pool.execute(() -> route(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void route(Socket c) {
        Socket b = null;
        try {
            if (unreachable) {
                return;
            }
            open.add(c);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int x, n = 0; n < 4 && (x = in.read()) >= 0; head.write(x)) {
                n = x == '\r' || x == '\n' ? n + 1 : 0;
            }
            String h = head.toString(StandardCharsets.ISO_8859_1).toLowerCase();
            b = new Socket(InetAddress.getLoopbackAddress(),
                    h.startsWith("get /events") && h.contains("upgrade: websocket") ? events.getPort() : http.getAddress().getPort());
            open.add(b);
            b.getOutputStream().write(head.toByteArray());
            Socket back = b;
            Future<?> f = pool.submit(() -> pipe(back, c));
            pipe(c, b);
            f.get();
        } catch (IOException | InterruptedException | ExecutionException e) {
            // connection over
        } finally {
            close(c);
            close(b);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // connection over
        }
    }

    private void close(Socket s) {
        if (s != null) {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    // HTTP

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void json(HttpExchange ex, int status, JsonValue v) throws IOException {
        send(ex, status, "application/json; charset=utf-8", v.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String url, String params) throws IOException {
        ex.getResponseHeaders().set("Location", url + (url.contains("?") ? "&" : "?") + params);
        ex.sendResponseHeaders(302, -1);
    }

    private static void raw(HttpExchange ex, Store.Raw r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.bytes != null) {
            ex.sendResponseHeaders(200, r.bytes.length);
            ex.getResponseBody().write(r.bytes);
            return;
        }
        ex.sendResponseHeaders(200, r.file.length());
        try (InputStream in = new FileInputStream(r.file)) {
            in.transferTo(ex.getResponseBody());
        }
    }

    String grant(String kind, Store.User user, long seconds) {
        String token = kind + "-" + Store.random(32);
        grants.put(token, new Grant(kind, user, System.currentTimeMillis() + seconds * 1000, null));
        return token;
    }

    private Store.User granted(String kind, String token, boolean once) {
        Grant g = token == null ? null : once ? grants.remove(token) : grants.get(token);
        return g != null && g.kind.equals(kind) && g.expires > System.currentTimeMillis() ? g.user : null;
    }

    private Store.User session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            Store.User user = c.startsWith("session=") ? granted("session", c.substring(8), false) : null;
            if (user != null) {
                return user;
            }
        }
        throw new Store.Fail(401, "Unauthorized", "Not signed in");
    }

    private void handle(HttpExchange ex) throws IOException {
        File upload = null;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/v2/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                Store.User user = granted("at", auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null, false);
                if (user == null) {
                    throw new Store.Fail(401, "Unauthorized", "Missing or bad access token");
                }
                String[] s = path.substring(8).split("/");
                JsonObject body = new JsonObject();
                if (Store.route(method, s).endsWith("files/put")) {
                    upload = File.createTempFile("upload", null, store.tmpDir);
                    Files.copy(ex.getRequestBody(), upload.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } else if (method.equals("POST") || method.equals("PUT")) {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    body = text.isBlank() ? body : Json.parse(text).asObject();
                }
                Object result = store.api(method, s, q, body, upload, user);
                if (result == null) {
                    ex.sendResponseHeaders(204, -1);
                } else if (result instanceof Store.Raw) {
                    raw(ex, (Store.Raw) result);
                } else {
                    json(ex, 200, (JsonValue) result);
                }
            } else {
                web(ex, method, path, q);
            }
        } catch (Store.Fail f) {
            JsonObject e = new JsonObject().add("code", f.code).add("message", f.getMessage());
            if (f.limit != null) {
                e.add("extra", new JsonObject().add("limit", f.limit));
            }
            json(ex, f.status, new JsonObject().add("error", e).add("requestId", Store.random(12)));
        } catch (RuntimeException e) {
            json(ex, 400, new JsonObject().add("error", new JsonObject().add("code", "BadRequest").add("message", e.toString())));
        } catch (IOException e) {
            json(ex, 500, new JsonObject().add("error", new JsonObject().add("code", "InternalError").add("message", e.toString())));
        } finally {
            if (upload != null) {
                upload.delete();
            }
            ex.close();
        }
    }

    private void web(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        String[] s = path.split("/");
        if (path.equals("/")) {
            send(ex, 200, "text/plain; charset=utf-8", (appName + " server stand-in\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/profile")) {
            json(ex, 200, new JsonObject().add("base", getUrl()).add("name", appName).add("version", 1));
        } else if (path.startsWith("/content/") && s.length >= 3) {
            Object result;
            synchronized (store) {
                String[] c = store.contents.get(s[2]);
                if (c == null) {
                    throw new Store.Fail(404, "NotFound", "No such content");
                }
                result = store.api("GET", new String[] {"mounts", c[0], "files", "get"}, Map.of("path", c[1]), null, null, store.users.get(c[2]));
            }
            raw(ex, (Store.Raw) result);
        } else if (path.startsWith("/oauth2/auth")) {
            String redirect = q.get("redirect_uri");
            if (redirect == null) {
                throw new Store.Fail(400, "BadRequest", "redirect_uri missing");
            }
            Store.User user = q.get("login_hint") != null ? store.userByEmail(q.get("login_hint"), false) : store.users.values().iterator().next();
            if (user == null) {
                redirect(ex, redirect, "error=access_denied&error_description=" + enc("Unknown user"));
                return;
            }
            String code = "code-" + Store.random(24);
            grants.put(code, new Grant("code", user, System.currentTimeMillis() + 600000, redirect));
            redirect(ex, redirect, "code=" + enc(code) + (q.get("state") != null ? "&state=" + enc(q.get("state")) : ""));
        } else if (path.equals("/oauth2/token") && method.equals("POST")) {
            Map<String, String> f = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String type = f.getOrDefault("grant_type", "");
            Grant code = type.equals("authorization_code") ? grants.get(f.getOrDefault("code", "")) : null;
            Store.User user = type.equals("refresh_token") ? granted("rt", f.get("refresh_token"), false)
                    : type.equals("authorization_code") ? granted("code", f.get("code"), true) : null;
            if (user == null || code != null && f.get("redirect_uri") != null && !code.redirect.equals(f.get("redirect_uri"))) {
                json(ex, 400, new JsonObject().add("error", type.matches("authorization_code|refresh_token") ? "invalid_grant" : "unsupported_grant_type")
                        .add("error_description", "Bad or expired grant"));
                return;
            }
            user.signedIn = true;
            json(ex, 200, new JsonObject().add("access_token", grant("at", user, tokenLifetime)).add("token_type", "Bearer")
                    .add("expires_in", tokenLifetime)
                    .add("refresh_token", type.equals("refresh_token") ? f.get("refresh_token") : grant("rt", user, 3650L * 86400)));
        } else if (path.equals("/oauth2/logout")) {
            String redirect = q.get("post_logout_redirect_uri");
            if (redirect == null) {
                send(ex, 200, "text/plain; charset=utf-8", "Signed out\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            redirect(ex, redirect, "loggedout=true" + (q.get("state") != null ? "&state=" + enc(q.get("state")) : ""));
        } else if (path.startsWith("/login/ota/") && s.length == 4) {
            Store.User user = granted("ota", s[3], true);
            if (user == null) {
                throw new Store.Fail(401, "Unauthorized", "Bad or used login token");
            }
            ex.getResponseHeaders().add("Set-Cookie", "session=" + grant("session", user, 86400) + "; Path=/; HttpOnly");
            ex.getResponseHeaders().set("Location", q.getOrDefault("redirect", getUrl() + "/"));
            ex.sendResponseHeaders(302, -1);
        } else if (path.startsWith("/places/") && path.endsWith("/connect") && s.length == 4) {
            Store.User user = session(ex);
            Store.Mount m = store.connectPlace(user, s[2]);
            redirect(ex, q.getOrDefault("redirect", getUrl() + "/"), "result=ok&cloud=" + enc(m.name) + "&mount=" + enc(m.id));
        } else if (path.equals("/app/remove-account")) {
            Store.User user = session(ex);
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Remove the account " + user.email
                    + "</h1><p>Write to support to remove this account.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            throw new Store.Fail(404, "NotFound", "No such page: " + path);
        }
    }

    // events

    void push(Store.Mount m, JsonObject event) {
        String path = event.getString("path", ""), newPath = event.getString("newPath", path);
        String message = new JsonObject().add("action", "event").add("event", event).toString();
        for (WebSocket c : events.getConnections()) {
            Sub sub = c.getAttachment();
            if (sub == null || store.perms(m, sub.user) == null) {
                continue;
            }
            for (String[] r : sub.registrations) {
                String p = r[1].endsWith("/") ? r[1] : r[1] + "/";
                if (r[0].equals(m.id) && ((path + "/").startsWith(p) || (newPath + "/").startsWith(p))) {
                    c.send(message);
                    break;
                }
            }
        }
    }

    void pushUser(Store.User user, JsonObject event) {
        String message = new JsonObject().add("action", "event").add("event", event).toString();
        for (WebSocket c : events.getConnections()) {
            Sub sub = c.getAttachment();
            if (sub != null && sub.user == user) {
                c.send(message);
            }
        }
    }

    private class Events extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Events(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket c, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket c, Exception e) {
        }

        @Override
        public void onMessage(WebSocket c, String text) {
            JsonObject m;
            try {
                m = Json.parse(text).asObject();
            } catch (RuntimeException e) {
                m = new JsonObject();
            }
            String action = m.getString("action", "");
            Sub sub = c.getAttachment();
            if (action.equals("authenticate")) {
                JsonValue token = m.get("accessToken");
                Store.User user = granted("at", token != null && token.isString() ? token.asString() : null, false);
                if (user != null) {
                    c.setAttachment(new Sub(user));
                    c.send("{\"action\":\"authenticated\"}");
                    return;
                }
            } else if (sub != null) {
                JsonValue mountId = m.get("mountId"), path = m.get("path");
                synchronized (store) {
                    Store.Mount mount = mountId != null && mountId.isString() ? store.mounts.get(mountId.asString()) : null;
                    if (!action.equals("register") || mount == null || store.perms(mount, sub.user) == null) {
                        c.send(new JsonObject().add("action", "error").add("code", action.equals("register") ? 404 : 400)
                                .add("message", action.equals("register") ? "No such mount" : "Unknown action").toString());
                        return;
                    }
                    String p = path != null && path.isString() ? path.asString() : "/";
                    sub.registrations.add(new String[] {mount.id, p});
                    c.send(new JsonObject().add("action", "registered").add("mountId", mount.id).add("path", p).toString());
                }
                return;
            }
            c.send("{\"action\":\"error\",\"code\":401,\"message\":\"Unauthorized\"}");
            c.close(4401, "Unauthorized");
        }
    }
}
