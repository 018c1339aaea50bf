// Stand-in for the app's back end ("app_server": the PHP endpoints named in com.dalritor.teka.Const),
// which can't be had here. It binds 127.0.0.1 only and answers from app_server.json beside it,
// computing every answer from the request (server, language, ids, page). Mails go as .eml files to
// the outbox folder; the PNGs and PDFs the data names are made on request.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is routed by path in handle: the server list path gives every server with its
 * languages, a path named in the data gives a generated PNG or PDF, share.php gives an HTML page,
 * and the other .php names under /app_server/{server_id}/ go through api. A missing entry or path
 * answers 404, a bad or missing parameter 400 and any other failure 500, each with a JSON body
 * whose status is "error". start fills the static data and FILES before any request is served. loc
 * picks the request's language, falling back to "en", and turns each file name in FILES into an
 * absolute URL.
 */
public class AppServer {

    public static final String API_PATH = "/api/available_server.php";
    private static final Pattern ROUTE = Pattern.compile("/app_server/(\\w+)/(\\w+)\\.php");
    private static final Set<String> FILES = new HashSet<String>(); // "img/p1.png", "pdf/p1.pdf" ...
    private static final AtomicInteger MAILS = new AtomicInteger();
    private static String base;
    private static JSONObject data;

    /**
     * Starts the server once per JVM (port 0 = a free port) and returns its base URL. A system
     * property remembers it, so a copy of this class in another class loader gets the same one.
     */
    public static synchronized String start(int port) {
        String running = System.getProperty("teka.appserver.base");
        if (running != null) {
            return running;
        }
        try {
            InputStream in = AppServer.class.getResourceAsStream("app_server.json");
            if (in == null) {
                throw new IllegalStateException("appserver/app_server.json is not on the class path");
            }
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            data = new JSONObject(text);
            Matcher m = Pattern.compile("\"((img|pdf)/[\\w-]+\\.(png|pdf))\"").matcher(text);
            while (m.find()) {
                FILES.add(m.group(1));
            }
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", AppServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "appserver");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, the server's own dispatcher thread is a daemon too, so
            // it does not keep the JVM alive after the tests.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("teka.appserver.base", base);
            return base;
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("app server failed to start", e);
        }
    }

