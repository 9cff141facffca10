/*
 * Stand-in for the iJugou server: a small working replacement of the server that the app talks
 * to through com.evvonia.ijugou.util.HttpHelper. It is not served anywhere; it exists so that the
 * app can be started and run (in Robolectric, or by hand) against 127.0.0.1.
 *
 * Start it alone, from the project's root (Java 17 single-file launch):
 *     java stubs/server/ijugou/server/StubServer.java <port> [data file]
 * From tests: StubServer server = StubServer.start(0);  ...  server.port();
 *
 * It is seeded from stubs/server/data.txt (scenes, shows, stars, products, shops; the format is
 * described at the top of that file). Accounts are made by registration and kept in memory.
 * Mail (account activation, password reset) is not sent: it is printed and kept, see lastMail().
 * JDK only: com.sun.net.httpserver, javax.crypto, java.security.
 */
package ijugou.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private static final int PAGE = 10; // the app asks for 10 items at a time and stops on fewer
    private static final String UNAUTHORIZED = "Unauthorized";
    private static final String NO_ACCOUNT = "User account is not existed.";
    private static final String NO_PRODUCT = "Product is not existed.";
    /** The URLs that carry an access_token (besides /avatar). */
    private static final Set<String> WITH_TOKEN = new HashSet<>(Arrays.asList("/tag_list", "/scene", "/product",
            "/product_list", "/get_counters", "/update_share", "/app_usage", "/get_favorite", "/set_favorite",
            "/cancel_favorite", "/truncate_favorite", "/get_history", "/truncate_history", "/reset_profile",
            "/reset_password", "/upload_photo"));

    static class Show { String name, category; }
    static class Star { String name, gender; }
    static class Scene {
        String sid, show, celebrity; int season, episode, width, height; boolean homepage;
        List<Product> products = new ArrayList<>();
    }
    static class Product {
        String pid, category, title, description; int shares;
        List<Shop> shops = new ArrayList<>();
    }
    static class Shop { String sid, source, price; Product product; }
    static class Account {
        String email, name, gender = "", birthday = "", location = "", salt, hash, key;
        boolean active; byte[] avatar;
        LinkedHashMap<String, Long> favorites = new LinkedHashMap<>(); // pid -> time, oldest first
        LinkedHashMap<String, Long> history = new LinkedHashMap<>();   // sid -> time, oldest first
    }
    static class Session { Account account; long expires; } // account null: a guest
    static class Reply {
        int status; String type; byte[] body;
        Reply(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }
    /** A piece of JSON written as it is. */
    static class Raw { final String s; Raw(String s) { this.s = s; } public String toString() { return s; } }

    private final LinkedHashMap<String, String> versions = new LinkedHashMap<>();
    private final List<Show> shows = new ArrayList<>();
    private final List<Star> stars = new ArrayList<>();
    private final List<Scene> scenes = new ArrayList<>();
    private final LinkedHashMap<String, Scene> sceneById = new LinkedHashMap<>();
    private final LinkedHashMap<String, Product> productById = new LinkedHashMap<>();
    private final Map<String, Shop> shopById = new HashMap<>();

    private final Map<String, Account> accounts = new HashMap<>();       // by lower-case e-mail
    private final Map<String, Session> sessions = new HashMap<>();       // by access_token
    private final Map<String, String[]> mailCodes = new HashMap<>();     // code -> {action, e-mail}
    private final Map<String, String> mails = new HashMap<>();           // e-mail -> last mail
    private final List<Map<String, String>> usages = new ArrayList<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private long tokenLifetime = 30 * 60 * 1000L; // the app logs in again every 10 minutes
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private ExecutorService workers;

    // ---------------------------------------------------------------- starting and stopping

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/ijugou/server/StubServer.java <port> [data file]");
            System.exit(2);
        }
        File data = args.length > 1 ? new File(args[1]) : defaultDataFile();
        StubServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("iJugou stand-in server on http://127.0.0.1:" + server.port() + " (data " + data + ")");
    }

    /** Starts on 127.0.0.1 and the given port (0: a free port) with the default data file. */
    public static StubServer start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static StubServer start(int port, File data) throws IOException {
        StubServer server = new StubServer();
        server.load(data);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.workers);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }


    /** stubs/server/data.txt under the working directory, else beside this source file. */
    static File defaultDataFile() {
        File f = new File("stubs/server/data.txt");
        if (f.isFile()) return f;
        for (String arg : System.getProperty("sun.java.command", "").split(" ")) // single-file launch
            if (arg.endsWith("StubServer.java")) {
                File g = new File(new File(arg).getAbsoluteFile().getParentFile(), "../../data.txt");
                if (g.isFile()) return g;
            }
        try { // compiled: look up from where the class is
            File dir = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                File g = new File(dir, "stubs/server/data.txt");
                if (g.isFile()) return g;
            }
        } catch (Exception ignored) {
        }
        return f;
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized int likeCount(String pid) { return likes(pid); }

    /** The version of a platform ("android", "ios") in the list answered on "/". */
    public synchronized void setVersion(String platform, String version) { versions.put(platform, version); }

    public synchronized int shareCount(String pid) {
        Product p = productById.get(pid);
        return p == null ? 0 : p.shares;
    }

    /** The app usage reports received, oldest first (the posted fields and "account"). */
    public synchronized List<Map<String, String>> usageReports() { return new ArrayList<>(usages); }

    /** The last mail "sent" to an address (activation or password reset link), or null. */
    public synchronized String lastMail(String email) { return mails.get(email.trim().toLowerCase()); }

    /** How long a login (guest or user) stays valid, in milliseconds. */
    public synchronized void setTokenLifetime(long millis) { tokenLifetime = millis; }

    // ---------------------------------------------------------------- data file

    private void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "version":
                    versions.put(f[1], f[2]);
                    break;
                case "show": {
                    Show s = new Show();
                    s.name = f[1]; s.category = f[2];
                    shows.add(s);
                    break;
                }
                case "star": {
                    Star s = new Star();
                    s.name = f[1]; s.gender = f[2];
                    stars.add(s);
                    break;
                }
                case "scene": {
                    Scene s = new Scene();
                    s.sid = f[1]; s.show = f[2]; s.celebrity = f[3];
                    s.season = Integer.parseInt(f[4]); s.episode = Integer.parseInt(f[5]);
                    s.width = Integer.parseInt(f[6]); s.height = Integer.parseInt(f[7]);
                    s.homepage = "1".equals(f[8]);
                    scenes.add(s);
                    sceneById.put(s.sid, s);
                    break;
                }
                case "product": {
                    Product p = new Product();
                    p.pid = f[1]; p.category = f[2]; p.title = f[4]; p.description = f[5];
                    productById.put(p.pid, p);
                    for (String sid : f[3].split(",")) {
                        Scene s = sceneById.get(sid.trim());
                        if (s == null) throw new IOException("product " + p.pid + ": no scene " + sid);
                        s.products.add(p);
                    }
                    break;
                }
                case "shop": {
                    Shop s = new Shop();
                    s.sid = f[1]; s.product = productById.get(f[2]); s.source = f[3]; s.price = f[4];
                    if (s.product == null) throw new IOException("shop " + s.sid + ": no product " + f[2]);
                    s.product.shops.add(s);
                    shopById.put(s.sid, s);
                    break;
                }
                default:
                    throw new IOException("unknown line in " + file + ": " + line);
            }
        }
        for (Product p : productById.values())
            if (p.shops.isEmpty()) throw new IOException("product " + p.pid + " has no shop");
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params); // form bodies
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, obj("message", "Server error"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length); // always a Content-Length
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> p, String base) {
        switch (path) {
            case "/": { // the server versions, read by VersionCheckHelper
                List<Object> kv = new ArrayList<>();
                for (Map.Entry<String, String> e : versions.entrySet()) { kv.add(e.getKey()); kv.add(e.getValue()); }
                return json(arr(Collections.singletonList(obj(kv.toArray()))));
            }
            case "/guest_login": {
                String key = hex(bytes(16)), token = hex(bytes(16));
                newSession(null, key, token);
                return json(obj("public_key", key, "token", token));
            }
            case "/login": return login(p);
            case "/registration": return register(p, base);
            case "/check_account":
                return message(accounts.containsKey(lower(p.get("username"))) ? "Existed user" : NO_ACCOUNT);
            case "/forget_password": return forgetPassword(p, base);
            case "/activate":
            case "/new_password": return mailLink(path, p.get("code"));
            case "/scene_image": {
                Scene s = sceneById.get(p.get("sid"));
                return s == null ? notFound() : png(s.width, s.height, path + s.sid);
            }
            case "/scene_banner": return sceneById.containsKey(p.get("sid")) ? png(640, 320, path + p.get("sid")) : notFound();
            case "/shop_image": return shopById.containsKey(p.get("sid")) ? png(300, 300, path + p.get("sid")) : notFound();
            case "/show_image": return findShow(p.get("show")) != null ? png(300, 200, path + p.get("show")) : notFound();
            case "/celebrity_avatar": return findStar(p.get("celebrity")) != null ? png(200, 200, path + p.get("celebrity")) : notFound();
            case "/celebrity_banner": return findStar(p.get("celebrity")) != null ? png(640, 320, path + p.get("celebrity")) : notFound();
            case "/shopping_url": return shopPage(shopById.get(p.get("sid")));
            case "/share": return sharePage(productById.get(p.get("pid")));
            default:
                if (path.startsWith("/share")) // HttpHelper.getShareLink: "/share" + pid
                    return sharePage(productById.get(path.substring("/share".length())));
        }

        Session session = session(p.get("access_token"));
        if (path.equals("/avatar")) { // an image, or an error status: the app decodes the stream
            if (session == null) return new Reply(401, "text/plain", UNAUTHORIZED);
            if (session.account == null || session.account.avatar == null) return notFound();
            return new Reply(200, "image/png", session.account.avatar);
        }
        if (!WITH_TOKEN.contains(path)) return json(404, obj("message", "Not found"));
        // the app sees "Unauthorized" only in a JSON body of a 200 reply (HttpHelper returns null on errors)
        if (session == null) return message(UNAUTHORIZED);
        Account a = session.account;

        switch (path) { // for guests and users
            case "/tag_list": return json(tagList(p, a));
            case "/scene": {
                Scene s = sceneById.get(p.get("sid"));
                if (s == null) return message("Scene is not existed.");
                if (a != null) touch(a.history, s.sid);
                List<String> items = new ArrayList<>();
                for (Product product : s.products) items.add(productJson(product, a, base));
                return json(arr(items));
            }
            case "/product": return sceneProducts(sceneById.get(p.get("id")), a, base);
            case "/product_list": {
                List<Product> list = new ArrayList<>();
                for (Product product : productById.values())
                    if (product.category.equals(p.get("category"))) list.add(product);
                List<String> items = new ArrayList<>();
                for (Product product : page(list, num(p.get("start"), 0), PAGE)) items.add(productJson(product, a, base));
                return json(arr(items));
            }
            case "/get_counters": {
                Product product = productById.get(p.get("pid"));
                if (product == null) return message(NO_PRODUCT);
                return json(obj("pid", product.pid, "like_counter", likes(product.pid), "share_counter", product.shares));
            }
            case "/update_share": {
                Product product = productById.get(p.get("pid"));
                if (product == null) return message(NO_PRODUCT);
                product.shares++;
                return message("Successfully updated");
            }
            case "/app_usage": {
                Map<String, String> record = new LinkedHashMap<>();
                for (String k : new String[] {"month", "time", "device", "device_type", "data"}) record.put(k, str(p.get(k)));
                record.put("account", a == null ? "guest" : a.email);
                usages.add(record);
                return message("Usage recorded");
            }
        }

        if (a == null) return message(UNAUTHORIZED); // the rest is for accounts only
        switch (path) {
            case "/get_favorite":
                return "GET".equals(method) ? favoriteSearch(p, a, base) : json(favoriteList(p, a, base));
            case "/set_favorite": {
                if (!productById.containsKey(p.get("pid"))) return message(NO_PRODUCT);
                if (!a.favorites.containsKey(p.get("pid"))) a.favorites.put(p.get("pid"), System.currentTimeMillis());
                return message("Successfully set favorite");
            }
            case "/cancel_favorite":
                if (!productById.containsKey(p.get("pid"))) return message(NO_PRODUCT);
                a.favorites.remove(p.get("pid"));
                return message("Successfully cancel favorite");
            case "/truncate_favorite":
                a.favorites.clear();
                return message("Successfully truncate favorite list");
            case "/get_history": return historySearch(p, a);
            case "/truncate_history":
                a.history.clear();
                return message("Successfully truncate history");
            case "/reset_profile":
                if (str(p.get("username")).isEmpty()) return message("Invalid profile");
                a.name = p.get("username");
                a.gender = str(p.get("gender"));
                a.birthday = str(p.get("birthday"));
                a.location = str(p.get("location"));
                return message("User profile has been successfully updated");
            case "/reset_password":
                if (!passwordMatches(a, p.get("old_password"))) return message("Incorrect password.");
                if (str(p.get("new_password")).isEmpty()) return message("Invalid password");
                setPassword(a, p.get("new_password"));
                return message("Your password has been successfully changed");
            default: // "/upload_photo"
                byte[] image = dataUrl(p.get("avatar"));
                if (image == null) return message("Invalid image");
                a.avatar = image;
                return message("Avatar Uploaded");
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply login(Map<String, String> p) {
        Account a = accounts.get(lower(p.get("username")));
        if (a == null) return message(NO_ACCOUNT);
        if (!passwordMatches(a, p.get("password"))) return message("Incorrect password.");
        if (!a.active) return message("Inactivated user.");
        String token = hex(bytes(16));
        newSession(a, a.key, token);
        List<Object> kv = new ArrayList<>(Arrays.<Object>asList("token", token));
        if (!"true".equals(p.get("hold_key"))) kv.addAll(Arrays.<Object>asList("key", a.key));
        if ("true".equals(p.get("load_profile")))
            kv.addAll(Arrays.<Object>asList("username", a.name, "gender", a.gender, "birthday", a.birthday, "location", a.location));
        return json(obj(kv.toArray())); // no "message": that is how the app tells success
    }

    private Reply register(Map<String, String> p, String base) {
        String email = lower(p.get("email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+") || str(p.get("password")).isEmpty() || str(p.get("username")).isEmpty())
            return message("Invalid registration data");
        if (accounts.containsKey(email)) return message("Existed user");
        Account a = new Account();
        a.email = email;
        a.name = p.get("username");
        a.gender = str(p.get("gender"));
        a.birthday = str(p.get("birthday"));
        a.location = str(p.get("location"));
        a.key = hex(bytes(16));
        setPassword(a, p.get("password"));
        accounts.put(email, a); // inactive until the activation link is opened
        mail(email, "Welcome to iJugou. Activate your account: " + base + "/activate?code=" + newCode("activate", email));
        return message("Activation email sent");
    }

    private Reply forgetPassword(Map<String, String> p, String base) {
        String email = lower(p.get("email"));
        if (!accounts.containsKey(email)) return message(NO_ACCOUNT);
        mail(email, "To get a new iJugou password, open: " + base + "/new_password?code=" + newCode("reset", email));
        return message("Reset request received");
    }

    /** The links of the mails: activation, and a new password (shown on the page). */
    private Reply mailLink(String path, String code) {
        String[] c = code == null ? null : mailCodes.get(code);
        Account a = c == null ? null : accounts.get(c[1]);
        if (a == null || !path.equals(c[0].equals("activate") ? "/activate" : "/new_password"))
            return new Reply(404, "text/html; charset=utf-8", page("iJugou", "<p>This link is not valid.</p>"));
        mailCodes.remove(code);
        if (c[0].equals("activate")) {
            a.active = true;
            return html(page("iJugou", "<p>The account " + esc(a.email) + " is activated. You can log in now.</p>"));
        }
        String pwd = Long.toString((random.nextLong() >>> 1) % 2176782336L, 36); // up to 6 letters or digits
        setPassword(a, sha1(pwd)); // the app sends the SHA-1 hex of what the user types
        return html(page("iJugou", "<p>The new password of " + esc(a.email) + " is: <b>" + pwd + "</b></p>"));
    }

    private String newCode(String action, String email) {
        String code = hex(bytes(12));
        mailCodes.put(code, new String[] {action, email});
        return code;
    }

    private void mail(String email, String text) {
        mails.put(email, text);
        System.out.println("[mail to " + email + "] " + text);
    }

    private void setPassword(Account a, String sha1Hex) {
        a.salt = hex(bytes(8));
        a.hash = hex(digest("SHA-256", (a.salt + sha1Hex.toLowerCase()).getBytes(StandardCharsets.UTF_8)));
    }

    private boolean passwordMatches(Account a, String sha1Hex) {
        if (sha1Hex == null) return false;
        String h = hex(digest("SHA-256", (a.salt + sha1Hex.toLowerCase()).getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(h.getBytes(StandardCharsets.UTF_8), a.hash.getBytes(StandardCharsets.UTF_8));
    }

    /** The app sends access_token = HMAC-SHA1 of the token, keyed with the public key, in lower-case hex. */
    private void newSession(Account a, String key, String token) {
        Session s = new Session();
        s.account = a;
        s.expires = System.currentTimeMillis() + tokenLifetime;
        sessions.put(hmacSha1Hex(key, token), s);
    }

    private Session session(String accessToken) {
        Session s = accessToken == null ? null : sessions.get(accessToken.toLowerCase());
        if (s != null && s.expires < System.currentTimeMillis()) {
            sessions.remove(accessToken.toLowerCase());
            return null;
        }
        return s;
    }

    // ---------------------------------------------------------------- catalog answers

    private String tagList(Map<String, String> p, Account a) {
        int start = num(p.get("start"), 0);
        List<String> items = new ArrayList<>();
        if (p.containsKey("video_category")) {
            List<Show> list = new ArrayList<>();
            for (Show s : shows) if (s.category.equals(p.get("video_category"))) list.add(s);
            for (Show s : page(list, start, PAGE)) items.add(obj("show", s.name, "category", s.category));
        } else if (p.containsKey("celebrity_category")) {
            String c = p.get("celebrity_category");
            List<Star> list = new ArrayList<>();
            for (Star s : stars) if (c.equals("All") || s.gender.equals(c)) list.add(s);
            for (Star s : page(list, start, PAGE)) items.add(obj("celebrity", s.name, "gender", s.gender));
        } else {
            List<Scene> list = new ArrayList<>();
            for (Scene s : scenes)
                if (p.containsKey("show") ? s.show.equals(p.get("show"))
                        : !p.containsKey("celebrity") || s.celebrity.equals(p.get("celebrity")))
                    list.add(s);
            for (Scene s : page(list, start, PAGE)) items.add(sceneJson(s, a, null));
        }
        return arr(items);
    }

    /** A scene; its counters are those of its products, my_favourite if one of them is a favorite. */
    private String sceneJson(Scene s, Account a, Long time) {
        int likes = 0, shares = 0;
        boolean mine = false;
        for (Product p : s.products) {
            likes += likes(p.pid);
            shares += p.shares;
            mine |= a != null && a.favorites.containsKey(p.pid);
        }
        List<Object> kv = new ArrayList<>(Arrays.<Object>asList("sid", s.sid, "show", s.show, "celebrity", s.celebrity,
                "season", s.season, "episode", s.episode, "img_width", s.width, "img_height", s.height,
                "homepage", s.homepage, "like_counter", likes, "share_counter", shares, "my_favourite", mine));
        if (time != null) kv.addAll(Arrays.<Object>asList("time", time));
        return obj(kv.toArray());
    }

    /** A product as the product lists, the scene and the favorites read it (shop_map keyed by shop id). */
    private String productJson(Product p, Account a, String base) {
        List<Object> shops = new ArrayList<>();
        for (Shop s : p.shops) {
            shops.add(s.sid);
            shops.add(new Raw(obj("sid", s.sid, "source", s.source, "price", s.price,
                    "shopping_url", base + "/shopping_url?sid=" + s.sid)));
        }
        return obj("pid", p.pid, "title", p.title, "description", p.description, "category", p.category,
                "like_counter", likes(p.pid), "share_counter", p.shares,
                "my_favourite", a != null && a.favorites.containsKey(p.pid), "shop_map", new Raw(obj(shops.toArray())));
    }

    /** GET /product?id=<scene id>: the older form, read by HttpHelper.handleProducts. */
    private Reply sceneProducts(Scene s, Account a, String base) {
        if (s == null) return message("Scene is not existed.");
        if (a != null) touch(a.history, s.sid);
        List<String> products = new ArrayList<>(), counters = new ArrayList<>(), liked = new ArrayList<>();
        for (Product p : s.products) {
            Shop first = p.shops.get(0);
            products.add(obj("pid", p.pid, "title", p.title, "description", p.description,
                    "img_url", base + "/shop_image?sid=" + first.sid,
                    "shopping_url", base + "/shopping_url?sid=" + first.sid, "classification", p.category));
            counters.add(obj("pid", p.pid, "like_counter", String.valueOf(likes(p.pid)), "share_counter", String.valueOf(p.shares)));
            if (a != null && a.favorites.containsKey(p.pid)) liked.add(quote(p.pid));
        }
        return json(obj("products", new Raw(arr(products)), "counter", new Raw(arr(counters)), "liked", new Raw(arr(liked))));
    }

    /** POST /get_favorite: the favorites of a category, latest first, from "start". */
    private String favoriteList(Map<String, String> p, Account a, String base) {
        String category = str(p.get("category"));
        List<Product> list = new ArrayList<>();
        for (String pid : reversed(a.favorites.keySet())) {
            Product product = productById.get(pid);
            if (category.isEmpty() || product.category.equals(category)) list.add(product);
        }
        List<String> items = new ArrayList<>();
        for (Product product : page(list, num(p.get("start"), 0), PAGE)) items.add(productJson(product, a, base));
        return arr(items);
    }

    /** GET /get_favorite?search=&start=&end=: favorites whose title or description has the text. */
    private Reply favoriteSearch(Map<String, String> p, Account a, String base) {
        String search = lower(p.get("search"));
        List<Product> list = new ArrayList<>();
        for (String pid : reversed(a.favorites.keySet())) {
            Product product = productById.get(pid);
            if ((product.title + " " + product.description).toLowerCase().contains(search)) list.add(product);
        }
        if (list.isEmpty()) return message("No favorite data is found");
        List<String> items = new ArrayList<>();
        for (Product product : page(list, num(p.get("start"), 0), num(p.get("end"), PAGE))) // "end" is a count
            items.add(productJson(product, a, base));
        return json(obj("total_pid", list.size(), "products", new Raw(arr(items))));
    }

    /** GET /get_history: the scenes the account opened, latest first. */
    private Reply historySearch(Map<String, String> p, Account a) {
        String search = lower(p.get("search"));
        List<Scene> list = new ArrayList<>();
        for (String sid : reversed(a.history.keySet())) {
            Scene s = sceneById.get(sid);
            if ((s.show + " " + s.celebrity).toLowerCase().contains(search)) list.add(s);
        }
        if (list.isEmpty()) return message("No history data is found");
        List<String> items = new ArrayList<>();
        for (Scene s : page(list, num(p.get("start"), 0), num(p.get("end"), PAGE)))
            items.add(sceneJson(s, a, a.history.get(s.sid)));
        return json(obj("total_tid", list.size(), "tags", new Raw(arr(items))));
    }

    private Reply shopPage(Shop s) {
        if (s == null) return new Reply(404, "text/html; charset=utf-8", page("iJugou", "<p>No such shop.</p>"));
        return html(page(s.source, "<h1>" + esc(s.source) + "</h1><img src=\"/shop_image?sid=" + esc(s.sid) + "\">"
                + "<h2>" + esc(s.product.title) + "</h2><p>" + esc(s.product.description) + "</p><p>" + esc(s.price) + "</p>"));
    }

    private Reply sharePage(Product p) {
        if (p == null) return new Reply(404, "text/html; charset=utf-8", page("iJugou", "<p>No such product.</p>"));
        Shop s = p.shops.get(0);
        return html(page(p.title, "<h1>" + esc(p.title) + "</h1><img src=\"/shop_image?sid=" + esc(s.sid) + "\">"
                + "<p>" + esc(p.description) + "</p><p><a href=\"/shopping_url?sid=" + esc(s.sid) + "\">"
                + esc(s.source) + " " + esc(s.price) + "</a></p>"));
    }

    private int likes(String pid) {
        int n = 0;
        for (Account a : accounts.values()) if (a.favorites.containsKey(pid)) n++;
        return n;
    }

    private Show findShow(String name) {
        for (Show s : shows) if (s.name.equals(name)) return s;
        return null;
    }

    private Star findStar(String name) {
        for (Star s : stars) if (s.name.equals(name)) return s;
        return null;
    }

    private static void touch(LinkedHashMap<String, Long> map, String key) {
        map.remove(key);
        map.put(key, System.currentTimeMillis());
    }

    private static List<String> reversed(java.util.Collection<String> c) {
        List<String> l = new ArrayList<>(c);
        Collections.reverse(l);
        return l;
    }

    private static <T> List<T> page(List<T> list, int start, int count) {
        int from = Math.min(Math.max(start, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(count, 0)));
    }

    // ---------------------------------------------------------------- replies and JSON

    private static Reply json(String body) { return json(200, body); }
    private static Reply json(int status, String body) { return new Reply(status, "application/json; charset=utf-8", body); }
    private static Reply message(String m) { return json(obj("message", m)); }
    private static Reply html(String body) { return new Reply(200, "text/html; charset=utf-8", body); }
    private static Reply notFound() { return new Reply(404, "text/plain; charset=utf-8", "Not found"); }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    /** {"k":v,...} from key, value pairs; strings are quoted, numbers, booleans and Raw are written as they are. */
    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote(String.valueOf(kv[i]))).append(':');
            Object v = kv[i + 1];
            b.append(v instanceof String ? quote((String) v) : v == null ? "null" : v.toString());
        }
        return b.append('}').toString();
    }

    static String arr(List<String> items) { return "[" + String.join(",", items) + "]"; }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- images

    /** Plain colours of the pictures: each image URL has one, so that pictures side by side differ. */
    private static final int[] COLOURS = {0x5C6BC0, 0x26A69A, 0xAB47BC, 0xEF6C00, 0x546E7A, 0x7CB342, 0xEC407A, 0x8D6E63};

    /** A PNG of the given size in one plain colour, chosen by the image it stands for. */
    private Reply png(int w, int h, String image) {
        int rgb = COLOURS[Math.floorMod(image.hashCode(), COLOURS.length)];
        String k = w + "x" + h + "/" + rgb;
        byte[] b = pngs.get(k);
        if (b == null) pngs.put(k, b = plainPng(w, h, rgb));
        return new Reply(200, "image/png", b);
    }

    static byte[] plainPng(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(9))) {
                byte[] row = new byte[1 + 3 * w]; // filter byte 0: none
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w); d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter method, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** "data:image/png;base64,..." as the app posts it (Base64 URL_SAFE with line breaks, not URL-encoded). */
    static byte[] dataUrl(String value) {
        if (value == null || !value.startsWith("data:image/png;base64,")) return null;
        String b64 = value.substring(value.indexOf(',') + 1).replaceAll("\\s", "")
                .replace('-', '+').replace('_', '/');
        try {
            byte[] image = Base64.getDecoder().decode(b64);
            byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
            return image.length > 8 && Arrays.equals(Arrays.copyOf(image, 8), sig) ? image : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- small helpers

    /** Adds the pairs of a form-encoded string; later ones replace earlier ones (the body wins over the query). */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) { // a stray '%' in a value the app did not encode
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int num(String s, int dflt) {
        try {
            return s == null ? dflt : (int) Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String str(String s) { return s == null ? "" : s; }

    private static String lower(String s) { return str(s).trim().toLowerCase(); }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(String s) { return hex(digest("SHA-1", s.getBytes(StandardCharsets.UTF_8))); }

    static String hmacSha1Hex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
