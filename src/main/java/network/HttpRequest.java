/*
 * Sends one POST and returns the reply body as UTF-8 text. Setters, addParam and addFile gather
 * the request, and execute runs perform on the caller's thread or on a new one. perform rewrites
 * the URL through target, sends and later stores cookies in the static jar, and builds the whole
 * body in memory before sending it. It reads the reply body whether the status is success or
 * error. params and files are never cleared, and each file stream is closed once its bytes are
 * copied.
 */
package network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One blocking POST to the server (callers run it off the UI thread): form fields, and file parts
 * when a file is added or multipart is asked for. The session cookie the server sets is kept for
 * every later request. When the system property "app.server" is set (e.g. http://127.0.0.1:8765),
 * it replaces the scheme and host of every URL.
 */
public class HttpRequest {

    /** All hosts are one backend, so one jar of cookies serves every cookie domain. */
    private static final Map<String, String> cookies = new LinkedHashMap<>();

    private String url;
    private boolean useCookie;
    private boolean multipart;
    private boolean async;
    /**
     * Kept in insertion order, with duplicates allowed; each entry is {name, value}.
     */
    private final List<String[]> params = new ArrayList<>();
    /**
     * Each entry is {field name, file name, InputStream}.
     */
    private final List<Object[]> files = new ArrayList<>();
    private String response;

    /**
     * The context is not used.
     */
    public HttpRequest(Context context) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** One jar serves every domain (see cookies), so the domain needs no keeping. */
    public void setCookieDomain(String cookieDomain) {
    }

    /** Keeps the session: sends the stored cookies and stores the ones the reply sets. */
    public void setSecure(boolean useCookie) {
        this.useCookie = useCookie;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /** The request runs on its own thread and execute returns at once; the reply is not read. */
    public void setAsync(boolean async) {
        this.async = async;
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    /** The field name and the file name come joined by a comma: "img[0],photo.jpg". */
    public void addFile(String fieldAndName, InputStream in) {
        // Splits at the first comma, so "img[0],a,b.jpg" gives field img[0] and file name a,b.jpg;
        // a string with no comma makes substring(0, -1) throw.
        int comma = fieldAndName.indexOf(',');
        files.add(new Object[]{fieldAndName.substring(0, comma), fieldAndName.substring(comma + 1), in});
    }

    public String getResponse() {
        return response;
    }

    /** Sends the request and returns the reply body, or null when it failed. */
    public String execute() {
        // The background result is discarded, so response stays null and getResponse returns
        // nothing for an async request.
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    perform();
                }
            }).start();
            return null;
        }
        response = perform();
        return response;
    }

    static String target(String url) {
        String server = System.getProperty("app.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int path = url.indexOf('/', start);
        return server + (path < 0 ? "/" : url.substring(path));
    }

    private String perform() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target(url)).openConnection();
            // Ten seconds to connect and thirty to read; a timeout throws, and perform then
            // returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            if (useCookie) {
                // The jar is read under its lock because requests on other threads may be storing
                // cookies at the same moment.
                synchronized (cookies) {
                    StringBuilder header = new StringBuilder();
                    for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                        // Stored cookies are joined as "a=1; b=2" in the order they were first
                        // stored; an empty jar sends no Cookie header.
                        header.append(header.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
                    }
                    if (header.length() > 0) {
                        connection.setRequestProperty("Cookie", header.toString());
                    }
                }
            }

            // The whole body, file bytes included, is assembled in memory before the connection's
            // output stream is opened.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Any added file forces multipart, even when setMultipart was never called.
            if (multipart || !files.isEmpty()) {
                // nanoTime varies the boundary per request; fields are written first, then files,
                // then the closing "--boundary--" line.
                String boundary = "----form" + System.nanoTime();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                for (String[] param : params) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n" + param[1] + "\r\n");
                }
                for (Object[] file : files) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + file[1]
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    InputStream in = (InputStream) file[2];
                    try {
                        copy(in, body);
                    } finally {
                        in.close();
                    }
                    write(body, "\r\n");
                }
                write(body, "--" + boundary + "--\r\n");
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                StringBuilder form = new StringBuilder();
                for (String[] param : params) {
                    // A null value is sent as empty: fields a="x y" and b=null encode to
                    // "a=x+y&b=".
                    form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                            .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
                }
                write(body, form.toString());
            }
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            // Closing the output completes the request, and reading the header fields next waits
            // for the reply.
            out.close();

            if (useCookie) {
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // Header names are compared without regard to case; the status line's null key
                    // never matches.
                    if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        continue;
                    }
                    synchronized (cookies) {
                        for (String setCookie : header.getValue()) {
                            // Only the name=value part before the first ';' is kept, so Path,
                            // Expires and other attributes are dropped and stored cookies never
                            // expire. Splitting at the first '=' lets values contain '='. A pair
                            // with no name or no '=' is skipped, and a repeated name replaces the
                            // old value.
                            String pair = setCookie.split(";", 2)[0];
                            int eq = pair.indexOf('=');
                            if (eq > 0) {
                                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                            }
                        }
                    }
                }
            }

            // A status of 400 or more returns its error body as text instead of null; a null error
            // stream yields an empty string.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, reply);
                in.close();
            }
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, the normal return and failures alike.
                connection.disconnect();
            }
        }
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
