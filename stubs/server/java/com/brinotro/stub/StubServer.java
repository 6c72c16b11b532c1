// Replacement for the app's backend, which can't be had here: one server on this machine for
// https://api.brinotro.com, https://api.pos-service.example, https://api.ordering.example,
// https://api.restaurant.example (127.0.0.1:443, reached through the hosts file and trust store that
// stubs/server/setup.sh makes) and the socket.io push at http://msg.example/push (127.0.0.1:80).
// It keeps all its state in memory; tests start it with StubServer.start(), by hand it runs through main.
package com.brinotro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement server. Test hooks are the public static methods; all of them act on one server per JVM.
 */
public final class StubServer {
    static final String MAIN = "api.brinotro.com";
    static final String ORDER = "api.pos-service.example";
    static final String ORDERING = "api.ordering.example";
    static final String RESTAURANT = "api.restaurant.example";
    static final int HTTPS_PORT = 443;
    static final int PUSH_PORT = 80;
    static final String PASSWORD = "changeit";

    private static StubServer instance;

    final Push push = new Push();
    volatile Backend backend = new Backend(this);
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private HttpsServer https;

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** Ends a request with an HTTP status (400 for missing parameters, 401 for no or a foreign session ...). */
    static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its host, path, form / query / multipart fields, uploaded files, session ids and Range. */
    static final class Req {
        String method = "POST";
        String host;
        String path;
        String range;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final List<String> sids = new ArrayList<String>();

        String opt(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String need(String name) {
            String v = opt(name);
            if (v == null)
                throw new Status(400, "missing " + name);
            return v;
        }

        Integer optInt(String name) {
            String v = opt(name);
            return v == null ? null : Integer.valueOf(v.trim());
        }

        int needInt(String name) {
            return Integer.parseInt(need(name).trim());
        }
    }

    static final class Reply {
        int status;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            return r;
        }

