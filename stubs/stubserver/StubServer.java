/*
 * Stand-in for the app's three web services, which can't be reached from here:
 * www.caldato.com (search, fresh picks, auto-complete, shared lists, pictures),
 * www.recipeapi.example/api (accounts, tokens, profiles) and
 * www.recipes-host.example/api (entry validators, bookmarks, profile pictures).
 * One HTTPS server on 127.0.0.1:443 answers all three from the recipes and provider identities in
 * recipes.json and from accounts kept in memory for the run. The JVM must resolve the three names to
 * 127.0.0.1 (jdk.net.hosts.file) and trust the certificate of the key store it is given.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

    /** Set once the port is bound; Robolectric may load this class again in another class loader. */
    private static final String STARTED = "stubserver.started";

    // The app's values of R.string.search_my_recipes_query, freshly_picked, feed and freshly_picked_url.
    private static final String MY_RECIPES_QUERY = "my recipes";
    private static final String FRESHLY_PICKED_QUERY = "freshly picked";
    private static final String FEED = "feed";
    private static final String FRESHLY_PICKED_TOPIC = "freshly-picked";

    private static final long TOKEN_LIFE = 30L * 24 * 60 * 60 * 1000;

    private final List<JSONObject> recipes = new ArrayList<>();
    private final List<JSONObject> identities = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class Account {
        final JSONObject profile = new JSONObject();
        String password;
        final List<String> bookmarks = new ArrayList<>();   // recipe uris, newest first
    }

    private static class Session {
        final Account account;
        final long expiry;

        Session(Account account, long expiry) {
            this.account = account;
            this.expiry = expiry;
        }
    }

    /** An error reply: the HTTP status and the body ErrorResponse reads. */
    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void ensureStarted() {
        synchronized (STARTED) {   // a string literal: the same object in every class loader
            if (System.getProperty(STARTED) != null) {
                return;
            }
            final Exception[] failure = new Exception[1];
            // The server's dispatcher thread is made by this thread and inherits its daemon flag, so
            // the server never keeps the JVM alive.
            Thread starter = new Thread(() -> {
                try {
                    start();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }, "stubserver-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) {
                throw new IllegalStateException("stub server did not start", failure[0]);
            }
            System.setProperty(STARTED, "true");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stub server listening on https://" + System.getProperty("stubserver.address", "127.0.0.1") + ":443");
        Thread.currentThread().join();
    }

    private static void start() throws Exception {
        char[] password = System.getProperty("stubserver.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // No executor: every exchange runs on the one dispatcher thread, so the state needs no locks.
        server.createContext("/", new StubServer());
        server.start();
    }

    private StubServer() throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/recipes.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), UTF_8));
            JSONArray list = data.getJSONArray("recipes");
            for (int i = 0; i < list.length(); i++) {
                recipes.add(list.getJSONObject(i));
            }
            list = data.getJSONArray("identities");
            for (int i = 0; i < list.length(); i++) {
                identities.add(list.getJSONObject(i));
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = route(exchange, exchange.getRequestURI().getPath(), params(exchange));
        } catch (Failure f) {
            status = f.status;
            reply = error(f.status, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = error(500, "server-err", String.valueOf(e));
        }
        System.out.println("stubserver: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        boolean image = reply instanceof byte[];
        byte[] body = image ? (byte[]) reply : reply.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(HttpExchange exchange, String path, Map<String, List<String>> p) throws Exception {
        switch (path) {
            case "/search":
                return search(p);
            case "/auto-complete":
                return autoComplete(first(p, "q"));
            case "/api/account/authenticate":
                return authenticate(exchange, p);
            case "/api/account/add":
                return addAccount(exchange, p);
            case "/api/account/get":
                return account(p).profile;
            case "/api/account/update":
                return update(exchange, p);
            case "/api/account/change-email":
                return changeEmail(account(p), first(p, "email"));
            case "/api/account/change-password":
                return changePassword(account(p), first(p, "oldPassword"), first(p, "newPassword"));
            case "/api/account/deactivate":
                return deactivate(account(p));
            case "/api/account/resend-conf-email":
                account(p);
                return ok();
            case "/api/password/send-reset-email":
                if (byEmail(first(p, "email")) == null) {
                    throw new Failure(404, "email-unknown-err", "No account uses this e-mail address.");
                }
                return ok();
            case "/api/entry-validator/email":
                return validation(emailProblem(first(p, "entry"), p.containsKey("token") ? account(p) : null));
            case "/api/entry-validator/password":
                return validation(passwordProblem(first(p, "entry")));
            case "/api/entry-validator/username":
                return validation(userNameProblem(first(p, "entry"), p.containsKey("token") ? account(p) : null));
            case "/api/my-recipes/add":
                return bookmark(account(p), first(p, "uri"), true);
            case "/api/my-recipes/remove":
                return bookmark(account(p), first(p, "uri"), false);
            case "/api/img":
                if (!account(p).profile.getString("id").equals(first(p, "id"))) {
                    throw new Failure(404, "image-unknown-err", "No such picture.");
                }
                return png(first(p, "id"), "big".equals(first(p, "type")) ? 256 : 64);
            default:
                if (path.startsWith("/shared/")) {
                    return shared(path.substring("/shared/".length()), p);
                }
                if (path.startsWith("/img/")) {
                    return png(path, 200);
                }
                throw new Failure(404, "not-found-err", "Nothing here: " + path);
        }
    }

    // ---- search host ----

    private Object search(Map<String, List<String>> p) throws Exception {
        if (p.containsKey("type")) {
            if (!FEED.equals(first(p, "type")) || !FRESHLY_PICKED_TOPIC.equals(first(p, "topic"))) {
                throw new Failure(404, "feed-unknown-err", "No such feed.");
            }
            // No token comes with this request, so no "bookmarked" flags either.
            JSONArray items = new JSONArray();
            for (JSONObject recipe : picks()) {
                items.put(recipe);
            }
            return new JSONArray().put(new JSONObject().put("items", items));
        }
        Account account = p.containsKey("token") ? account(p) : null;
        String q = first(p, "q") == null ? "" : first(p, "q").trim();
        List<JSONObject> found = new ArrayList<>();
        if (q.equalsIgnoreCase(MY_RECIPES_QUERY)) {
            for (String uri : account(p).bookmarks) {
                found.add(byUri(uri));
            }
        } else if (q.equalsIgnoreCase(FRESHLY_PICKED_QUERY)) {
            found.addAll(picks());
        } else {
            for (JSONObject entry : recipes) {
                if (containsWords(entry.getJSONObject("recipe"), q)) {
                    found.add(entry.getJSONObject("recipe"));
                }
            }
        }
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject recipe : found) {
            if (passesFilters(recipe, p)) {
                filtered.add(recipe);
            }
        }
        return hits(filtered, intParam(p, "from", 0), intParam(p, "to", intParam(p, "from", 0) + 20), account);
    }

    /** /shared/&lt;id&gt;/&lt;from&gt;/&lt;to&gt;: the recipe id, then the recipes sharing a label word with it. */
    private Object shared(String rest, Map<String, List<String>> p) throws Exception {
        String[] parts = rest.split("/");
        JSONObject selected = null;
        if (parts.length >= 3) {
            String id = String.join("/", Arrays.copyOfRange(parts, 0, parts.length - 2));
            for (JSONObject entry : recipes) {
                if (entry.getString("id").equals(id)) {
                    selected = entry.getJSONObject("recipe");
                }
            }
        }
        if (selected == null) {
            throw new Failure(404, "shared-unknown-err", "This shared list no longer exists.");
        }
        Account account = p.containsKey("token") ? account(p) : null;
        Set<String> words = labelWords(selected);
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject entry : recipes) {
            JSONObject recipe = entry.getJSONObject("recipe");
            if (recipe != selected && !Collections.disjoint(words, labelWords(recipe))) {
                related.add(recipe);
            }
        }
        return hits(related, Integer.parseInt(parts[parts.length - 2]), Integer.parseInt(parts[parts.length - 1]), account)
                .put("selected", hit(selected, account));
    }

    private Object autoComplete(String q) throws Exception {
        String prefix = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        TreeSet<String> suggestions = new TreeSet<>();
        if (!prefix.isEmpty()) {
            for (JSONObject entry : recipes) {
                String label = entry.getJSONObject("recipe").getString("label").toLowerCase(Locale.ROOT);
                if (label.startsWith(prefix)) {
                    suggestions.add(label);
                }
                for (String word : label.split(" ")) {
                    if (word.startsWith(prefix)) {
                        suggestions.add(word);
                    }
                }
            }
        }
        return new JSONArray(suggestions);
    }

    private List<JSONObject> picks() throws Exception {
        List<JSONObject> picks = new ArrayList<>();
        for (JSONObject entry : recipes) {
            if (entry.optBoolean("pick")) {
                picks.add(entry.getJSONObject("recipe"));
            }
        }
        return picks;
    }

    private static boolean containsWords(JSONObject recipe, String q) throws Exception {
        StringBuilder text = new StringBuilder(recipe.getString("label"));
        JSONArray lines = recipe.getJSONArray("ingredientLines");
        for (int i = 0; i < lines.length(); i++) {
            text.append('\n').append(lines.getString(i));
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** diet and health repeat and must all be among the labels; calories bound kcal per serving. */
    private static boolean passesFilters(JSONObject recipe, Map<String, List<String>> p) throws Exception {
        for (String diet : all(p, "diet")) {
            if (!hasLabel(recipe.getJSONArray("dietLabels"), diet)) {
                return false;
            }
        }
        for (String health : all(p, "health")) {
            if (!hasLabel(recipe.getJSONArray("healthLabels"), health)) {
                return false;
            }
        }
        for (String ingr : all(p, "ingr")) {
            if (recipe.getJSONArray("ingredientLines").length() > Integer.parseInt(ingr)) {
                return false;
            }
        }
        for (String calories : all(p, "calories")) {
            // "min-max", "min-" or a bare "max"
            double perServing = recipe.getDouble("calories") / recipe.getDouble("yield");
            int dash = calories.indexOf('-');
            double min = dash < 0 ? 0 : Double.parseDouble(calories.substring(0, dash));
            String max = dash < 0 ? calories : calories.substring(dash + 1);
            if (perServing < min || (!max.isEmpty() && perServing > Double.parseDouble(max))) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasLabel(JSONArray labels, String wanted) throws Exception {
        for (int i = 0; i < labels.length(); i++) {
            if (labels.getString(i).equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> labelWords(JSONObject recipe) throws Exception {
        Set<String> words = new HashSet<>();
        for (String word : recipe.getString("label").toLowerCase(Locale.ROOT).split("[\\s-]+")) {
            if (word.length() > 3) {
                words.add(word);
            }
        }
        return words;
    }

    /** count is every match; hits is the page from..to (to exclusive). */
    private static JSONObject hits(List<JSONObject> found, int from, int to, Account account) throws Exception {
        JSONArray hits = new JSONArray();
        for (int i = Math.max(from, 0); i < Math.min(to, found.size()); i++) {
            hits.put(hit(found.get(i), account));
        }
        return new JSONObject().put("hits", hits).put("count", found.size());
    }

    private static JSONObject hit(JSONObject recipe, Account account) throws Exception {
        JSONObject hit = new JSONObject().put("recipe", recipe);
        if (account != null) {
            hit.put("bookmarked", account.bookmarks.contains(recipe.getString("uri")));
        }
        return hit;
    }

    private JSONObject byUri(String uri) throws Exception {
        for (JSONObject entry : recipes) {
            if (entry.getJSONObject("recipe").getString("uri").equals(uri)) {
                return entry.getJSONObject("recipe");
            }
        }
        return null;
    }

    // ---- account host ----

    /** Basic e-mail:password, or a Facebook/Google token; reactivates a deactivated account. */
    private Object authenticate(HttpExchange exchange, Map<String, List<String>> p) throws Exception {
        Account account;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8);
            int colon = pair.indexOf(':');
            account = colon < 0 ? null : byEmail(pair.substring(0, colon));
            if (account == null || !account.password.equals(pair.substring(colon + 1))) {
                throw new Failure(401, "err_unauthorized", "Wrong e-mail or password.");
            }
        } else {
            JSONObject identity = identity(exchange, p);
            if (identity == null) {
                throw new Failure(400, "credentials-missing-err", "No credentials were sent.");
            }
            account = linkedTo(identity);
            if (account == null) {
                throw new Failure(401, "social-unknown-err", "No account uses this " + identity.getString("provider") + " identity yet.");
            }
        }
        boolean reactivated = !account.profile.getBoolean("activated");
        account.profile.put("activated", true);

        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        long expiry = System.currentTimeMillis() + TOKEN_LIFE;
        sessions.put(token, new Session(account, expiry));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject reply = new JSONObject().put("tokenInfo",
                new JSONObject().put("token", token).put("expirationTime", format.format(new Date(expiry))));
        if (reactivated) {
            reply.put("status", "reactivated");
        }
        return reply;
    }

    /** Credentials (email), or a Facebook/Google identity whose e-mail may come as a parameter. */
    private Object addAccount(HttpExchange exchange, Map<String, List<String>> p) throws Exception {
        String email = first(p, "email");
        String password = first(p, "password") == null ? "" : first(p, "password");
        JSONObject identity = identity(exchange, p);
        if (identity != null) {
            if (linkedTo(identity) != null) {
                throw new Failure(409, "social-taken-err", "This " + identity.getString("provider") + " identity already has an account.");
            }
            email = identity.optString("email", email);
            if (email == null || email.isEmpty()) {
                throw new Failure(400, "err_missing_email", "Please give an e-mail address.");
            }
        }
        String problem = emailProblem(email, null);
        if (problem.isEmpty()) {
            problem = passwordProblem(password);
        }
        if (!problem.isEmpty()) {
            throw new Failure(400, problem, problem);
        }
        Account account = new Account();
        account.password = password;
        account.profile.put("id", "user" + (accounts.size() + 1)).put("email", email).put("version", 1)
                .put("activated", true).put("confirmedEmail", identity != null && identity.has("email"));
        if (identity != null) {
            account.profile.put(identity.getString("provider") + "Id", identity.getString("id"));
        }
        accounts.add(account);
        return account.profile;
    }

    /** Present fields are set (an empty one cleared); version must match and is bumped. */
    private Object update(HttpExchange exchange, Map<String, List<String>> p) throws Exception {
        Account account = account(p);
        int version = account.profile.getInt("version");
        if (intParam(p, "version", -1) != version) {
            throw new Failure(409, "version-conflict-err", "The profile was changed meanwhile. Please try again.");
        }
        String userName = first(p, "userName");
        if (userName != null && !userName.isEmpty() && !userNameProblem(userName, account).isEmpty()) {
            String problem = userNameProblem(userName, account);
            throw new Failure(400, problem, problem);
        }
        JSONObject identity = identity(exchange, p);
        if (identity != null) {
            Account linked = linkedTo(identity);
            if (linked != null && linked != account) {
                throw new Failure(409, "social-taken-err", "This " + identity.getString("provider") + " identity already has an account.");
            }
            account.profile.put(identity.getString("provider") + "Id", identity.getString("id"));
        }
        for (String key : new String[]{"userName", "firstName", "lastName", "gender", "activityLevel", "dateOfBirth"}) {
            if (p.containsKey(key)) {
                if (first(p, key).isEmpty()) {
                    account.profile.remove(key);
                } else {
                    account.profile.put(key, first(p, key));
                }
            }
        }
        for (String key : new String[]{"weightKg", "heightCm"}) {
            if (p.containsKey(key)) {
                account.profile.put(key, intParam(p, key, 0));
            }
        }
        account.profile.put("version", version + 1);
        return account.profile;
    }

    private Object changeEmail(Account account, String email) throws Exception {
        String problem = emailProblem(email, account);
        if (!problem.isEmpty()) {
            throw new Failure(400, problem, problem);
        }
        account.profile.put("email", email).put("confirmedEmail", false);
        return ok();
    }

    private Object changePassword(Account account, String oldPassword, String newPassword) throws Exception {
        if (!account.password.equals(oldPassword)) {
            throw new Failure(403, "old-pass-wrong-err", "The old password is wrong.");
        }
        String problem = passwordProblem(newPassword);
        if (!problem.isEmpty()) {
            throw new Failure(400, problem, problem);
        }
        account.password = newPassword;
        return ok();
    }

    private Object deactivate(Account account) throws Exception {
        account.profile.put("activated", false);
        sessions.values().removeIf(session -> session.account == account);
        return ok();
    }

    /** The account of the token parameter; a missing, unknown or expired token is a 401. */
    private Account account(Map<String, List<String>> p) throws Failure {
        Session session = sessions.get(first(p, "token"));
        if (session == null || session.expiry < System.currentTimeMillis()) {
            throw new Failure(401, "token-invalid-err", "Your session has ended. Please sign in again.");
        }
        return session.account;
    }

    private Account byEmail(String email) throws Exception {
        for (Account account : accounts) {
            if (account.profile.getString("email").equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The provider identity of an fb_access_token parameter or a Google token header, or null when
     * neither is sent; a token the data file doesn't list is an error.
     */
    private JSONObject identity(HttpExchange exchange, Map<String, List<String>> p) throws Exception {
        String provider = "facebook";
        String token = first(p, "fb_access_token");
        if (token == null) {
            provider = "google";
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (header.getKey().toLowerCase(Locale.ROOT).endsWith("-google-token")) {
                    token = header.getValue().get(0);
                }
            }
        }
        if (token == null) {
            return null;
        }
        for (JSONObject identity : identities) {
            if (identity.getString("provider").equals(provider) && identity.getString("token").equals(token)) {
                return identity;
            }
        }
        throw new Failure(400, "social-token-err", "The " + provider + " sign-in could not be checked.");
    }

    private Account linkedTo(JSONObject identity) throws Exception {
        for (Account account : accounts) {
            if (identity.getString("id").equals(account.profile.optString(identity.getString("provider") + "Id"))) {
                return account;
            }
        }
        return null;
    }

    // ---- helper host ----

    private String emailProblem(String email, Account self) throws Exception {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "email-syntax-err";
        }
        Account owner = byEmail(email);
        return owner != null && owner != self ? "email-taken-err" : "";
    }

    private static String passwordProblem(String password) {
        return password == null || password.length() < 6 ? "pass-short-err" : "";
    }

    private String userNameProblem(String userName, Account self) throws Exception {
        if (userName == null || !userName.matches("[A-Za-z0-9_.]{3,20}")) {
            return "username-syntax-err";
        }
        for (Account account : accounts) {
            if (account != self && userName.equalsIgnoreCase(account.profile.optString("userName"))) {
                return "username-taken-err";
            }
        }
        return "";
    }

    private static Object validation(String problem) throws Exception {
        return new JSONObject().put("message", problem);
    }

    private Object bookmark(Account account, String uri, boolean add) throws Exception {
        if (byUri(uri) == null) {
            throw new Failure(404, "recipe-unknown-err", "No such recipe.");
        }
        account.bookmarks.remove(uri);
        if (add) {
            account.bookmarks.add(0, uri);
        }
        return ok();
    }

    // ---- plumbing ----

    /** Query string and any form body; "+" and %XX decoded; a key may repeat or have no value. */
    private static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> p, String key) {
        return p.containsKey(key) ? p.get(key).get(0) : null;
    }

    private static List<String> all(Map<String, List<String>> p, String key) {
        return p.containsKey(key) ? p.get(key) : Collections.<String>emptyList();
    }

    private static int intParam(Map<String, List<String>> p, String key, int fallback) {
        return p.containsKey(key) ? Integer.parseInt(first(p, key)) : fallback;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(int status, String code, String message) {
        try {
            return new JSONObject().put("httpStatus", status).put("errorCode", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A square PNG of one colour, taken from the name so that different pictures differ. */
    private static byte[] png(String name, int size) throws IOException {
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        byte[] row = new byte[1 + size * 3];   // filter type 0, then RGB pixels
        for (int x = 0; x < size; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});   // 8-bit RGB, no interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
