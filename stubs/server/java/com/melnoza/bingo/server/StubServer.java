/*
 * Stand-in for the app's backend, which cannot be had here: a small working server on the JDK's
 * com.sun.net.httpserver with its state in memory. It answers the "API/..." paths that the app posts
 * to (AccountApi, ContentApi) and serves back the files uploaded to it. What an operator would set
 * comes from operator.properties beside it. Start it alone with: StubServer [port]
 */
package com.melnoza.bingo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One endpoint: reads the request, answers the JSON reply. */
    public interface Handler {
        JSONObject handle(Req req) throws Exception;
    }

    /** A file sent in a multipart form. */
    public static class Upload {
        public String fileName;
        public byte[] data;
    }

    /** A posted form: its fields and its files. */
    public static class Req {
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, List<Upload>> files = new HashMap<>();

        public String s(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }

        public int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The files sent in this form field (none: an empty list). */
        public List<Upload> uploads(String field) {
            List<Upload> list = files.get(field);
            return list == null ? new ArrayList<>() : list;
        }
    }

    /** Tables of rows kept as JSON objects in the shape the app reads them; each row gets an int "id". */
    public static class Db {
        private final Map<String, List<JSONObject>> tables = new HashMap<>();
        private int nextId = 1;

        public synchronized List<JSONObject> all(String table) {
            return tables.computeIfAbsent(table, t -> new ArrayList<>());
        }

        public synchronized JSONObject insert(String table, JSONObject row) throws Exception {
            row.put("id", nextId++);
            all(table).add(0, row);
            return row;
        }

        public synchronized JSONObject byId(String table, int id) {
            for (JSONObject row : all(table)) {
                if (row.optInt("id") == id) return row;
            }
            return null;
        }

        public synchronized List<JSONObject> where(String table, Predicate<JSONObject> test) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject row : all(table)) {
                if (test.test(row)) out.add(row);
            }
            return out;
        }

        public synchronized JSONObject first(String table, Predicate<JSONObject> test) {
            List<JSONObject> rows = where(table, test);
            return rows.isEmpty() ? null : rows.get(0);
        }

        public synchronized void remove(String table, Predicate<JSONObject> test) {
            all(table).removeIf(test);
        }

        /** Removes the rows whose id is in the app's "a,b," list, and answers them. */
        public synchronized List<JSONObject> removeIds(String table, String idList) {
            List<Integer> ids = ids(idList);
            List<JSONObject> removed = where(table, row -> ids.contains(row.optInt("id")));
            all(table).removeAll(removed);
            return removed;
        }
    }

    public final Db db = new Db();
    public final Properties data = new Properties();
    /** Files served back at their relative path: uploads and the operator's pages. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;
    private int uploads;

    public StubServer() {
        try (InputStream in = StubServer.class.getResourceAsStream("/operator.properties")) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("operator.properties", e);
        }
        AccountApi.register(this);
        ContentApi.register(this);
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Starts on the port (0 = a free one) of this machine and answers the port. */
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** Keeps an uploaded file and answers the relative URL at which it is served. */
    public synchronized String store(Upload upload) {
        String name = upload.fileName == null ? "" : upload.fileName;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        String path = "upload/" + (++uploads) + ext;
        files.put(path, upload.data);
        return path;
    }

    public static JSONObject ok(String msg) throws Exception {
        return new JSONObject().put("Status", "y").put("Msg", msg).put("PageTotal", 0);
    }

    public static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("Status", "n").put("Msg", msg).put("PageTotal", 0);
    }

    /**
     * One page of rows ("page" 1-based, "pageindex" the page size), PageTotal the count of all rows;
     * no rows: a failure that still carries an empty Data.
     */
    public static JSONObject page(List<JSONObject> rows, Req req) throws Exception {
        if (rows.isEmpty()) return fail("暂无数据").put("Data", new JSONArray());
        int size = req.i("pageindex") > 0 ? req.i("pageindex") : 10;
        int from = (Math.max(req.i("page"), 1) - 1) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) out.put(rows.get(i));
        return ok("成功").put("Data", out).put("PageTotal", rows.size());
    }

    /** The ids of a "8,5," list; empty pieces are skipped. */
    public static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        for (String part : text.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // the empty piece after the last comma
            }
        }
        return ids;
    }

    /** An amount of money the app sent, or null when it is no number. */
    public static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void exchange(HttpExchange ex) {
        try (ex) {
            // from the raw target: URI would read the "NewsArticle" of "//NewsArticle/About" as a host
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("^/+", "").replaceAll("/+", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] out;
            String type;
            Handler handler = routes.get(path);
            if (handler != null) {
                Req req = new Req();
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("multipart/form-data")) {
                    parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), req);
                } else {
                    parseQuery(new String(body, StandardCharsets.UTF_8), req);
                }
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) parseQuery(query, req);
                JSONObject reply;
                synchronized (this) {
                    reply = handler.handle(req);
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (files.containsKey(path)) {
                out = files.get(path);
                type = path.endsWith(".html") || !path.contains(".") ? "text/html; charset=utf-8" : "application/octet-stream";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseQuery(String query, Req req) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            req.form.put(key, value);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // past the CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                req.form.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                Upload upload = new Upload();
                upload.fileName = fileName;
                upload.data = content;
                req.files.computeIfAbsent(name, k -> new ArrayList<>()).add(upload);
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("bingo.port", 8080));
        System.out.println("server stand-in on http://127.0.0.1:" + port + "/");
    }
}