        static Reply text(int status, String text) {
            Reply r = status(status);
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply json(int status, Object json) {
            Reply r = text(status, Backend.GSON.toJson(json));
            r.type = "application/json; charset=utf-8";
            return r;
        }

        static Reply bytes(String type, byte[] body) {
            Reply r = status(200);
            r.type = type;
            r.body = body;
            return r;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StubServer() {
    }

    // ---------------------------------------------------------------- test hooks

    /** Starts the HTTPS server on 127.0.0.1:443 and the push server on 127.0.0.1:80, once per JVM. */
    public static synchronized void start() {
        Class<?> home = home();
        if (home != null) {
            relay(home, "start", new Class<?>[0]);
            return;
        }
        if (instance != null)
            return;
        StubServer s = new StubServer();
        try {
            s.listen();
        } catch (Exception e) {
            throw new IllegalStateException("replacement server could not start: " + e, e);
        }
        instance = s;
    }

    /** Forgets every user, restaurant, record, bill, order, session and code. */
    public static void reset() {
        Class<?> home = home();
        if (home != null) {
            relay(home, "reset", new Class<?>[0]);
            return;
        }
        StubServer s = server();
        synchronized (s) {
            s.backend = new Backend(s);
        }
        s.push.clearLog();
    }

    /** The code drawn on the last captcha image served. */
    public static String lastCaptcha() {
        Class<?> home = home();
        if (home != null)
            return (String) relay(home, "lastCaptcha", new Class<?>[0]);
        StubServer s = server();
        synchronized (s) {
            return s.backend.lastCaptcha;
        }
    }

    /** The last voice verification code "sent". */
    public static String lastVoiceCode() {
        Class<?> home = home();
        if (home != null)
            return (String) relay(home, "lastVoiceCode", new Class<?>[0]);
        StubServer s = server();
        synchronized (s) {
            return s.backend.lastVoiceCode;
        }
    }

    /** The last SMS code "sent" by the share sign-in (/v2/share/sendCode). */
    public static String lastSmsCode() {
        Class<?> home = home();
        if (home != null)
            return (String) relay(home, "lastSmsCode", new Class<?>[0]);
        StubServer s = server();
        synchronized (s) {
            return s.backend.lastSmsCode;
        }
    }

    /**
     * Makes a restaurant paid (or unpaid again): only tests may do this. expireDate is epoch ms or null. The
     * restaurant's data version rises, so devices see the change.
     */
    public static void setLevel(String restaurantId, int level, Long expireDate) {
        Class<?> home = home();
        if (home != null) {
            relay(home, "setLevel", new Class<?>[] { String.class, int.class, Long.class }, restaurantId, level,
                    expireDate);
            return;
        }
        StubServer s = server();
        synchronized (s) {
            s.backend.setLevel(restaurantId, level, expireDate);
        }
    }

    /**
     * Sends a request through the same handlers as HTTPS requests: url like
     * "https://api.ordering.example/order/clientSubmit", form fields, and files (multipart parts) or null.
     * Returns the body text of a 200 reply; any other status throws IllegalStateException("HTTP nnn ...").
     */
    public static String request(String url, Map<String, String> form, Map<String, byte[]> files) {
        Class<?> home = home();
        if (home != null)
            return (String) relay(home, "request", new Class<?>[] { String.class, Map.class, Map.class }, url, form,
                    files);
        URI uri = URI.create(url);
        Req req = new Req();
        req.host = uri.getHost();
        req.path = uri.getPath();
        if (form != null)
            req.params.putAll(form);
        if (files != null)
            req.files.putAll(files);
        Reply reply = server().dispatch(req);
        String body = new String(reply.body, StandardCharsets.UTF_8);
        if (reply.status != 200)
            throw new IllegalStateException("HTTP " + reply.status + " " + body);
        return body;
    }

    /**
     * A customer's order from the WeChat side (POST https://api.ordering.example/order/clientSubmit). items is
     * a JSON array [{"MenuID","Count"}]; type 0 eats in at tableName, 1 is takeaway. Returns the order's ID.
     */
    public static String placeClientOrder(String restaurantId, int type, String tableName, String items) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("RestaurantID", restaurantId);
        form.put("Type", String.valueOf(type));
        form.put("TableName", tableName);
        form.put("Items", items);
        String body = request("https://" + ORDERING + "/order/clientSubmit", form, null);
        return Backend.GSON.fromJson(body, com.google.gson.JsonObject.class).get("ID").getAsString();
    }

    /** Publishes an app package (POST https://api.brinotro.com/apps/publish); forced makes older versions must-update. */
    public static void publishApp(int type, int version, boolean forced, byte[] apk) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("Type", String.valueOf(type));
        form.put("Version", String.valueOf(version));
        form.put("Forced", String.valueOf(forced));
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("Package", apk);
        request("https://" + MAIN + "/apps/publish", form, files);
    }

    /** The push events sent so far (since start or reset), each as "<event> <json>", oldest first. */
    public static List<String> pushLog() {
        Class<?> home = home();
        if (home != null) {
            @SuppressWarnings("unchecked")
            List<String> log = (List<String>) relay(home, "pushLog", new Class<?>[0]);
            return log;
        }
        return server().push.log();
    }

    /** Starts the server by hand. Optional argument: the PKCS12 key file (default: see keyFile()). */
    public static void main(String[] args) {
        if (args.length > 0)
            System.setProperty("stub.keystore", args[0]);
        start();
        System.out.println("[stub] replacement server on https://127.0.0.1:" + HTTPS_PORT + " (" + MAIN + ", " + ORDER
                + ", " + ORDERING + ", " + RESTAURANT + ") and push http://127.0.0.1:" + PUSH_PORT + "/push");
    }

    // ---------------------------------------------------------------- one server per JVM

