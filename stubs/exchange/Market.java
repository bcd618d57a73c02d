// Stand-in of the exchange for local runs and tests: the in-memory market (pairs, accounts, resting
// orders, trades) behind ExchangeServer. Every answer is computed from this state; nothing is canned.
package exchange;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps an in-memory market loaded from a seed JSON: pairs with their limits, accounts with
 * available and reserved balances per currency, resting orders and a trade log. Public answers
 * (ticker, book, trades, candles) are computed from that state on each call. Private calls first
 * pass authenticate, which checks a hex HMAC-SHA512 of the body and a nonce that must rise per
 * key. createOrder checks pair limits, plans fills against the opposite side, checks funds, then
 * execute moves the taker's and any maker account's balances and logs trades; a limit remainder
 * rests with its funds reserved. The answering methods are synchronized, so requests change state
 * one at a time.
 */
final class Market {
    /** Thrown for any refused request; becomes {"result":false,"error":message}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ApiError(String message) { super(message); }
    }

    static final class Pair {
        String name, base, quote;
        BigDecimal minQuantity, maxQuantity, minPrice, maxPrice, minAmount, maxAmount, takerPercent, makerPercent;
        int pricePrecision;
    }

    static final class Account {
        long uid;
        String name, key, secret;
        final Map<String, BigDecimal> available = new TreeMap<>(), reserved = new TreeMap<>();
        BigInteger lastNonce;
    }

    static final class Order {
        long id, created;
        Pair pair;
        boolean buy;
        BigDecimal price, quantity; // quantity = what remains
        Account account;            // null = anonymous liquidity
    }

    static final class Trade {
        long id, date, buyOrder, sellOrder;
        Pair pair;
        boolean takerBuy;
        BigDecimal price, quantity;
        Account buyer, seller;      // null = anonymous side
    }

    static final int SCALE = 8;               // decimals of quantities computed by division
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    final long startSec = now();
    final Map<String, Pair> pairs = new LinkedHashMap<>();
    final TreeSet<String> currencies = new TreeSet<>();
    final Map<String, Account> accounts = new LinkedHashMap<>(); // by key
    final List<Order> orders = new ArrayList<>();                // resting orders, oldest first
    final List<Trade> trades = new ArrayList<>();                // oldest first
    long nextOrderId = 100001, nextTradeId = 700001;

    static long now() { return System.currentTimeMillis() / 1000; }

    static String s(BigDecimal d) { return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString(); }

    // ------------------------------------------------------------------ loading

    static Market load(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        Market m = new Market();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("pairs").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Pair p = new Pair();
            p.name = e.getKey();
            String[] parts = p.name.split("_");
            if (parts.length != 2) throw new IllegalArgumentException("pair name must be BASE_QUOTE: " + p.name);
            p.base = parts[0];
            p.quote = parts[1];
            p.minQuantity = dec(o, "min_quantity");
            p.maxQuantity = dec(o, "max_quantity");
            p.minPrice = dec(o, "min_price");
            p.maxPrice = dec(o, "max_price");
            p.minAmount = dec(o, "min_amount");
            p.maxAmount = dec(o, "max_amount");
            p.pricePrecision = o.get("price_precision").getAsInt();
            p.takerPercent = dec(o, "commission_taker_percent");
            p.makerPercent = dec(o, "commission_maker_percent");
            m.pairs.put(p.name, p);
            m.currencies.add(p.base);
            m.currencies.add(p.quote);
        }
        long uid = 100001;
        for (JsonElement el : root.getAsJsonArray("accounts")) {
            JsonObject o = el.getAsJsonObject();
            Account a = new Account();
            a.uid = o.has("uid") ? o.get("uid").getAsLong() : uid;
            uid = a.uid + 1;
            a.name = o.has("name") ? o.get("name").getAsString() : "account" + a.uid;
            a.key = o.get("key").getAsString();
            a.secret = o.get("secret").getAsString();
            for (String c : m.currencies) {
                a.available.put(c, BigDecimal.ZERO);
                a.reserved.put(c, BigDecimal.ZERO);
            }
            if (o.has("balances")) {
                for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("balances").entrySet()) {
                    a.available.put(b.getKey(), new BigDecimal(b.getValue().getAsString()));
                }
            }
            m.accounts.put(a.key, a);
        }
        for (JsonElement el : root.getAsJsonArray("orders")) {
            JsonObject o = el.getAsJsonObject();
            Order r = new Order();
            r.id = m.nextOrderId++;
            r.pair = m.pair(o.get("pair").getAsString());
            r.buy = side(o.get("side").getAsString());
            r.price = dec(o, "price");
            r.quantity = dec(o, "quantity");
            r.created = m.startSec - (o.has("age") ? o.get("age").getAsLong() : 0);
            r.account = o.has("account") ? m.account(o.get("account").getAsString()) : null;
            if (r.account != null) {
                if (r.buy) add(r.account.reserved, r.pair.quote, r.price.multiply(r.quantity));
                else add(r.account.reserved, r.pair.base, r.quantity);
            }
            m.orders.add(r);
        }
        m.orders.sort(Comparator.comparingLong((Order r) -> r.created).thenComparingLong(r -> r.id));
        List<JsonObject> seeded = new ArrayList<>();
        root.getAsJsonArray("trades").forEach(el -> seeded.add(el.getAsJsonObject()));
        seeded.sort(Comparator.comparingLong((JsonObject o) -> -o.get("age").getAsLong()));
        for (JsonObject o : seeded) {
            Trade t = new Trade();
            t.id = m.nextTradeId++;
            t.pair = m.pair(o.get("pair").getAsString());
            t.takerBuy = side(o.get("side").getAsString());
            t.price = dec(o, "price");
            t.quantity = dec(o, "quantity");
            t.date = m.startSec - o.get("age").getAsLong();
            if (o.has("buyer")) { t.buyer = m.account(o.get("buyer").getAsString()); t.buyOrder = m.nextOrderId++; }
            if (o.has("seller")) { t.seller = m.account(o.get("seller").getAsString()); t.sellOrder = m.nextOrderId++; }
            m.trades.add(t);
        }
        return m;
    }

    private static BigDecimal dec(JsonObject o, String k) {
        if (!o.has(k)) throw new IllegalArgumentException("seed: missing " + k + " in " + o);
        return new BigDecimal(o.get(k).getAsString());
    }

    private static boolean side(String s) {
        if (s.equals("buy")) return true;
        if (s.equals("sell")) return false;
        throw new IllegalArgumentException("seed: side must be buy or sell: " + s);
    }

    private Account account(String keyOrName) {
        for (Account a : accounts.values()) if (a.key.equals(keyOrName) || a.name.equals(keyOrName)) return a;
        throw new IllegalArgumentException("seed: unknown account " + keyOrName);
    }

    private static void add(Map<String, BigDecimal> m, String cur, BigDecimal d) { m.merge(cur, d, BigDecimal::add); }

    // ------------------------------------------------------------------ lookups

    Pair pair(String name) {
        Pair p = pairs.get(name);
        if (p == null) throw new ApiError("Unknown pair: " + name);
        return p;
    }

    List<Pair> pairList(String param) {
        if (param == null || param.isEmpty()) throw new ApiError("Parameter 'pair' is required");
        List<Pair> out = new ArrayList<>();
        for (String n : param.split(",")) if (!n.isEmpty()) out.add(pair(n));
        if (out.isEmpty()) throw new ApiError("Parameter 'pair' is required");
        return out;
    }

    /** Resting orders of one side of a pair, best price first, then oldest. */
    private List<Order> side(Pair p, boolean buy) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) if (o.pair == p && o.buy == buy) out.add(o);
        Comparator<Order> byPrice = Comparator.comparing(o -> o.price);
        out.sort((buy ? byPrice.reversed() : byPrice).thenComparingLong(o -> o.created).thenComparingLong(o -> o.id));
        return out;
    }

    private BigDecimal best(Pair p, boolean buy) {
        List<Order> l = side(p, buy);
        return l.isEmpty() ? BigDecimal.ZERO : l.get(0).price;
    }

    // ------------------------------------------------------------------ public answers

    synchronized JsonObject ticker() {
        long now = now();
        JsonObject out = new JsonObject();
        for (Pair p : pairs.values()) {
            BigDecimal high = null, low = null, vol = BigDecimal.ZERO, volCurr = BigDecimal.ZERO, sum = BigDecimal.ZERO;
            int n = 0;
            Trade last = null, closing = null, oldest = null;
            for (Trade t : trades) {
                if (t.pair != p) continue;
                if (oldest == null) oldest = t;
                last = t;
                if (t.date <= now - 86400) closing = t;
                else {
                    high = high == null ? t.price : high.max(t.price);
                    low = low == null ? t.price : low.min(t.price);
                    vol = vol.add(t.quantity);
                    volCurr = volCurr.add(t.price.multiply(t.quantity));
                    sum = sum.add(t.price);
                    n++;
                }
            }
            BigDecimal buy = best(p, true);
            BigDecimal close = closing != null ? closing.price : oldest != null ? oldest.price : buy;
            JsonObject o = new JsonObject();
            o.addProperty("buy_price", s(buy));
            o.addProperty("sell_price", s(best(p, false)));
            o.addProperty("last_trade", s(last == null ? BigDecimal.ZERO : last.price));
            o.addProperty("high", s(high == null ? BigDecimal.ZERO : high));
            o.addProperty("low", s(low == null ? BigDecimal.ZERO : low));
            o.addProperty("avg", s(n == 0 ? BigDecimal.ZERO
                    : sum.divide(BigDecimal.valueOf(n), p.pricePrecision, RoundingMode.HALF_UP)));
            o.addProperty("vol", s(vol));
            o.addProperty("vol_curr", s(volCurr));
            o.addProperty("updated", now);
            o.addProperty("close_buy_price", s(close));
            out.add(p.name, o);
        }
        return out;
    }

    synchronized JsonObject pairSettings() {
        JsonObject out = new JsonObject();
        for (Pair p : pairs.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("min_quantity", s(p.minQuantity));
            o.addProperty("max_quantity", s(p.maxQuantity));
            o.addProperty("min_price", s(p.minPrice));
            o.addProperty("max_price", s(p.maxPrice));
            o.addProperty("min_amount", s(p.minAmount));
            o.addProperty("max_amount", s(p.maxAmount));
            o.addProperty("price_precision", p.pricePrecision);
            o.addProperty("commission_taker_percent", s(p.takerPercent));
            o.addProperty("commission_maker_percent", s(p.makerPercent));
            out.add(p.name, o);
        }
        return out;
    }

    synchronized JsonObject orderBook(String pairParam, int limit) {
        JsonObject out = new JsonObject();
        for (Pair p : pairList(pairParam)) {
            JsonObject o = new JsonObject();
            for (boolean buy : new boolean[] {false, true}) {
                TreeMap<BigDecimal, BigDecimal> levels = new TreeMap<>(buy ? Comparator.<BigDecimal>reverseOrder() : Comparator.<BigDecimal>naturalOrder());
                for (Order r : side(p, buy)) levels.merge(r.price, r.quantity, BigDecimal::add);
                JsonArray rows = new JsonArray();
                BigDecimal q = BigDecimal.ZERO, a = BigDecimal.ZERO;
                for (Map.Entry<BigDecimal, BigDecimal> e : levels.entrySet()) {
                    if (rows.size() >= limit) break;
                    BigDecimal amount = e.getKey().multiply(e.getValue());
                    JsonArray row = new JsonArray();
                    row.add(s(e.getKey()));
                    row.add(s(e.getValue()));
                    row.add(s(amount));
                    rows.add(row);
                    q = q.add(e.getValue());
                    a = a.add(amount);
                }
                String k = buy ? "bid" : "ask";
                o.addProperty(k + "_quantity", s(q));
                o.addProperty(k + "_amount", s(a));
                o.addProperty(k + "_top", s(rows.size() == 0 ? BigDecimal.ZERO : levels.firstKey()));
                o.add(k, rows);
            }
            out.add(p.name, o);
        }
        return out;
    }

    synchronized JsonObject publicTrades(String pairParam, int limit) {
        JsonObject out = new JsonObject();
        for (Pair p : pairList(pairParam)) {
            JsonArray arr = new JsonArray();
            for (int i = trades.size() - 1; i >= 0 && arr.size() < limit; i--) {
                Trade t = trades.get(i);
                if (t.pair != p) continue;
                JsonObject o = new JsonObject();
                o.addProperty("trade_id", t.id);
                o.addProperty("type", t.takerBuy ? "buy" : "sell");
                o.addProperty("price", s(t.price));
                o.addProperty("quantity", s(t.quantity));
                o.addProperty("amount", s(t.price.multiply(t.quantity)));
                o.addProperty("date", t.date);
                arr.add(o);
            }
            out.add(p.name, arr);
        }
        return out;
    }

    /** Candles: {"price":[[ms,open,high,low,close],...],"amount":[[ms,volume],...]}, oldest first. */
    synchronized JsonObject chart(String pairName, String period) {
        if (pairName == null || pairName.isEmpty()) throw new ApiError("Parameter 'para' is required");
        Pair p = pair(pairName);
        long span, bucket;
        switch (period == null ? "" : period) {
            case "day": span = 86400; bucket = 3600; break;
            case "week": span = 7 * 86400; bucket = 4 * 3600; break;
            case "month": span = 30 * 86400; bucket = 86400; break;
            case "year": span = 365 * 86400; bucket = 7 * 86400; break;
            default: throw new ApiError("Unknown period: " + period + " (day, week, month or year)");
        }
        long from = now() - span;
        TreeMap<Long, BigDecimal[]> candles = new TreeMap<>(); // open, high, low, close, volume
        for (Trade t : trades) {
            if (t.pair != p || t.date <= from) continue;
            BigDecimal[] c = candles.computeIfAbsent(t.date / bucket * bucket,
                    k -> new BigDecimal[] {t.price, t.price, t.price, t.price, BigDecimal.ZERO});
            c[1] = c[1].max(t.price);
            c[2] = c[2].min(t.price);
            c[3] = t.price;
            c[4] = c[4].add(t.quantity);
        }
        JsonArray price = new JsonArray(), amount = new JsonArray();
        for (Map.Entry<Long, BigDecimal[]> e : candles.entrySet()) {
            BigDecimal[] c = e.getValue();
            JsonArray row = new JsonArray();
            row.add(e.getKey() * 1000);
            for (int i = 0; i < 4; i++) row.add(s(c[i]));
            price.add(row);
            JsonArray vol = new JsonArray();
            vol.add(e.getKey() * 1000);
            vol.add(s(c[4]));
            amount.add(vol);
        }
        JsonObject data = new JsonObject();
        data.add("price", price);
        data.add("amount", amount);
        return data;
    }

    // ------------------------------------------------------------------ private answers

    synchronized JsonObject userInfo(Account a) {
        JsonObject out = new JsonObject();
        out.addProperty("uid", a.uid);
        out.addProperty("server_date", now());
        JsonObject bal = new JsonObject(), res = new JsonObject();
        for (String c : currencies) {
            bal.addProperty(c, s(a.available.getOrDefault(c, BigDecimal.ZERO)));
            res.addProperty(c, s(a.reserved.getOrDefault(c, BigDecimal.ZERO)));
        }
        out.add("balances", bal);
        out.add("reserved", res);
        return out;
    }

    synchronized JsonObject openOrders(Account a) {
        JsonObject out = new JsonObject();
        for (Pair p : pairs.values()) {
            JsonArray arr = new JsonArray();
            for (Order o : orders) {
                if (o.account != a || o.pair != p) continue;
                JsonObject j = new JsonObject();
                j.addProperty("order_id", o.id);
                j.addProperty("created", o.created);
                j.addProperty("type", o.buy ? "buy" : "sell");
                j.addProperty("pair", p.name);
                j.addProperty("price", s(o.price));
                j.addProperty("quantity", s(o.quantity));
                j.addProperty("amount", s(o.price.multiply(o.quantity)));
                arr.add(j);
            }
            if (arr.size() > 0) out.add(p.name, arr);
        }
        return out;
    }

    synchronized JsonObject userTrades(Account a, String pairParam, int limit, int offset) {
        JsonObject out = new JsonObject();
        for (Pair p : pairList(pairParam)) {
            List<JsonObject> mine = new ArrayList<>();
            for (int i = trades.size() - 1; i >= 0; i--) {
                Trade t = trades.get(i);
                if (t.pair != p) continue;
                if (t.buyer == a) mine.add(userTrade(t, true));
                if (t.seller == a) mine.add(userTrade(t, false));
            }
            JsonArray arr = new JsonArray();
            for (int i = offset; i < mine.size() && arr.size() < limit; i++) arr.add(mine.get(i));
            out.add(p.name, arr);
        }
        return out;
    }

    private static JsonObject userTrade(Trade t, boolean buySide) {
        JsonObject j = new JsonObject();
        j.addProperty("trade_id", t.id);
        j.addProperty("date", t.date);
        j.addProperty("type", buySide ? "buy" : "sell");
        j.addProperty("pair", t.pair.name);
        j.addProperty("order_id", buySide ? t.buyOrder : t.sellOrder);
        j.addProperty("quantity", s(t.quantity));
        j.addProperty("price", s(t.price));
        j.addProperty("amount", s(t.price.multiply(t.quantity)));
        return j;
    }

    synchronized void cancel(Account a, String idParam) {
        long id;
        try {
            id = Long.parseLong(idParam == null ? "" : idParam.trim());
        } catch (NumberFormatException e) {
            throw new ApiError("Parameter 'order_id' must be an order number, got: " + idParam);
        }
        for (Order o : orders) {
            if (o.id != id) continue;
            if (o.account != a) break;
            orders.remove(o);
            if (o.buy) move(a.reserved, a.available, o.pair.quote, o.price.multiply(o.quantity));
            else move(a.reserved, a.available, o.pair.base, o.quantity);
            return;
        }
        throw new ApiError("Order " + id + " not found among your open orders");
    }

    private static void move(Map<String, BigDecimal> from, Map<String, BigDecimal> to, String cur, BigDecimal d) {
        add(from, cur, d.negate());
        add(to, cur, d);
    }

    /** A planned fill: take qty from resting order o at o's price. */
    private record Fill(Order order, BigDecimal qty) {}

    /**
     * Walks the side opposite to the taker. limit: null for market orders; baseLeft: base quantity to
     * fill or null; quoteLeft: quote to spend (buy) or to receive (sell), or null.
     */
    private List<Fill> plan(Pair p, boolean buy, BigDecimal limit, BigDecimal baseLeft, BigDecimal quoteLeft) {
        List<Fill> fills = new ArrayList<>();
        for (Order o : side(p, !buy)) {
            if (limit != null && (buy ? o.price.compareTo(limit) > 0 : o.price.compareTo(limit) < 0)) break;
            BigDecimal q = o.quantity;
            if (baseLeft != null) q = q.min(baseLeft);
            if (quoteLeft != null && o.price.multiply(q).compareTo(quoteLeft) > 0) {
                q = quoteLeft.divide(o.price, SCALE, buy ? RoundingMode.DOWN : RoundingMode.UP).min(q);
            }
            if (q.signum() <= 0) break;
            fills.add(new Fill(o, q));
            if (baseLeft != null) baseLeft = baseLeft.subtract(q);
            if (quoteLeft != null) quoteLeft = quoteLeft.subtract(o.price.multiply(q));
            if ((baseLeft != null && baseLeft.signum() <= 0) || (quoteLeft != null && quoteLeft.signum() <= 0)) break;
        }
        return fills;
    }

    synchronized long createOrder(Account a, Map<String, String> params) {
        String pairName = params.get("pair");
        if (pairName == null || pairName.isEmpty()) throw new ApiError("Parameter 'pair' is required");
        Pair p = pair(pairName);
        String type = params.get("type");
        if (type == null) throw new ApiError("Parameter 'type' is required");
        boolean limitOrder = type.equals("buy") || type.equals("sell");
        boolean total = type.equals("market_buy_total") || type.equals("market_sell_total");
        if (!limitOrder && !total && !type.equals("market_buy") && !type.equals("market_sell")) {
            throw new ApiError("Unknown order type: " + type);
        }
        boolean buy = type.equals("buy") || type.startsWith("market_buy");
        BigDecimal quantity = number(params, "quantity");
        if (quantity.signum() <= 0) throw new ApiError("Quantity must be greater than 0");
        if (total) {
            if (quantity.compareTo(p.minAmount) < 0) throw new ApiError("Amount is less than the minimum " + s(p.minAmount) + " " + p.quote);
            if (quantity.compareTo(p.maxAmount) > 0) throw new ApiError("Amount is greater than the maximum " + s(p.maxAmount) + " " + p.quote);
        } else {
            if (quantity.compareTo(p.minQuantity) < 0) throw new ApiError("Quantity is less than the minimum " + s(p.minQuantity) + " " + p.base);
            if (quantity.compareTo(p.maxQuantity) > 0) throw new ApiError("Quantity is greater than the maximum " + s(p.maxQuantity) + " " + p.base);
        }
        BigDecimal price = limitOrder ? number(params, "price") : null;
        if (price != null && price.signum() <= 0) throw new ApiError("Price must be greater than 0");

        List<Fill> fills = limitOrder ? plan(p, buy, price, quantity, null)
                : total ? plan(p, buy, null, null, quantity)
                : plan(p, buy, null, quantity, null);
        BigDecimal filledBase = BigDecimal.ZERO, filledQuote = BigDecimal.ZERO;
        for (Fill f : fills) {
            filledBase = filledBase.add(f.qty);
            filledQuote = filledQuote.add(f.order.price.multiply(f.qty));
        }
        String cur = buy ? p.quote : p.base;
        BigDecimal need = switch (type) {
            case "buy" -> price.multiply(quantity);
            case "sell", "market_sell" -> quantity;
            case "market_buy" -> filledQuote;
            case "market_buy_total" -> quantity;
            default -> filledBase; // market_sell_total
        };
        BigDecimal have = a.available.getOrDefault(cur, BigDecimal.ZERO);
        if (need.compareTo(have) > 0) {
            throw new ApiError("Insufficient funds: " + s(need) + " " + cur + " needed, " + s(have) + " available");
        }
        if (!limitOrder && fills.isEmpty()) throw new ApiError("No orders in the book to fill this market order");

        long id = nextOrderId++, now = now();
        for (Fill f : fills) execute(p, a, id, buy, f.order, f.qty, now);
        BigDecimal rest = quantity.subtract(filledBase);
        if (limitOrder && rest.signum() > 0) {
            Order o = new Order();
            o.id = id;
            o.created = now;
            o.pair = p;
            o.buy = buy;
            o.price = price;
            o.quantity = rest;
            o.account = a;
            if (buy) move(a.available, a.reserved, p.quote, price.multiply(rest));
            else move(a.available, a.reserved, p.base, rest);
            orders.add(o);
        }
        return id;
    }

    private static BigDecimal number(Map<String, String> params, String k) {
        String v = params.get(k);
        if (v == null || v.isEmpty()) throw new ApiError("Parameter '" + k + "' is required");
        try {
            return new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError("Parameter '" + k + "' is not a number: " + v);
        }
    }

    /** One fill: moves both sides' balances (maker funds come out of its reservation), adds the trade. */
    private void execute(Pair p, Account taker, long takerOrder, boolean takerBuy, Order maker, BigDecimal q, long now) {
        BigDecimal amount = maker.price.multiply(q);
        BigDecimal takerKeep = BigDecimal.ONE.subtract(p.takerPercent.divide(HUNDRED));
        BigDecimal makerKeep = BigDecimal.ONE.subtract(p.makerPercent.divide(HUNDRED));
        Account m = maker.account;
        if (takerBuy) {
            add(taker.available, p.quote, amount.negate());
            add(taker.available, p.base, q.multiply(takerKeep));
            if (m != null) {
                add(m.reserved, p.base, q.negate());
                add(m.available, p.quote, amount.multiply(makerKeep));
            }
        } else {
            add(taker.available, p.base, q.negate());
            add(taker.available, p.quote, amount.multiply(takerKeep));
            if (m != null) {
                add(m.reserved, p.quote, amount.negate());
                add(m.available, p.base, q.multiply(makerKeep));
            }
        }
        maker.quantity = maker.quantity.subtract(q);
        if (maker.quantity.signum() <= 0) orders.remove(maker);
        Trade t = new Trade();
        t.id = nextTradeId++;
        t.date = now;
        t.pair = p;
        t.takerBuy = takerBuy;
        t.price = maker.price;
        t.quantity = q;
        t.buyer = takerBuy ? taker : m;
        t.seller = takerBuy ? m : taker;
        t.buyOrder = takerBuy ? takerOrder : maker.id;
        t.sellOrder = takerBuy ? maker.id : takerOrder;
        trades.add(t);
    }

    /** Checks Key, Sign (hex HMAC-SHA512 of the body with the secret) and a rising nonce. */
    synchronized Account authenticate(String key, String sign, byte[] body, String nonce) {
        if (key == null || key.isEmpty()) throw new ApiError("Authorization failed: header 'Key' is missing");
        if (sign == null || sign.isEmpty()) throw new ApiError("Authorization failed: header 'Sign' is missing");
        Account a = accounts.get(key);
        if (a == null) throw new ApiError("Authorization failed: unknown API key");
        String expected;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA512");
            mac.init(new javax.crypto.spec.SecretKeySpec(a.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            expected = java.util.HexFormat.of().formatHex(mac.doFinal(body));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!java.security.MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                sign.trim().toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
            throw new ApiError("Authorization failed: wrong signature (Sign must be the hex HMAC-SHA512 of the body)");
        }
        BigInteger n;
        try {
            n = new BigInteger(nonce == null ? "" : nonce.trim());
        } catch (NumberFormatException e) {
            throw new ApiError("Parameter 'nonce' is required and must be an integer");
        }
        if (a.lastNonce != null && n.compareTo(a.lastNonce) <= 0) {
            throw new ApiError("The nonce " + n + " must be greater than the last one used with this key, " + a.lastNonce);
        }
        a.lastNonce = n;
        return a;
    }
}