    public static File outbox() {
        return new File(System.getProperty("teka.outbox", "target/outbox"));
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            Map<String, String> q = params(x);
            Matcher m = ROUTE.matcher(path);
            if (path.equals(API_PATH)) {
                out = servers().toString().getBytes(StandardCharsets.UTF_8);
            } else if (FILES.contains(path.substring(1))) {
                boolean png = path.endsWith(".png");
                type = png ? "image/png" : "application/pdf";
                out = png ? png(path) : pdf(path.substring(1));
            } else if (m.matches() && m.group(2).equals("share")) {
                find("servers", "server_id", m.group(1));
                type = "text/html; charset=utf-8";
                out = share(q).getBytes(StandardCharsets.UTF_8);
            } else if (m.matches()) {
                out = api(find("servers", "server_id", m.group(1)), m.group(2), q).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new NoSuchElementException("no such path: " + path);
            }
        } catch (NoSuchElementException e) {
            code = 404;
            out = error(e);
        } catch (IllegalArgumentException e) {
            code = 400;
            out = error(e);
        } catch (Exception e) {
            code = 500;
            out = error(e);
        }
        x.getResponseHeaders().set("Content-Type", code == 200 ? type : "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private static byte[] error(Exception e) {
        return ("{\"status\":\"error\",\"description\":" + JSONObject.quote(e.getMessage() != null ? e.getMessage() : e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject servers() throws JSONException {
        JSONArray list = new JSONArray(), all = data.getJSONArray("servers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            JSONArray langs = new JSONArray(), codes = s.getJSONArray("languages");
            for (int j = 0; j < codes.length(); j++) {
                langs.put(find("languages", "language_code", codes.getString(j)));
            }
            list.put(new JSONObject().put("server_id", s.get("server_id")).put("server_name", s.get("server_name"))
                    .put("server_url", serverUrl(s)).put("language_list", langs));
        }
        return ok().put("server_list", list);
    }

    private static JSONObject api(JSONObject srv, String name, Map<String, String> q) throws Exception {
        if (!Arrays.asList("text_label", "catalog", "productlist", "product", "tubelist", "tube", "news", "camera",
                "location", "share_email").contains(name)) {
            throw new NoSuchElementException("no such service: " + name + ".php");
        }
        String lang = req(q, "language_code");
        if (!srv.getJSONArray("languages").toString().contains("\"" + lang + "\"")) {
            throw new IllegalArgumentException("language_code not offered by this server: " + lang);
        }
        JSONObject r = ok();
        if (name.equals("text_label")) {
            return r.put("text_label", loc(data.get("labels"), lang));
        } else if (name.equals("catalog")) {
            return r.put("catalog", loc(data.get("catalog"), lang));
        } else if (name.equals("productlist")) {
            String id = req(q, "catalog_id");
            JSONObject cat = find("catalog", "catalog_id", id);
            String pg = req(q, "page");
            if (!pg.matches("[1-9]\\d{0,5}")) {
                throw new IllegalArgumentException("page must be a number from 1: " + pg);
            }
            int page = Integer.parseInt(pg), per = data.getInt("numpage"), n = 0;
            JSONArray all = data.getJSONArray("products"), list = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("catalog_id").equals(id) && n++ / per == page - 1) {
                    list.put(item(all.getJSONObject(i), lang, null));
                }
            }
            return r.put("totalpage", Math.max(1, (n + per - 1) / per)).put("currentpage", page).put("numpage", per)
                    .put("catalog_name", loc(cat.get("catalog_name"), lang)).put("productlist", list);
        } else if (name.equals("product")) {
            return r.put("product", new JSONArray().put(item(find("products", "row_id", req(q, "row_pd")), lang, srv)));
        } else if (name.equals("tubelist")) {
            JSONArray all = data.getJSONArray("tubes"), list = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                list.put(tube(all.getJSONObject(i), lang));
            }
            return r.put("tubelist", list);
        } else if (name.equals("tube")) {
            return r.put("tube", tube(find("tubes", "row_id", req(q, "tube_id")), lang));
        } else if (name.equals("news")) {
            JSONArray list = (JSONArray) loc(data.get("news"), lang);
            return r.put("totalpage", 1).put("currentpage", 1).put("numpage", list.length()).put("newslist", list);
        } else if (name.equals("camera")) {
            JSONObject t = data.getJSONObject("tryme");
            JSONArray ids = t.getJSONArray("product"), texts = (JSONArray) loc(t.get("text"), lang);
            JSONArray products = new JSONArray(), stamps = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject p = (JSONObject) loc(find("products", "row_id", ids.getString(i)), lang);
                products.put(new JSONObject().put("image_cover", p.get("image_cover")).put("image_large", p.get("image_large")));
            }
            for (int i = 0; i < texts.length(); i++) {
                stamps.put(new JSONObject().put("image_cover", texts.get(i)).put("image_large", texts.get(i)));
            }
            return r.put("update_date", t.get("update_date"))
                    .put("pic_for_camera", new JSONObject().put("product", products).put("text", stamps));
        } else if (name.equals("location")) {
            return r.put("locationlist", loc(data.get("stores"), lang));
        }
        return mail(srv, q, lang);
    }

    /** A product as productlist.php lists it (srv null) or as product.php gives it. */
    private static JSONObject item(JSONObject raw, String lang, JSONObject srv) throws JSONException {
        JSONObject p = (JSONObject) loc(raw, lang), e = new JSONObject();
        for (String k : new String[] {"row_id", "pd_name", "image_cover", "image_large", "detail"}) {
            e.put(k, p.get(k));
        }
        JSONArray dim = p.getJSONArray("dimension"), man = p.getJSONArray("manual");
        boolean isNew = p.optBoolean("new");
        if (srv == null) {
            return e.put("dimension", dim).put("manual", man).put("is_new", String.valueOf(isNew));
        }
        String manualPdf = p.optString("manual_pdf"), text = text(p.getString("detail"));
        return e.put("pdf", p.optString("pdf")).put("manual_pdf", manualPdf)
                .put("dimension", paths(dim, "dimension_path")).put("manual", paths(man, "manual_path"))
                .put("is_new", isNew ? "1" : "0").put("is_manual_pdf", String.valueOf(!manualPdf.isEmpty()))
                .put("catalog_id", p.get("catalog_id")).put("share_text", text)
                .put("share_link", serverUrl(srv) + "/share.php?title=" + enc(p.getString("pd_name"))
                        + "&description=" + enc(text) + "&image=" + enc(p.getString("image_cover")));
    }

    private static JSONArray paths(JSONArray list, String key) throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            r.put(new JSONObject().put(key, list.get(i)));
        }
        return r;
    }

    private static JSONObject tube(JSONObject raw, String lang) throws JSONException {
        JSONObject t = (JSONObject) loc(raw, lang);
        JSONObject p = (JSONObject) loc(find("products", "row_id", t.getString("pd_id")), lang);
        return t.put("model_name", p.get("pd_name")).put("pd_image_cover", p.get("image_cover"));
    }

    /** Writes the product's mail to the outbox, as the real back end would send it. */
    private static JSONObject mail(JSONObject srv, Map<String, String> q, String lang) throws Exception {
        JSONObject p = item(find("products", "row_id", req(q, "row_pd")), lang, srv);
        String to = req(q, "email_target");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) {
            throw new IllegalArgumentException("malformed email_target: " + to);
        }
        JSONObject labels = (JSONObject) loc(data.get("labels"), lang);
        String name = p.getString("pd_name");
        String mail = "To: " + to + "\r\nFrom: " + labels.getString("contact_email") + "\r\nSubject: " + name
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + name + "\r\n\r\n"
                + p.getString("share_text") + "\r\n\r\n" + p.getString("image_large") + "\r\n";
        File dir = outbox();
        dir.mkdirs();
        File f = new File(dir, System.currentTimeMillis() + "-" + MAILS.incrementAndGet() + ".eml");
        Files.write(f.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        return ok().put("description", "mail sent to " + to);
    }

    private static String share(Map<String, String> q) {
        String t = esc(req(q, "title")), d = esc(opt(q, "description")), i = esc(opt(q, "image"));
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + t + "</title>\n"
                + "<meta property=\"og:title\" content=\"" + t + "\">\n<meta property=\"og:description\" content=\"" + d
                + "\">\n<meta property=\"og:image\" content=\"" + i + "\">\n</head>\n<body><h1>" + t + "</h1>\n<p>" + d
                + "</p>\n<img src=\"" + i + "\" alt=\"" + t + "\">\n</body></html>\n";
    }

    /** A solid-colour PNG, its colour taken from the name. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), path.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF naming the product whose pdf or manual_pdf this is. */
    private static byte[] pdf(String path) throws JSONException {
        String title = path;
        JSONArray all = data.getJSONArray("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (path.equals(p.optString("pdf")) || path.equals(p.optString("manual_pdf"))) {
                title = "Teka " + p.getString("pd_name") + (path.equals(p.optString("pdf")) ? "" : " - Manual");
            }
        }
        String text = "BT /F1 24 Tf 72 760 Td (" + title.replaceAll("[^ -~]", "?").replaceAll("([\\\\()])", "\\\\$1") + ") Tj ET";
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
            "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Picks the request's language in {"en": …, "th": …} values and makes img/ and pdf/ paths absolute. */
    private static Object loc(Object v, String lang) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, r = new JSONObject();
            if (o.has("en")) {
                return loc(o.has(lang) ? o.get(lang) : o.get("en"), lang);
            }
            for (Iterator<String> i = o.keys(); i.hasNext();) {
                String k = i.next();
                r.put(k, loc(o.get(k), lang));
            }
            return r;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v, r = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                r.put(loc(a.get(i), lang));
            }
            return r;
        }
        return v instanceof String && FILES.contains(v) ? base + "/" + v : v;
    }

    private static JSONObject find(String section, String key, String id) throws JSONException {
        JSONArray all = data.getJSONArray(section);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new NoSuchElementException("no " + section + " with " + key + " " + id);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "success").put("description", "");
    }

    private static String serverUrl(JSONObject srv) throws JSONException {
        return base + "/app_server/" + srv.getString("server_id");
    }

    private static String req(Map<String, String> q, String key) {
        String v = opt(q, key);
        if (v.isEmpty()) {
            throw new IllegalArgumentException("missing parameter: " + key);
        }
        return v;
    }

    private static String opt(Map<String, String> q, String key) {
        return q.containsKey(key) ? q.get(key).trim() : "";
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        String query = x.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : all.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String text(String html) {
        return html.replaceAll("</?(p|br|div|li)\\b[^>]*>", " ").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
