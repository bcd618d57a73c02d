// Stand-in of the exchange for local runs and tests: a small HTTPS server on 127.0.0.1 that answers
// the public and private API calls of the app from an in-memory market (see Market.java).
//
// Start:  ExchangeServer.start(Path seed) / stop(), or
//         java -cp <classes>:gson.jar exchange.ExchangeServer stubs/market.json
// System properties: exchange.port (443), exchange.keystore (target/exchange.p12, made with the
// JDK's keytool when absent, reused when present), exchange.password (changeit).
//
// Seed file (JSON), see stubs/market.json:
//   "pairs":    {"BASE_QUOTE": {"min_quantity","max_quantity","min_price","max_price","min_amount",
//                "max_amount","price_precision","commission_taker_percent","commission_maker_percent"}}
//   "accounts": [{"name","uid" (optional),"key","secret","balances": {CUR: available}}]
//               every currency of every pair exists in every account (0 when absent); the reserved
//               amounts are computed from the account's resting orders.
//   "orders":   [{"pair","side":"buy"|"sell","price","quantity","account" (optional: key or name;
//                absent = anonymous liquidity),"age" (optional, seconds before start)}]
//   "trades":   [{"pair","side" (taker side),"price","quantity","age" (seconds before start),
//                "buyer"/"seller" (optional: key or name, makes it one of that account's trades)}]
// Numbers may be JSON strings or numbers. Accounts of stubs/market.json: "user" is the app's own
// login (starts with no open orders and a few past BTC_USD trades); "counterparty" owns some
// resting orders, so the user's crossing orders move a second account's balances.
package exchange;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ExchangeServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> PUBLIC = Set.of("ticker", "order_book", "trades", "pair_settings");
    private static final List<String> HOSTS =
            List.of("api.exmo.com", "api.exmo.me", "www.exmo.com", "www.exmo.me", "exmo.me", "localhost");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Market market;

    private ExchangeServer(HttpsServer server, ExecutorService pool, Market market) {
        this.server = server;
        this.pool = pool;
        this.market = market;
    }

    /** Seeds the market from the file, binds 127.0.0.1:exchange.port over HTTPS and returns the running server. */
    public static ExchangeServer start(Path seedJson) {
        try {
            Market market = Market.load(seedJson);
            String password = System.getProperty("exchange.password", "changeit");
            Path keystore = ensureKeystore();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            int port = Integer.getInteger("exchange.port", 443);
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newCachedThreadPool();
            server.setExecutor(pool);
            ExchangeServer es = new ExchangeServer(server, pool, market);
            server.createContext("/", es::handle);
            server.start();
            return es;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("exchange stand-in: TLS setup failed", e);
        }
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: exchange.ExchangeServer <seed.json>");
            System.exit(2);
        }
        ExchangeServer es = start(Paths.get(args[0]));
        System.out.println("Exchange stand-in listening on https://127.0.0.1:" + es.port()
                + " (keystore " + keystorePath().toAbsolutePath() + ")");
    }

    static Path keystorePath() {
        return Paths.get(System.getProperty("exchange.keystore", "target/exchange.p12"));
    }

    /**
     * Returns the keystore file named by exchange.keystore, making it with keytool when absent. An
     * existing file is reused, since a JVM that trusts it caches it.
     */
    public static synchronized Path ensureKeystore() throws IOException {
        Path file = keystorePath();
        if (Files.exists(file)) return file;
        if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
        String pass = System.getProperty("exchange.password", "changeit");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append("dns:").append(h).append(',');
        san.append("ip:127.0.0.1");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "exchange", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.exmo.com", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0 || !Files.exists(file)) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
        return file;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), true);
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            if (path.startsWith("/v1/")) {
                String method = path.substring(4);
                if (post && (ex.getRequestHeaders().containsKey("Key") || !PUBLIC.contains(method))) {
                    out = privateCall(method, ex, body);
                } else if (PUBLIC.contains(method)) {
                    if (post) query.putAll(parse(new String(body, StandardCharsets.UTF_8), false));
                    out = publicCall(method, query);
                } else {
                    out = error("Method '" + method + "' needs a signed POST request");
                }
            } else if (path.equals("/ctrl/ticker")) {
                out = data("ticker", market.ticker());
            } else if (path.equals("/ctrl/chartMain")) {
                JsonObject o = new JsonObject();
                o.add("data", market.chart(query.get("para"), query.get("period")));
                out = o;
            } else {
                status = 404;
                out = error("Unknown path: " + path);
            }
        } catch (Market.ApiError e) {
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = error("Internal error: " + e);
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonElement publicCall(String method, Map<String, String> q) {
        switch (method) {
            case "ticker": return market.ticker();
            case "pair_settings": return market.pairSettings();
            case "order_book": return market.orderBook(q.get("pair"), intParam(q, "limit", 100));
            default: return market.publicTrades(q.get("pair"), intParam(q, "limit", 100)); // trades
        }
    }

    private JsonElement privateCall(String method, HttpExchange ex, byte[] body) {
        Map<String, String> params = parse(new String(body, StandardCharsets.UTF_8), false);
        Market.Account a = market.authenticate(ex.getRequestHeaders().getFirst("Key"),
                ex.getRequestHeaders().getFirst("Sign"), body, params.get("nonce"));
        switch (method) {
            case "user_info": return market.userInfo(a);
            case "user_open_orders": return market.openOrders(a);
            case "user_trades":
                return market.userTrades(a, params.get("pair"), intParam(params, "limit", 100), intParam(params, "offset", 0));
            case "order_create": {
                long id = market.createOrder(a, params);
                JsonObject o = new JsonObject();
                o.addProperty("result", true);
                o.addProperty("error", "");
                o.addProperty("order_id", id);
                return o;
            }
            case "order_cancel": {
                market.cancel(a, params.get("order_id"));
                JsonObject o = new JsonObject();
                o.addProperty("result", true);
                o.addProperty("error", "");
                return o;
            }
            case "ticker": return market.ticker();
            default: throw new Market.ApiError("Unknown API method: " + method);
        }
    }

    /** Splits k=v pairs on '&' and the first '='; the query string is URL-decoded, the form body is not. */
    private static Map<String, String> parse(String s, boolean decode) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            if (decode) {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
            m.put(k, v);
        }
        return m;
    }

    private static int intParam(Map<String, String> m, String k, int dflt) {
        String v = m.get(k);
        if (v == null || v.isEmpty()) return dflt;
        try {
            int n = Integer.parseInt(v.trim());
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new Market.ApiError("Parameter '" + k + "' must be a whole number >= 0, got: " + v);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject data(String name, JsonElement value) {
        JsonObject inner = new JsonObject();
        inner.add(name, value);
        JsonObject o = new JsonObject();
        o.add("data", inner);
        return o;
    }
}