    // Under Robolectric a test's classes come from the sandbox's own class loader. The server and its state
    // live once per JVM, in the copy of this class that the system class loader holds; hooks relay there.
    private static Class<?> home() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() == system)
            return null;
        try {
            return Class.forName(StubServer.class.getName(), true, system);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object relay(Class<?> home, String name, Class<?>[] types, Object... args) {
        try {
            return home.getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized StubServer server() {
        if (instance == null)
            throw new IllegalStateException("StubServer.start() first");
        return instance;
    }

    // ---------------------------------------------------------------- HTTPS

    /** The server key: -Dstub.keystore, else server.p12 beside the trust store, else ${build.dir}/stub/server.p12. */
    static File keyFile() {
        String p = System.getProperty("stub.keystore");
        if (p != null)
            return new File(p);
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust != null)
            return new File(new File(trust).getAbsoluteFile().getParentFile(), "server.p12");
        return new File(System.getProperty("build.dir", "target"), "stub/server.p12");
    }

    private void listen() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyFile());
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        prepareTls(tls);
        Backend.routes(this);
        // another developer's test JVM may hold the ports for a while on a shared machine: wait up to 5 minutes
        for (int tries = 0;; tries++) {
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
                break;
            } catch (java.net.BindException e) {
                if (tries >= 150)
                    throw e;
                if (tries == 0)
                    System.out.println("[stub] port " + HTTPS_PORT + " in use, waiting for it");
                Thread.sleep(2000);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::exchange);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        for (int tries = 0;; tries++) {
            try {
                push.start(PUSH_PORT);
                break;
            } catch (Exception e) {
                if (tries >= 30) {
                    System.out.println("[stub] push server not started: " + e);
                    break;
                }
                Thread.sleep(1000);
            }
        }
    }

    // Robolectric puts Conscrypt first among the JVM's security providers, and the JDK's TLS classes then fail
    // to set up ("unhandled field ... ECFieldF2m") for good: they are set up once here with the JDK's own.
    private static void prepareTls(SSLContext tls) {
        Provider[] all = Security.getProviders();
        ClassLoader jdk = ClassLoader.getSystemClassLoader().getParent();
        List<Integer> moved = new ArrayList<Integer>();
        for (int i = 0; i < all.length; i++) {
            ClassLoader loader = all[i].getClass().getClassLoader();
            if (loader != null && loader != jdk) {
                Security.removeProvider(all[i].getName());
                moved.add(i);
            }
        }
        try {
            tls.createSSLEngine();
        } finally {
            for (int i : moved)
                Security.insertProviderAt(all[i], i + 1);
        }
    }

    void route(String host, String path, Handler handler) {
        routes.put(host + path, handler);
    }

    Reply dispatch(Req req) {
        Handler handler = routes.get(req.host + req.path);
        Reply reply;
        if (handler == null) {
            reply = Reply.status(404);
        } else {
            try {
                synchronized (this) {
                    reply = handler.handle(req);
                }
            } catch (Status s) {
                reply = Reply.text(s.code, s.getMessage() == null ? "" : s.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.text(500, String.valueOf(e));
            }
        }
        System.out.println("[stub] " + req.method + " " + req.host + req.path + " -> " + reply.status);
        return reply;
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req req = parse(ex);
            Reply reply = dispatch(req);
            for (Map.Entry<String, String> h : reply.headers.entrySet())
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0)
                ex.getResponseBody().write(reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "";
        int colon = host.indexOf(':');
        req.host = (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
        req.path = ex.getRequestURI().getPath();
        req.range = ex.getRequestHeaders().getFirst("Range");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find())
                parseMultipart(body, m.group(1), req);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase("express.sid"))
                        req.sids.add(part.substring(eq + 1).trim());
                }
            }
        }
        return req;
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            if (eq >= 0 && !into.containsKey(name))
                into.put(name, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next)
                break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + blank.length, next - 2);
            Matcher m = name.matcher(headers);
            if (m.find()) {
                if (headers.contains("filename="))
                    req.files.put(m.group(1), content);
                else
                    req.params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
