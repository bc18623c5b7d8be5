/*
 * Stand-in for the app's backend (the app's servers can't be had here). One small HTTP server for
 * every host the app names: POST / routed on action/actionType, the "v" payload decrypted with the
 * session's token, the session kept by cookie, all data in memory. Each area's actions register
 * themselves in the constructor. Run on its own: java backend.BackendServer [port].
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    /** What one request brings: plain fields, the decrypted payload, the uploaded files and its session. */
    public static class Call {
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public JSONObject json = new JSONObject();
        public Session session;
        public String host;

        /** The user bound to the session at login, or null. */
        public JSONObject user(BackendServer server) {
            return session == null || session.userId == null ? null : server.users.get(session.userId);
        }
    }

    public static class Session {
        public final String sid;
        public final String token;
        public String userId;

        Session(String sid, String token) {
            this.sid = sid;
            this.token = token;
        }
    }

    public interface Action {
        /** A JSONObject is sent as JSON, anything else as text. */
        Object handle(Call call) throws Exception;
    }

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    private int lastId = 0;

    /** The setup reply's settings; tests may change them (page sizes, prices, a notice). */
    public final JSONObject settings = new JSONObject();
    public int signupChoco = 100;

    public BackendServer(int port) throws Exception {
        settings.put("talkListCnt", 20).put("marketListCnt", 20).put("consultListCnt", 20).put("themeListCnt", 20).put("peopleListCnt", 20);
        settings.put("themes", "연애///일상///고민");
        settings.put("themeWriteNotice", "");
        settings.put("messageChoco", 3).put("messageThemeChoco", 9).put("talkEventChoco", 3).put("talkColorChoco", 300).put("themeReplyChoco", 3);
        settings.put("isShowTalkTab", true).put("isShowConsultTab", true).put("isShowTalkColor", true);
        AccountActions.register(this);
        ChatActions.register(this);
        TalkActions.register(this);
        MarketActions.register(this);
        ConsultActions.register(this);
        ThemeActions.register(this);
        ProfileActions.register(this);
        CertificationActions.register(this);
        PaymentActions.register(this);
        ScreenActions.register(this);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's `app.server` setting points at. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String action, Action handler) {
        actions.put(action, handler);
    }

    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    /** Keeps an uploaded file and gives the name it is served under. */
    public synchronized String storeFile(byte[] data, String name) {
        String stored = nextId() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(stored, data);
        return stored;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    public static JSONObject success() throws Exception {
        return new JSONObject().put("result", "success");
    }

    /** Failures carry the text under both names the app reads. */
    public static JSONObject failure(String result, String msg) throws Exception {
        return new JSONObject().put("result", result).put("msg", msg).put("errorMsg", msg);
    }

    /** Form-decodes a text field the app URL-encoded inside the payload. */
    public static String decoded(JSONObject json, String key) throws Exception {
        return URLDecoder.decode(json.optString(key, ""), "UTF-8");
    }

    private static final String[] USER_KEYS = {"id", "nickname", "sex", "birthYear", "intro", "latitude", "longitude",
            "certYN", "photoYN", "photoConfirmYN", "photoDate", "profilePhotoYN", "colorSetting"};

    /** The member as other members see it: only the User model's keys. */
    public static JSONObject publicUser(JSONObject user) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : USER_KEYS) {
            if (user.has(key)) {
                out.put(key, user.get(key));
            }
        }
        return out;
    }

    /** Decrypts a "v" payload: URL-decoded once more, Base64, the IV in front, AES-256-CBC. */
    public static String decrypt(String v, String token) throws Exception {
        byte[] data = Base64.getDecoder().decode(URLDecoder.decode(v, "UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        byte[] reply;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Call call = new Call();
            call.host = exchange.getRequestHeaders().getFirst("Host");
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestURI().getPath().startsWith("/image")) {
                byte[] file = uploads.get(formFields(query == null ? "" : query).get("file"));
                if (file == null) {
                    status = 404;
                    reply = new byte[0];
                } else {
                    type = "image/jpeg";
                    reply = file;
                }
            } else {
                if (query != null) {
                    call.params.putAll(formFields(query));
                }
                readBody(exchange, call);
                synchronized (this) {
                    call.session = sessions.get(cookie(exchange, "sid"));
                }
                String v = call.params.get("v");
                if (v != null) {
                    call.json = new JSONObject(decrypt(v, call.session == null ? "" : call.session.token));
                }
                String action = call.params.containsKey("action") ? call.params.get("action") : call.json.optString("action");
                String actionType = call.json.optString("actionType", call.params.get("actionType"));
                Action handler = actions.get(actionType == null || actionType.isEmpty() ? action : action + "/" + actionType);
                if (handler == null) {
                    handler = actions.get(action);
                }
                Object result;
                if (handler == null) {
                    result = failure("failure", "unknown action " + action);
                } else {
                    synchronized (this) {
                        result = handler.handle(call);
                    }
                }
                if (call.session != null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=" + call.session.sid + "; Path=/");
                }
                if (!(result instanceof JSONObject)) {
                    type = "text/plain; charset=utf-8";
                }
                reply = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
        exchange.close();
    }

    /** Starts a session with a fresh 32-character token; setup calls it. */
    public Session newSession() {
        Session session = new Session(randomText(24), randomText(32));
        sessions.put(session.sid, session);
        return session;
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] parts = pair.trim().split("=", 2);
                    if (parts.length == 2 && parts[0].equals(name)) {
                        return parts[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> formFields(String form) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private static void readBody(HttpExchange exchange, Call call) throws Exception {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        byte[] body = buffer.toByteArray();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            readParts(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), call);
        } else {
            call.params.putAll(formFields(new String(body, StandardCharsets.UTF_8)));
        }
    }

    private static void readParts(byte[] body, byte[] boundary, Call call) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                call.files.put(name, content);
                call.fileNames.put(name, fileName);
            } else if (name != null) {
                call.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Rows of a table newest first, as lists page them. */
    public static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        java.util.Collections.reverse(out);
        return out;
    }

    public static JSONArray array(List<JSONObject> rows) {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(row);
        }
        return out;
    }

    /** A shallow copy, so a reply can add keys without changing the stored row. */
    public static JSONObject copy(JSONObject row) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, row.get(key));
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in listening on " + server.getUrl());
    }
}
