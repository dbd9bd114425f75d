// Stand-in for the app's backend server (test side): an HTTP server on 127.0.0.1 answering the app's REST paths.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class Backend {
    public static final String ROOT = "/ai-nze-server/api/rest";
    public final Store store = new Store();

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** set by the harness: publish to the broker */
    public volatile BiConsumer<String, String> mqtt = (topic, payload) -> {};

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> fileBytes = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService pool;

    public Backend() {
        AccountRoutes.register(this);
        DeviceRoutes.register(this);
        ChildRoutes.register(this);
        FriendRoutes.register(this);
        StudyRoutes.register(this);
        TaskRoutes.register(this);
        TrainingRoutes.register(this);
        ShopRoutes.register(this);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    /** "http://127.0.0.1:<port>" */
    public String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** path after ROOT; a path ending in "/" matches any longer path and r.tail is the rest */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** served at domain()+"/files/"+name; returns that URL */
    public String putFile(String name, byte[] bytes, String contentType) {
        fileBytes.put(name, bytes);
        fileTypes.put(name, contentType == null ? "application/octet-stream" : contentType);
        return domain() + "/files/" + name;
    }

    /** the bytes stored by putFile, or null */
    public byte[] file(String name) {
        return fileBytes.get(name);
    }

    /** publish a JSON payload to a topic through the harness */
    public void publish(String topic, Object payload) {
        String s = payload instanceof String ? (String) payload : JSON.toJSONString(payload);
        System.out.println("[backend] mqtt " + topic + " " + s);
        mqtt.accept(topic, s);
    }

    /** the phone code last issued to this mobile and not yet used (for tests), or null */
    public String lastPhoneCode(String mobile) {
        synchronized (store) {
            return store.phoneCodes.get(mobile);
        }
    }

    /** current time as "yyyy-MM-dd HH:mm:ss" */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** an ordered JSON object from key, value, key, value... */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** the answer to a request without a valid token */
    public static Reply noUser() {
        return Reply.fail(401, "登录已失效，请重新登录");
    }

    /** tells the user's app to fetch its device list again (C2003 on ai-user-<userId>) */
    public void refreshUser(String userId) {
        if (userId != null) publish("ai-user-" + userId, "{\"code\":\"C2003\"}");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                byte[] b = fileBytes.get(name);
                if (b == null) {
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, fileTypes.get(name), b);
                }
                System.out.println("[backend] " + method + " " + path + " -> " + (b == null ? 404 : 200));
                return;
            }
            Handler h = null;
            String tail = null;
            if (path.startsWith(ROOT)) {
                String sub = path.substring(ROOT.length());
                h = routes.get(sub);
                if (h == null) {
                    String best = null;
                    for (String k : routes.keySet()) {
                        if (k.endsWith("/") && sub.startsWith(k) && (best == null || k.length() > best.length())) best = k;
                    }
                    if (best != null) {
                        h = routes.get(best);
                        tail = URLDecoder.decode(sub.substring(best.length()), StandardCharsets.UTF_8);
                    }
                }
            }
            if (h == null) {
                System.out.println("[backend] " + method + " " + path + " -> 404");
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req();
            r.method = method;
            r.path = path;
            r.tail = tail;
            parseQuery(ex.getRequestURI().getRawQuery(), r);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            parseBody(ct, body, r);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) auth = auth.substring(7);
            r.userId = store.userOfToken(auth);
            Reply reply;
            try {
                Object o = h.handle(r);
                reply = o instanceof Reply ? (Reply) o : Reply.ok(o);
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.fail(500, String.valueOf(e));
            }
            System.out.println("[backend] " + method + " " + path + " -> " + reply.code);
            send(ex, 200, "application/json;charset=utf-8", reply.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void parseQuery(String raw, Req r) {
        if (raw == null || raw.isEmpty()) return;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i);
            String v = i < 0 ? "" : p.substring(i + 1);
            r.form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseBody(String ct, byte[] body, Req r) {
        if (body.length == 0) return;
        String lct = ct == null ? "" : ct.toLowerCase();
        if (lct.startsWith("multipart/")) {
            parseMultipart(ct, body, r);
        } else if (lct.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), r);
        } else {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.startsWith("{")) {
                try {
                    r.json = JSON.parseObject(s);
                } catch (RuntimeException e) {
                    r.json = new JSONObject();
                }
            } else if (s.contains("=")) {
                parseQuery(s, r);
            }
        }
    }

    private static void parseMultipart(String ct, byte[] body, Req r) {
        String boundary = null;
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9);
                if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd > end) {
                pos = next;
                continue;
            }
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, end));
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) continue;
                for (String a : line.split(";")) {
                    a = a.trim();
                    if (a.startsWith("name=")) name = unquote(a.substring(5));
                    else if (a.startsWith("filename=")) filename = unquote(a.substring(9));
                }
            }
            if (name != null) {
                if (filename != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, filename);
                } else {
                    r.form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String unquote(String s) {
        return s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2 ? s.substring(1, s.length() - 1) : s;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
