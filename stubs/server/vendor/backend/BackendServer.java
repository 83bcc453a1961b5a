package vendor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the SDK vendor's backend: the sign-in, payment and message service the SDK talks to,
 * which cannot be had for testing. It serves every path the SDK uses over HTTP on 127.0.0.1:80 and
 * HTTPS on 127.0.0.1:443, answering only from what it is sent and what it has stored in memory
 * (accounts, tokens, orders, purchases). Tests point the vendor's host names here with
 * -Djdk.net.hosts.file and trust its key with -Djavax.net.ssl.trustStore (the same JKS holds the
 * server's key, alias "vendor"). GET /_log lists every request received, so tests can see what was sent.
 */
public final class BackendServer {

    /** The configured apps: the first has a content switch, an exchange app and push messages. */
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "sdk-key-10001";
    public static final String APP_ID_2 = "10002";
    public static final String APP_KEY_2 = "sdk-key-10002";

    /** Answer codes. */
    public static final int OK = 100000;
    public static final int REFUSED = 100001;
    public static final int WRONG_PASSWORD = 100010;
    public static final int USER_EXISTS = 100011;
    public static final int UNKNOWN_USER = 100012;

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final Pattern PAYMENT_PAGE = Pattern.compile("(/dev)?/v\\d+(/wide)?/p/(index|result)\\.do");

    private record App(String id, String key, String wechatId, int vkId, boolean content, boolean exchange,
                       boolean messages) {}

    private record Message(int id, int type, String title, String message) {}

    /** JSON text, to be put into other JSON as it is. */
    private record Json(String text) {}

    private record Reply(int status, String type, byte[] body) {}

    /** An account; token and refresh are the current provider tokens (LINE, WeChat). */
    private static final class Account {
        String uid, nick, passwd, token, refresh, session;
    }

    private static final Map<String, App> APPS = Map.of(
            APP_ID, new App(APP_ID, APP_KEY, "wx10001standin", 5510001, true, true, true),
            APP_ID_2, new App(APP_ID_2, APP_KEY_2, "wx10002standin", 5510002, false, false, false));
    private static final List<Message> MESSAGES = List.of(
            new Message(1, 1, "Daily reward", "Your daily reward is waiting."),
            new Message(2, 2, "News", "A new season starts."));

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> requests = new ArrayList<>();
    /** Accounts by kind + ":" + name (email, guest device id, provider user id). */
    private static final Map<String, Account> accounts = new HashMap<>();
    /** Facebook and Google tokens by kind + ":" + token. */
    private static final Map<String, Account> tokens = new HashMap<>();
    private static final Set<String> usedCodes = new HashSet<>();
    private static final Map<String, Map<String, String>> orders = new HashMap<>();
    /** Purchase data of the paid orders, by orderId. */
    private static final Map<String, String> purchases = new HashMap<>();
    private static int nextUid = 1000001;
    private static int nextOrder = 1;
    private static byte[] banner;
    private static boolean started;

    private BackendServer() {}

    /**
     * Starts the HTTP (port 80) and HTTPS (port 443) servers on 127.0.0.1, once per JVM. If a port is
     * already taken (this class loaded again by another class loader), the servers are taken as running.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        List<HttpServer> servers = new ArrayList<>();
        try {
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            servers.add(https);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (BindException e) {
            servers.forEach(s -> s.stop(0));
            started = true;
            return;
        } catch (IOException | GeneralSecurityException e) {
            servers.forEach(s -> s.stop(0));
            throw new IllegalStateException("stand-in backend cannot start", e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "vendor-backend");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : servers) {
            server.createContext("/", BackendServer::handle);
            server.setExecutor(pool);
            server.start();
        }
        started = true;
    }

    /**
     * Robolectric puts Conscrypt first among the providers, and the JDK's TLS stack set up lazily under it
     * breaks; so the context is built (and its engine set up once) with Conscrypt briefly taken out.
     * Conscrypt's XDH key pair generator also refuses the JDK's parameters, so the JDK's TLS keeps to EC groups.
     */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) {
            throw new KeyStoreException("javax.net.ssl.trustStore is not set");
        }
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        Provider conscrypt = Arrays.stream(Security.getProviders())
                .filter(p -> p.getName().startsWith("Conscrypt")).findFirst().orElse(null);
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            synchronized (LOCK) {
                if (path.equals("/_log")) {
                    reply = new Reply(200, JSON, ("[" + String.join(",", requests) + "]").getBytes(UTF_8));
                } else {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    requests.add(obj("host", host, "scheme", exchange instanceof HttpsExchange ? "https" : "http",
                            "path", path, "params", params).text());
                    reply = route(path, params);
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, JSON, obj("code", REFUSED, "msg", "stand-in error: " + e).text().getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
        exchange.close();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
                }
            }
        }
        return params;
    }

    private static Reply route(String path, Map<String, String> p) {
        if (PAYMENT_PAGE.matcher(path).matches()) {
            return html("Payment", "<p>Payment page " + escapeHtml(path) + "</p>");
        }
        App known = APPS.get(p.getOrDefault("appId", ""));
        App keyed = known != null && known.key().equals(p.get("appKey")) ? known : null;
        return switch (path) {
            case "/v2/init/sdk.do" -> keyed == null ? badApp()
                    : ok("data", obj("wechatId", keyed.wechatId(), "vkId", keyed.vkId()));
            case "/content_display_switch.do" -> known == null ? badApp() : ok("data", known.content());
            case "/quick/reg.do" -> keyed == null ? badApp() : guestRegister(p.get("deviceId"));
            case "/quick/login.do" -> known == null ? badApp()
                    : passwordLogin("guest:" + p.get("deviceId"), p.get("passwd"));
            case "/gump/reg.do" -> keyed == null ? badApp() : emailRegister(p);
            case "/gump/login.do" -> keyed == null ? badApp()
                    : passwordLogin("email:" + p.get("email"), p.get("passwd"));
            case "/v1/user/mod_passwd.do" -> keyed == null ? badApp() : setPassword(p, true);
            case "/v1/user/reset_passwd.do" -> known == null ? badApp() : setPassword(p, false);
            case "/facebook2/login.do" -> webLogin("facebook");
            case "/google/login.do" -> webLogin("google");
            case "/line/login.do" -> webLogin("line");
            case "/facebook2/checklogin.do" -> keyed == null ? badApp() : tokenLogin("facebook", p);
            case "/google/clientChecklogin.do" -> keyed == null ? badApp() : tokenLogin("google", p);
            case "/line/check/access_token.do" -> keyed == null ? badApp() : lineLogin(p);
            case "/v1/sdk/vk_login.do" -> keyed == null ? badApp() : vkLogin(p);
            case "/wechat/update/accesstoken.do" -> keyed == null ? badApp() : wechatToken(p);
            case "/wechat/checkLogin.do" -> keyed == null ? badApp() : wechatLogin(p);
            case "/v1/init_google.do" -> keyed == null ? badApp() : ok("data",
                    obj("google", Base64.getEncoder().encodeToString(("gp-key-" + keyed.id()).getBytes(UTF_8))));
            case "/v1/order/generate.do" -> generateOrder(known, p);
            case "/v1/pay/gp.do" -> known == null ? badApp() : googlePlayPay(known, p);
            case "/v1/pay/appExchange.do" -> known == null ? badApp() : !known.exchange() ? ok("data", obj())
                    : ok("data", obj("app", obj("downloadUrl", "https://ad.vendor.example/download.do?app=demo",
                            "picUrl", "https://ad.vendor.example/banner.png")));
            case "/banner.png" -> new Reply(200, "image/png", banner());
            case "/download.do" -> html("Download", "<p>Download " + escapeHtml(p.getOrDefault("app", "")) + "</p>");
            case "/v2/message/getMessage.do" -> known == null ? badApp() : messages(known, p);
            case "/v1/record_active.do", "/ping" -> ok();
            default -> new Reply(404, JSON, obj("code", REFUSED, "msg", "no such path").text().getBytes(UTF_8));
        };
    }

    /** Creates or reuses the guest account of the device, with a fresh random password. */
    private static Reply guestRegister(String deviceId) {
        if (blank(deviceId)) {
            return refuse("missing deviceId");
        }
        Account account = accounts.containsKey("guest:" + deviceId) ? accounts.get("guest:" + deviceId)
                : create("guest", deviceId, null);
        account.passwd = hex(8);
        return user(account);
    }

    private static Reply emailRegister(Map<String, String> p) {
        String email = p.get("email");
        if (blank(email) || blank(p.get("passwd"))) {
            return refuse("missing email or passwd");
        } else if (accounts.containsKey("email:" + email)) {
            return answer(USER_EXISTS, "user exists");
        }
        Account account = create("email", email, p.get("passwd"));
        account.nick = email;
        return user(account);
    }

    /** Signs in the guest or email account stored under key, if passwd is its password. */
    private static Reply passwordLogin(String key, String passwd) {
        Account account = accounts.get(key);
        return account == null ? answer(UNKNOWN_USER, "unknown user")
                : account.passwd.equals(passwd) ? user(account) : answer(WRONG_PASSWORD, "wrong password");
    }

    /** Sets an email account's password: after checking oldPwd, or (reset) as if the mailed link were followed. */
    private static Reply setPassword(Map<String, String> p, boolean checkOld) {
        Account account = accounts.get("email:" + p.get("email"));
        if (account == null) {
            return answer(UNKNOWN_USER, "unknown user");
        } else if (checkOld && !account.passwd.equals(p.get("oldPwd"))) {
            return answer(WRONG_PASSWORD, "wrong password");
        } else if (blank(p.get("newPwd"))) {
            return refuse("missing newPwd");
        }
        account.passwd = p.get("newPwd");
        return ok();
    }

    /** The provider's sign-in page: a new account and token, handed to the SDK's JavaScript bridge. */
    private static Reply webLogin(String kind) {
        String token = hex(16);
        String ticket;
        Account account;
        if (kind.equals("line")) {
            String lineUserId = "U" + hex(16);
            account = create(kind, lineUserId, null);
            account.token = token;
            account.refresh = hex(16);
            ticket = token + "@3600@" + account.refresh + "@" + lineUserId;
        } else {
            account = create(kind, hex(8), null);
            tokens.put(kind + ":" + token, account);
            ticket = token + (kind.equals("facebook") ? "_3600" : "@3600");
        }
        String call = "sdk.closeWin(" + quote(account.uid) + "," + quote(ticket) + "," + quote(session(account)) + ");";
        return html("Sign in", "<script>\n" + call + "\n</script>");
    }

    private static Reply tokenLogin(String kind, Map<String, String> p) {
        Account account = tokens.get(kind + ":" + p.get("token"));
        return account == null ? refuse("unknown token") : user(account);
    }

    private static Reply lineLogin(Map<String, String> p) {
        String lineUserId = p.get("lineUserId");
        Account account = accounts.get("line:" + lineUserId);
        String access = p.get("accessToken");
        String refresh = p.get("refreshToken");
        if (account == null) {
            return refuse("unknown lineUserId");
        } else if (blank(access) || !access.equals(account.token)) {
            if (blank(refresh) || !refresh.equals(account.refresh)) {
                return refuse("unknown token");
            }
            account.token = hex(16);
            account.refresh = hex(16);
        }
        return user(account, "line_user_id", lineUserId, "access_token", account.token,
                "refresh_token", account.refresh, "expires_in", "3600");
    }

    private static Reply vkLogin(Map<String, String> p) {
        String vkId = p.get("vkId");
        if (blank(p.get("token")) || blank(vkId)) {
            return refuse("missing token or vkId");
        }
        Account account = accounts.get("vk:" + vkId);
        return user(account != null ? account : create("vk", vkId, null));
    }

    private static Reply wechatToken(Map<String, String> p) {
        String code = p.get("code");
        if (blank(code) || !usedCodes.add(code)) {
            return refuse("missing or used code");
        }
        String openId = "o" + hex(12);
        Account account = create("wechat", openId, null);
        account.token = hex(16);
        return ok("accessToken", account.token, "expires", 7200, "openid", openId,
                "userId", account.uid, "sessionKey", session(account));
    }

    private static Reply wechatLogin(Map<String, String> p) {
        Account account = accounts.get("wechat:" + p.get("openId"));
        String token = p.get("token");
        return account == null || blank(token) || !token.equals(account.token)
                ? refuse("unknown token") : user(account);
    }

    private static Reply generateOrder(App app, Map<String, String> p) {
        boolean keyOk = app != null && (!p.containsKey("appKey") || app.key().equals(p.get("appKey")));
        if (!keyOk || blank(p.get("gp_skuId"))) {
            return refuse("bad app or missing gp_skuId");
        }
        String orderId = "GP" + nextOrder++;
        orders.put(orderId, new LinkedHashMap<>(p));
        return ok("data", obj("orderId", orderId));
    }

    private static Reply googlePlayPay(App app, Map<String, String> p) {
        String orderId = p.get("orderId");
        String purchase = p.getOrDefault("purchaseData", "");
        Map<String, String> order = orders.get(orderId);
        if (order == null || purchases.containsKey(orderId) || !app.id().equals(order.get("appId"))
                || !orderId.equals(field(purchase, "developerPayload"))
                || !order.get("gp_skuId").equals(field(purchase, "productId"))) {
            return refuse("unknown, paid or mismatched order");
        }
        purchases.put(orderId, purchase);
        return ok("data", obj("orderId", orderId));
    }

    private static Reply messages(App app, Map<String, String> p) {
        Set<String> seen = new HashSet<>(Arrays.asList(p.getOrDefault("ids", "").split(",")));
        List<Json> data = (app.messages() ? MESSAGES.stream() : Stream.<Message>empty())
                .filter(m -> !seen.contains(String.valueOf(m.id())))
                .map(m -> obj("id", m.id(), "type", m.type(), "title", m.title(), "message", m.message()))
                .collect(Collectors.toList());
        return ok("interval", 600000, "data", data);
    }

    /** A field of the purchase data (a JSON object text), found by a small regex; null if absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Account create(String kind, String name, String passwd) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.nick = kind + account.uid;
        account.passwd = passwd;
        accounts.put(kind + ":" + name, account);
        return account;
    }

    /** A fresh session key for each sign-in, kept as the account's current one. */
    private static String session(Account account) {
        account.session = hex(16);
        return account.session;
    }

    private static Reply user(Account account, Object... extra) {
        Object[] fields = {"userId", account.uid, "sessionKey", session(account), "nick", account.nick,
                "passwd", account.passwd == null ? "" : account.passwd};
        return ok(Stream.concat(Arrays.stream(fields), Arrays.stream(extra)).toArray());
    }

    private static Reply ok(Object... fields) {
        return json(obj(Stream.concat(Stream.of("code", OK, "msg", "ok"), Arrays.stream(fields)).toArray()));
    }

    private static Reply answer(int code, String msg) {
        return json(obj("code", code, "msg", msg));
    }

    private static Reply refuse(String msg) {
        return answer(REFUSED, msg);
    }

    private static Reply badApp() {
        return refuse("unknown appId or wrong appKey");
    }

    private static Reply json(Json body) {
        return new Reply(200, JSON, body.text().getBytes(UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
                + body + "\n</body></html>\n";
        return new Reply(200, HTML, page.getBytes(UTF_8));
    }

    private static byte[] banner() {
        if (banner == null) {
            BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x2E7D32));
            g.fillRect(0, 0, 32, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            banner = out.toByteArray();
        }
        return banner;
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A JSON object from name/value pairs; values are strings, numbers, booleans, Json, maps or lists. */
    private static Json obj(Object... pairs) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) {
            j.add(quote(String.valueOf(pairs[i])) + ":" + value(pairs[i + 1]));
        }
        return new Json(j.toString());
    }

    private static String value(Object v) {
        if (v == null) {
            return "null";
        } else if (v instanceof Json json) {
            return json.text();
        } else if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        } else if (v instanceof Map<?, ?> map) {
            return obj(map.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray()).text();
        } else if (v instanceof Collection<?> list) {
            return list.stream().map(BackendServer::value).collect(Collectors.joining(",", "[", "]"));
        }
        return quote(v.toString());
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>') {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
