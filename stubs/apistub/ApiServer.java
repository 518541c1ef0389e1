// Stand-in for the app's API server: DES/gzip protocol, envelope and paging, uploads and the files it serves, on 127.0.0.1:18089.
package apistub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

import com.easemob.chat.EMGroup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer {
    static final int PORT = 18089;
    static final String BASE = "http://127.0.0.1:" + PORT;
    static final int OK = 2000000;
    static final int E_PARAM = 4000001, E_SESSION = 4000002, E_LOGIN = 4000003, E_NOT_FOUND = 4000004, E_FORBIDDEN = 4000005,
            E_VIDEO = 4000038, E_HX_NOT_READY = 4000045, E_NOT_MEMBER = 5000100, E_REJECTED = 5000101, E_SERVER = 5000000,
            E_EXISTS = 5001001, E_NO_ACCOUNT = 5001002, E_PASSWORD = 5001003, E_CODE = 5001004, E_ONCE_A_DAY = 5001005,
            E_NOBODY = 5001006, E_NO_CODES = 5003003, E_COIN = 5003004, E_NOT_YET = 5003005, E_NO_PAY = 5003011, E_SHARE_FIRST = 5003018,
            E_CREATING = 5003031, E_DELETING = 5003033, E_DELETED = 5003034;
    private static final byte[] KEY = new byte[8], IV = {46, 114, 51, 59, 102, 42, 115, 47};
    private static ApiServer running;
    private static final Map<String, byte[]> generated = new HashMap<>();

    interface Handler {
        JsonNode handle(Req r) throws Exception;
    }

    interface Call {
        JsonNode run() throws Exception;
    }

    /** A non-success status for the envelope. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static void check(boolean ok, int code, String msg) {
        if (!ok) throw new ApiError(code, msg);
    }

    /** One decoded request: its common, param and page, and the server state. */
    static final class Req {
        final State st;
        final JsonNode common, param, page;

        Req(State st, JsonNode body) {
            this.st = st;
            common = body.path("common");
            param = body.path("param");
            page = body.get("page");
        }

        int i(String k) {
            return param.path(k).asInt();
        }

        long l(String k) {
            return param.path(k).asLong();
        }

        String s(String k) {
            return State.text(param, k);
        }

        List<Integer> ints(String k) {
            List<Integer> list = new ArrayList<>();
            for (JsonNode n : param.path(k)) list.add(n.asInt());
            return list;
        }

        /** The signed-in user of a user request (uid and sid in param), or null when it says uid 0. */
        State.User userOrNull() {
            int uid = i("uid");
            if (uid == 0) return null;
            Integer owner = st.sessions.get(s("sid"));
            check(owner != null && owner == uid, E_SESSION, "Your session has expired, please sign in again");
            return st.users.get(uid);
        }

        State.User user() {
            State.User u = userOrNull();
            check(u != null, E_LOGIN, "Please sign in first");
            return u;
        }

        /** The slice of all that the request's page {index, count} asks for; without a page, all of it. */
        ObjectNode paged(List<? extends JsonNode> all) {
            int index = page == null ? 1 : Math.max(1, page.path("index").asInt(1));
            int count = page == null ? Math.max(1, all.size()) : Math.max(1, page.path("count").asInt(10));
            long from = (long) (index - 1) * count;
            List<JsonNode> slice = new ArrayList<>();
            for (long k = from; k < all.size() && k < from + count; k++) slice.add(all.get((int) k));
            int totalPage = (int) ((all.size() + (long) count - 1) / count);
            return obj("page", obj("totalCount", all.size(), "currCount", slice.size(), "totalPage", totalPage, "currPage", index),
                    "list", slice);
        }
    }

    /** An object node from key/value pairs; null values are left out, as the app's own JSON does. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = State.JSON.createObjectNode();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v != null) o.put((String) kv[k], v instanceof JsonNode ? (JsonNode) v : State.JSON.valueToTree(v));
        }
        return o;
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final State state;
    private final HttpServer http;
    private final ExecutorService pool;

    private ApiServer() throws Exception {
        state = new State();
        UserApi.register(routes);
        TopicApi.register(routes);
        ContentApi.register(routes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on 127.0.0.1:18089 with fresh seeded state, or returns the one already running. */
    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer();
            } catch (Exception e) {
                throw new IllegalStateException("API stand-in failed to start on port " + PORT, e);
            }
        }
        return running;
    }

    public synchronized void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (ApiServer.class) {
            if (running == this) running = null;
        }
    }

    /** The last SMS verification code the server "sent" to this phone number, or null. */
    public String lastSmsCode(String mobile) {
        synchronized (state) {
            return state.smsSent.get(mobile);
        }
    }

    /** The chat server's look-up (stubs/com/easemob, in this process): the group of a live topic, or null. */
    public static EMGroup chatGroup(String groupId) {
        ApiServer server = running;
        if (server == null) return null;
        synchronized (server.state) {
            State.Topic t = server.state.topicByGroup(groupId);
            return t == null || t.state != State.TOPIC_READY ? null : State.chatGroup(t);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("API stand-in listening on " + BASE);
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/api/")) {
                byte[] body = readAll(ex.getRequestBody());
                if (path.equals("/api/uploadFile")) {
                    reply(ex, upload(ex.getRequestURI().getRawQuery(), body));
                    return;
                }
                Handler h = routes.get(path);
                if (h == null) {
                    send(ex, 404, "text/plain", ("no API " + path).getBytes("UTF-8"));
                    return;
                }
                JsonNode req;
                try {
                    byte[] plain = des(Cipher.DECRYPT_MODE, body);
                    if ("1".equals(ex.getRequestHeaders().getFirst("isgzip-based"))) plain = gunzip(plain);
                    req = State.JSON.readTree(new String(plain, "UTF-8"));
                } catch (Exception bad) {
                    send(ex, 400, "text/plain", ("undecodable body: " + bad).getBytes("UTF-8"));
                    return;
                }
                ObjectNode out;
                synchronized (state) {
                    out = envelope(() -> h.handle(new Req(state, req)));
                }
                out.put("id", req.path("id").asLong());
                reply(ex, out);
            } else if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private static ObjectNode envelope(Call call) {
        try {
            return obj("statusCode", OK, "statusMsg", "", "data", call.run());
        } catch (ApiError e) {
            return obj("statusCode", e.code, "statusMsg", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return obj("statusCode", E_SERVER, "statusMsg", "server error: " + e);
        }
    }

    /** POST /api/uploadFile?id=&uid=&sid=&uuid=&file_name=&genthumb= with the raw file as body. */
    private ObjectNode upload(String query, byte[] body) {
        Map<String, String> q = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String v = pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception rawValue) {
            }
            q.put(pair.substring(0, eq), v);
        }
        synchronized (state) {
            return envelope(() -> {
                int uid = 0;
                try {
                    uid = Integer.parseInt(q.get("uid"));
                } catch (Exception noUid) {
                }
                Integer owner = state.sessions.get(q.get("sid"));
                check(uid == 0 || (owner != null && owner == uid), E_SESSION, "Your session has expired, please sign in again");
                check(body.length > 0, E_PARAM, "Empty file");
                return obj("fileId", state.store(uid, q.get("file_name"), body).id);
            });
        }
    }

    /** GET /files/<id> (uploads), /img/<name> (a generated PNG), /apk/<name> (generated package bytes); honours Range: bytes=N-. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes = null;
        String type = "application/octet-stream";
        if (path.startsWith("/files/")) {
            State.StoredFile f;
            synchronized (state) {
                try {
                    f = state.files.get(Integer.parseInt(path.substring(7)));
                } catch (NumberFormatException e) {
                    f = null;
                }
            }
            if (f != null) {
                bytes = f.bytes;
                String guess = f.name == null ? null : URLConnection.guessContentTypeFromName(f.name);
                if (guess != null) type = guess;
            }
        } else if (path.startsWith("/img/") && path.length() > 5) {
            bytes = png(path.substring(5));
            type = "image/png";
        } else if (path.startsWith("/apk/") && path.length() > 5) {
            bytes = apk(path.substring(5));
            type = "application/vnd.android.package-archive";
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from > 0 && from < bytes.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] rest = new byte[bytes.length - from];
            System.arraycopy(bytes, from, rest, 0, rest.length);
            send(ex, 206, type, rest);
        } else {
            send(ex, 200, type, bytes);
        }
    }

    /** A small PNG whose colour follows its name, made once. */
    static synchronized byte[] png(String name) throws IOException {
        byte[] b = generated.get("img/" + name);
        if (b == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(name.hashCode() & 0xffffff));
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            g.fillRect(16, 16, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            generated.put("img/" + name, b = out.toByteArray());
        }
        return b;
    }

    /** Package bytes for an APK URL: a zip naming the package, made once. */
    static synchronized byte[] apk(String name) throws IOException {
        byte[] b = generated.get("apk/" + name);
        if (b == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("assets/package.txt"));
            for (int k = 0; k < 256; k++) zip.write((name + " build " + k + "\n").getBytes("UTF-8"));
            zip.closeEntry();
            zip.close();
            generated.put("apk/" + name, b = out.toByteArray());
        }
        return b;
    }

    static int apkSize(String url) {
        try {
            return url != null && url.startsWith(BASE + "/apk/") ? apk(url.substring(BASE.length() + 5)).length : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Encrypts the envelope as the app's Downloader reads it; gzipped first (header isgzip-based: 1) when over 1 KB. */
    private static void reply(HttpExchange ex, JsonNode out) throws Exception {
        byte[] data = State.JSON.writeValueAsBytes(out);
        boolean zip = data.length > 1024;
        if (zip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);
            gz.close();
            data = bos.toByteArray();
        }
        ex.getResponseHeaders().set("isgzip-based", zip ? "1" : "0");
        send(ex, 200, "application/octet-stream", des(Cipher.ENCRYPT_MODE, data));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: a client's pooled one would go stale when the server is stopped and started again.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    private static byte[] des(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(IV));
        return c.doFinal(data);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
