/*
 * A plain stand-in for the ad server, NOT the real one. It answers the endpoints the SDK uses
 * (see shared/PROTOCOL.md) for local runs and tests, on loopback only. It keeps what it is told
 * (logins, installs, reads, analysis reports) and answers from that state plus the small data
 * folder beside this file (ad list, template list, app list, templates, images, one movie).
 * The data files write the server's address as {{BASE}} (and URL-encoded as {{BASE_ENC}});
 * both are replaced with this server's base URL when the data is loaded.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdServer {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String OK = "100000000";
    private static final String PARAM_ERROR = "202401001";
    private static final String AUTH_ERROR = "202403001";
    private static final String NOT_FOUND = "202404001";

    /** Endpoint path -> protocol name used in the record (PROTOCOL.md names). */
    private static final Map<String, String> ROUTES = new HashMap<String, String>();
    static {
        String[] table = {
            "/app/info", "A1", "/recommend/login", "LA1", "/recommend/login_check", "LA2",
            "/reward/login", "RA1", "/reward/login_check", "RA3", "/recommend/app/install", "L1",
            "/recommend/app/index", "L2", "/reward/app/index", "R3", "/recommend/app/click", "L5",
            "/recommend/app/start", "L6", "/recommend/read/check_all", "L11", "/recommend/read/regist", "L12",
            "/recommend/app/data", "L14", "/recommend/app/template", "L15", "/recommend/app/movie_end", "L16",
            "/analysis/regist", "AN1", "/analysis/list_regist", "AN2", "/analysis/click_regist", "AN3",
            "/analysis/movie_regist", "AN4"};
        for (int i = 0; i < table.length; i += 2) ROUTES.put(table[i], table[i + 1]);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final Path dataDir;
    private final String appsJson, adDataJson, templatesJson;
    private final List<Map<String, Object>> ads, apps;
    private final SecureRandom random = new SecureRandom();

    /** Issued session ids -> "recommend" or "reward:<user_id>". */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Ad ids reported as read through L12. */
    private final Set<Integer> readAdIds = ConcurrentHashMap.newKeySet();
    /** Every request in arrival order; guarded by itself. */
    private final List<Request> log = new ArrayList<Request>();

    private static final class Request {
        final String id, method, path;
        final List<String[]> params;

        Request(String id, String method, String path, List<String[]> params) {
            this.id = id; this.method = method; this.path = path; this.params = params;
        }

        String first(String name) {
            for (String[] p : params) if (p[0].equals(name)) return p[1];
            return null;
        }

        List<String> all(String name) {
            List<String> out = new ArrayList<String>();
            for (String[] p : params) if (p[0].equals(name)) out.add(p[1]);
            return out;
        }

        /** A parameter_error refusal when one of these is missing or empty. */
        void need(String... names) {
            for (String name : names) {
                String v = first(name);
                if (v == null || v.isEmpty()) throw new Refusal(PARAM_ERROR, "parameter_error", "missing parameter " + name);
            }
        }
    }

    /** An error answered as JSON with status false (HTTP 200, which is the only status the SDK reads). */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code, kind;

        Refusal(String code, String kind, String message) {
            super(message); this.code = code; this.kind = kind;
        }
    }

    private static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(String type, byte[] body) { this.type = type; this.body = body; }

        Reply(String type, String body) { this(type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** {@code http://localhost:<port>}, no trailing slash. */
    public String getBaseUrl() { return baseUrl; }

    /** One line per request in arrival order: "ID METHOD path name=value&..." (values decoded). */
    public List<String> getRecord() {
        List<String> out = new ArrayList<String>();
        synchronized (log) {
            for (Request r : log) {
                StringBuilder b = new StringBuilder(r.id + " " + r.method + " " + r.path);
                for (int i = 0; i < r.params.size(); i++) {
                    b.append(i == 0 ? " " : "&").append(r.params.get(i)[0]).append('=').append(r.params.get(i)[1]);
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    /** How many requests with this protocol name (e.g. "L1", "AN4", "FILE") were recorded. */
    public int count(String id) {
        int n = 0;
        synchronized (log) {
            for (Request r : log) if (r.id.equals(id)) n++;
        }
        return n;
    }

    /** Every value of parameter {@code name} sent to endpoint {@code id}, in arrival order. */
    public List<String> values(String id, String name) {
        List<String> out = new ArrayList<String>();
        synchronized (log) {
            for (Request r : log) if (r.id.equals(id)) out.addAll(r.all(name));
        }
        return out;
    }

    /** Ads of the ad list not yet reported read through L12 (what L11 answers). */
    public int getUnreadCount() {
        int n = 0;
        for (Map<String, Object> ad : ads) if (!readAdIds.contains(intOf(ad.get("ad_id")))) n++;
        return n;
    }

    public static void main(String[] args) throws IOException {
        AdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ad server stand-in at " + server.getBaseUrl() + " (data: " + server.dataDir + ")");
    }

    // ---------------------------------------------------------------- setup

    private AdServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://localhost:" + http.getAddress().getPort();
        dataDir = findDataDir();
        appsJson = readData("apps.json");
        adDataJson = readData("ad_data.json");
        templatesJson = readData("templates.json");
        apps = listOf(Json.parse(appsJson));
        ads = listOf(Json.parse(adDataJson));
        Json.parse(templatesJson); // fail early on a broken file
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "adserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** System property adserver.data, else stubs/adserver/data under the working directory, else beside the classes. */
    private static Path findDataDir() {
        List<Path> candidates = new ArrayList<Path>();
        String prop = System.getProperty("adserver.data");
        if (prop != null) candidates.add(Paths.get(prop));
        candidates.add(Paths.get("stubs", "adserver", "data"));
        try {
            candidates.add(Paths.get(AdServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("adserver/data"));
        } catch (Exception ignored) { // no code source: only the other candidates
        }
        for (Path p : candidates) {
            if (Files.isRegularFile(p.resolve("ad_data.json"))) return p.toAbsolutePath().normalize();
        }
        throw new IllegalStateException("ad server data folder not found; tried " + candidates
                + " (set -Dadserver.data=<dir>)");
    }

    private String readData(String name) throws IOException {
        String text = new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8)
                .replace("{{BASE_ENC}}", enc(baseUrl)).replace("{{BASE}}", baseUrl);
        int brace = text.indexOf('{') + 1; // every reply carries status and error_code (PROTOCOL 0.2)
        return text.substring(0, brace) + "\"status\":true,\"error_code\":\"" + OK + "\", " + text.substring(brace);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOf(Object json) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : (List<Object>) ((Map<String, Object>) json).get("list")) out.add((Map<String, Object>) o);
        return out;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            List<String[]> params = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(method)) params.addAll(parseForm(readBody(ex.getRequestBody())));
            String id = ROUTES.get(path);
            if (id == null) {
                boolean file = path.startsWith("/img/") || path.startsWith("/movie/")
                        || path.startsWith("/template/") || path.startsWith("/store/");
                id = file ? "FILE" : "UNKNOWN";
            }
            Request req = new Request(id, method, path, params);
            synchronized (log) {
                log.add(req);
            }
            try {
                reply = answer(req, sessionOf(ex));
            } catch (Refusal r) {
                reply = json(false, r.code, "kind", r.kind, "message", r.getMessage());
            }
        } catch (Exception e) {
            reply = json(false, "500000000", "kind", "server_error", "message", String.valueOf(e));
            reply.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply answer(Request req, String sid) throws IOException {
        switch (req.id) {
            case "A1":
                req.need("ua_appli_id");
                return new Reply(JSON, appsJson);
            case "LA1":
            case "RA1":
                return login(req);
            case "LA2":
            case "RA3":
                return json(true, OK, "login_status", sid != null);
            case "L1":
                req.need("ua_appli_id");
                return json(true, OK, "install_count", count("L1"));
            case "L2":
                return page("Recommended apps", recommendList(req));
            case "R3":
                return page("Reward apps", rewardList(req));
            case "L5":
                return click(req);
            case "L6": {
                Map<String, Object> ad = findAd(req);
                return page("Start app", "<p>Starting " + esc(ad == null ? "the app" : str(ad.get("title"))) + ".</p>");
            }
            case "L11":
                req.need("ad_model");
                needLogin(sid);
                return json(true, OK, "unread_count", getUnreadCount());
            case "L12":
                req.need("ad_type", "ad_id_list[]");
                for (String v : req.all("ad_id_list[]")) {
                    if (v.trim().matches("\\d{1,9}")) readAdIds.add(Integer.valueOf(v.trim())); // others: record only
                }
                return json(true, OK, "unread_count", getUnreadCount());
            case "L14":
                needLogin(sid);
                return new Reply(JSON, adDataJson);
            case "L15":
                needLogin(sid);
                return new Reply(JSON, templatesJson);
            case "L16":
                return movieEnd(req);
            case "AN1":
                req.need("udid", "action_type");
                return json(true, OK);
            case "AN2":
                req.need("impression_id", "ad_location");
                needLogin(sid);
                return json(true, OK);
            case "AN3":
                req.need("appli_id_to");
                needLogin(sid);
                return json(true, OK);
            case "AN4":
                req.need("status");
                return json(true, OK);
            case "FILE":
                return req.path.startsWith("/store/") ? store(req.path.substring("/store/".length())) : file(req.path);
            default:
                return notFound(req.path);
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** LA1/RA1: POST answers JSON, GET is the WebView login page that redirects to rturl. Both set the cookie. */
    private Reply login(Request req) {
        boolean reward = "RA1".equals(req.id);
        boolean post = "POST".equals(req.method);
        if (post) req.need(reward ? new String[] {"udid", "user_id"} : new String[] {"udid"});
        String rturl = req.first("rturl"); // may appear twice; the first one counts
        if (!post && rturl != null && !isLoopbackHttp(rturl)) {
            throw new Refusal(PARAM_ERROR, "parameter_error", "rturl must point at this machine");
        }
        String sid = newSid();
        sessions.put(sid, reward ? "reward:" + req.first("user_id") : "recommend");
        Reply reply;
        if (post) {
            reply = json(true, OK);
        } else if (rturl != null) {
            reply = new Reply("text/html; charset=UTF-8", "<a href=\"" + esc(rturl) + "\">continue</a>");
            reply.status = 302;
            reply.headers.put("Location", rturl);
        } else {
            reply = page("Login", "<p>Logged in.</p>");
        }
        reply.headers.put("Set-Cookie", "sid=" + sid + "; Path=/");
        return reply;
    }

    private String recommendList(Request req) {
        List<String> installed = req.all("install_ad_id_list[]");
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> ad : ads) {
            String adId = str(ad.get("ad_id"));
            boolean inst = installed.contains(adId);
            String query = "?ad_id_to=" + adId + "&appli_id_to=" + enc(str(ad.get("appli_id")))
                    + "&ad_location=" + enc(str(req.first("ad_location"))) + "&ad_model=" + enc(str(req.first("ad_model")));
            b.append("<li>").append(esc(str(ad.get("title")))).append(inst ? " [installed] " : " ")
                    .append("<a href=\"").append(esc(baseUrl + (inst ? "/recommend/app/start" : "/recommend/app/click") + query))
                    .append("\">").append(inst ? "start" : "get").append("</a></li>");
        }
        return b.append("</ul>").toString();
    }

    private String rewardList(Request req) {
        List<String> installed = req.all("appli_id_list[]");
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> app : apps) {
            String id = str(app.get("appli_id"));
            boolean inst = installed.contains(id);
            b.append("<li>").append(esc(str(app.get("title")))).append(inst ? " [installed]" : "")
                    .append(" <a href=\"").append(esc(baseUrl + "/store/" + enc(id))).append("\">store</a></li>");
        }
        return b.append("</ul>").toString();
    }

    /** L5: the click is in the record; send the WebView on to the ad's store page. */
    private Reply click(Request req) {
        Map<String, Object> ad = findAd(req);
        if (ad == null) return page("Click", "<p>Click recorded; no matching ad.</p>");
        Reply reply = new Reply("text/html; charset=UTF-8", "");
        reply.status = 302;
        reply.headers.put("Location", str(ad.get("target_url")));
        return reply;
    }

    private Reply movieEnd(Request req) {
        Map<String, Object> ad = findAd(req);
        String poster = ad == null ? "" : str(ad.get("poster_url_rect"));
        return page("Movie end", (ad == null ? "" : "<p>" + esc(str(ad.get("title"))) + "</p>")
                + (poster.isEmpty() ? "" : "<p><img src=\"" + esc(poster) + "\"></p>")
                + "<p><a href=\"valdelix://ext-app:80/movie\">play again</a></p>"
                + "<p><a href=\"valdelix://ext-app:80/store\">get the app</a></p>"
                + "<p><a href=\"valdelix://ext-app:80/close\">close</a></p>");
    }

    private Reply store(String appliId) {
        for (Map<String, Object> app : apps) {
            if (str(app.get("appli_id")).equals(dec(appliId))) {
                return page("Store", "<h2>" + esc(str(app.get("title"))) + "</h2><p>" + esc(str(app.get("default_package")))
                        + "</p><p>(a stand-in store page)</p>");
            }
        }
        return notFound("/store/" + appliId);
    }

    /** A static file under the data folder: /template/.., /img/.., /movie/.. */
    private Reply file(String rawPath) throws IOException {
        String rel = dec(rawPath).substring(1);
        Path p = dataDir.resolve(rel).normalize();
        Path root = dataDir.resolve(rel.substring(0, rel.indexOf('/'))); // stay inside img/, movie/ or template/
        if (!p.startsWith(root) || !Files.isRegularFile(p)) return notFound(rawPath);
        String name = p.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
        return new Reply(type, Files.readAllBytes(p));
    }

    // ---------------------------------------------------------------- helpers

    /** The ad named by ad_id_to (or ad_id), else by appli_id_to. */
    private Map<String, Object> findAd(Request req) {
        String adId = req.first("ad_id_to") != null ? req.first("ad_id_to") : req.first("ad_id");
        String appliId = req.first("appli_id_to");
        for (Map<String, Object> ad : ads) if (adId != null && str(ad.get("ad_id")).equals(adId)) return ad;
        for (Map<String, Object> ad : ads) if (appliId != null && str(ad.get("appli_id")).equals(appliId)) return ad;
        return null;
    }

    private void needLogin(String sid) {
        if (sid == null) throw new Refusal(AUTH_ERROR, "auth_error", "not logged in");
    }

    /** The request's sid cookie if this server issued it, else null. */
    private String sessionOf(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String c = part.trim();
                if (c.startsWith("sid=") && sessions.containsKey(c.substring(4))) return c.substring(4);
            }
        }
        return null;
    }

    private String newSid() {
        return new BigInteger(128, random).toString(16);
    }

    /** The login page only sends the WebView on to pages on this machine. */
    private static boolean isLoopbackHttp(String url) {
        return url.matches("(?i)https?://(localhost|127\\.[0-9.]+|\\[::1\\])(:[0-9]+)?([/?#].*)?");
    }

    /** {"status":..,"error_code":"..", then name/value pairs}. */
    private static Reply json(boolean status, String code, Object... kv) {
        StringBuilder b = new StringBuilder("{\"status\":" + status + ",\"error_code\":\"" + code + "\"");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            b.append(",\"").append(kv[i]).append("\":");
            if (v instanceof Boolean || v instanceof Number) b.append(v);
            else b.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return new Reply(JSON, b.append('}').toString());
    }

    private static Reply page(String title, String body) {
        return new Reply("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static Reply notFound(String path) {
        Reply r = json(false, NOT_FOUND, "kind", "not_found", "message", "no such path " + path);
        r.status = 404;
        return r;
    }

    private static List<String[]> parseForm(String s) {
        List<String[]> out = new ArrayList<String[]>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.add(eq < 0 ? new String[] {dec(pair), ""} : new String[] {dec(pair.substring(0, eq)), dec(pair.substring(eq + 1))});
        }
        return out;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** URL-decodes, keeping the text as it is when it is not valid encoding (GET values may arrive raw). */
    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text of a JSON value; whole numbers without ".0"; null as "". */
    private static String str(Object v) {
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    private static int intOf(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(str(v).trim());
    }

    /** Just enough JSON reading for the data files: objects, arrays, strings, numbers, booleans, null. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.accept(' '); // skips trailing whitespace
            if (j.i != s.length()) throw j.error();
            return v;
        }

        private Object value() {
            if (accept('{')) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                if (accept('}')) return m;
                do {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (accept(','));
                expect('}');
                return m;
            }
            if (accept('[')) {
                List<Object> l = new ArrayList<Object>();
                if (accept(']')) return l;
                do l.add(value()); while (accept(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error();
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') b.append(c);
                else if (s.charAt(i) == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 5; }
                else { char e = s.charAt(i++); b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e); }
            }
            return b.toString();
        }

        /** Skips whitespace, then takes c if it is next. */
        private boolean accept(char c) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON in ad server data at offset " + i);
        }
    }
}
