/*
 * Exercises ExmoClient directly against the local exchange server: order creation, listing and
 * cancelling with their effect on balances, host choice, signature checks, nonce order and the
 * exact signed body. Requests under test go through ask with a client built in the test, while
 * account state is read with AppTest's call, a separate client on the mirror host. The last test
 * builds TradeGroups by hand and passes them, newest first, to OrderHistoryAdapter, whose
 * constructor fills each group's average price and scale that the test then reads.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.mitavel.exmo.adapters.OrderHistoryAdapter;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.data.TradeGroup;
import by.mitavel.exmo.service.ExmoClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** ExmoClient's signed calls and nonce, and the profit scale of the my-trades tab. */
public class ExchangeRulesTest extends AppTest {

    /**
     * Arguments alternate key and value; the map is mutable because the client writes the nonce
     * into it, which the nonce test reads back.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        return params;
    }

    /**
     * Parses whatever body the client returns, an error object as well as a result.
     */
    private static JSONObject ask(ExmoClient client, String method, Map<String, String> params) throws Exception {
        return new JSONObject(client.call(method, params));
    }

    @Test
    public void placesListsAndCancelsAnOrderOnTheChosenHost() throws Exception {
        // The logging interceptor names each request's URL: the mirror flag picks the host.
        List<String> urls = new ArrayList<>();
        Logger okhttp = Logger.getLogger("okhttp3.OkHttpClient");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) {
                // Request lines log as "--> POST <url> ...", so the third space-separated word is
                // the URL; any other log line is ignored.
                if (r.getMessage().startsWith("--> POST ")) urls.add(r.getMessage().split(" ")[2]);
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Removed again in finally so no later test keeps collecting URLs.
        okhttp.addHandler(handler);
        try {
            // Mirror flag false sends this client to the .com host, while call builds clients with
            // true, which go to .me, as the expected URL list shows.
            ExmoClient client = new ExmoClient(USER_KEY, USER_SECRET, false);
            JSONObject created = ask(client, "order_create",
                    params("pair", "BTC_USD", "quantity", "2", "price", "95", "type", "buy"));
            assertTrue(created.toString(), created.getBoolean("result"));
            long id = created.getLong("order_id");

            JSONObject info = call(true, "user_info");
            // A buy of 2 at 95 reserves 190: 1000 − 190 = 810 stays available.
            assertEquals("810", info.getJSONObject("balances").getString("USD"));
            assertEquals("190", info.getJSONObject("reserved").getString("USD"));
            // Null params are accepted for calls that need only the nonce.
            JSONArray open = ask(client, "user_open_orders", null).getJSONArray("BTC_USD");
            assertEquals(1, open.length());
            assertEquals(id, open.getJSONObject(0).getLong("order_id"));
            assertEquals("buy 95 2 190", open.getJSONObject(0).getString("type") + " " + open.getJSONObject(0).getString("price")
                    + " " + open.getJSONObject(0).getString("quantity") + " " + open.getJSONObject(0).getString("amount"));

            assertTrue(ask(client, "order_cancel", params("order_id", "" + id)).getBoolean("result"));
            // With nothing open the response is an empty object, so its length is 0.
            assertEquals(0, ask(client, "user_open_orders", null).length());
            info = call(true, "user_info");
            // Cancelling returns the reserved 190 to the balance.
            assertEquals("1000", info.getJSONObject("balances").getString("USD"));
            assertEquals("0", info.getJSONObject("reserved").getString("USD"));

            String com = "https://api.exmo.com/v1/", me = "https://api.exmo.me/v1/";
            assertEquals(Arrays.asList(com + "order_create", me + "user_info", com + "user_open_orders",
                    com + "order_cancel", com + "user_open_orders", me + "user_info"), urls);
        } finally {
            okhttp.removeHandler(handler);
        }
    }

    @Test
    public void refusesAWrongSecretAndAcceptsRisingNoncesOfFreshClients() throws Exception {
        // The right key with the other account's secret fails authorization and creates no order.
        JSONObject refused = ask(new ExmoClient(USER_KEY, OTHER_SECRET, true), "order_create",
                params("pair", "BTC_USD", "quantity", "1", "price", "95", "type", "buy"));
        assertFalse(refused.getBoolean("result"));
        assertTrue(refused.getString("error"), refused.getString("error").startsWith("Authorization failed"));
        assertEquals(0, call(true, "user_open_orders").length());

        // The nonce is static and reset at every construction: an older client keeps calling after
        // a newer one was built, as the app's services and screens do.
        ExmoClient first = new ExmoClient(USER_KEY, USER_SECRET, true);
        // One map per call so each call's nonce can be read back after it.
        Map<String, String> p1 = params(), p2 = params(), p3 = params();
        assertEquals("1000", ask(first, "user_info", p1).getJSONObject("balances").getString("USD"));
        ExmoClient second = new ExmoClient(USER_KEY, USER_SECRET, true);
        assertEquals("1000", ask(second, "user_info", p2).getJSONObject("balances").getString("USD"));
        assertEquals("1000", ask(first, "user_info", p3).getJSONObject("balances").getString("USD"));
        // The second client's construction resets the nonce above the first's, and the first
        // client then continues from that shared value: p3 is p2 + 1.
        assertTrue(Long.parseLong(p1.get("nonce")) < Long.parseLong(p2.get("nonce")));
        assertEquals(Long.parseLong(p2.get("nonce")) + 1, Long.parseLong(p3.get("nonce")));

        // The body is signed exactly as sent: the comma-joined pair list of CheckOrderService.
        JSONObject trades = ask(second, "user_trades", params("pair", "BTC_USD,ETH_USD", "limit", "10", "offset", "0"));
        JSONArray btc = trades.getJSONArray("BTC_USD");
        // Two BTC_USD trades, newest first: the sell at 110 before the buy at 90.
        assertEquals(2, btc.length());
        assertEquals("sell 110 5", btc.getJSONObject(0).getString("type") + " " + btc.getJSONObject(0).getString("price")
                + " " + btc.getJSONObject(0).getString("quantity"));
        assertEquals("buy 90 10", btc.getJSONObject(1).getString("type") + " " + btc.getJSONObject(1).getString("price")
                + " " + btc.getJSONObject(1).getString("quantity"));
        assertEquals(0, trades.getJSONArray("ETH_USD").length());
    }

    /**
     * Builds one order of trades from price, quantity pairs, each amount being price × quantity
     * and each timestamp distinct per id.
     */
    private static TradeGroup order(long id, String type, double... priceQuantity) {
        List<Candle> trades = new ArrayList<>();
        for (int i = 0; i < priceQuantity.length; i += 2) {
            double price = priceQuantity[i], quantity = priceQuantity[i + 1];
            trades.add(new Candle("BTC_USD", id, type, price, quantity, price * quantity, 1700000000L + id));
        }
        return new TradeGroup(type, id, trades);
    }

    @Test
    public void profitScaleOfEachSellAgainstTheRunningEntryPrice() {
        TradeGroup early = order(1, "sell", 80, 1);
        TradeGroup buy = order(2, "buy", 95, 4, 100, 6);
        TradeGroup partial = order(3, "sell", 110, 4.98);
        TradeGroup rest = order(4, "sell", 90, 5);
        TradeGroup buyAgain = order(5, "buy", 50, 2);
        TradeGroup sellAgain = order(6, "sell", 60, 1.996);
        // Newest first, as user_trades lists them.
        new OrderHistoryAdapter(Arrays.asList(sellAgain, buyAgain, rest, partial, buy, early), app());

        assertEquals(98, buy.getAveragePrice(), 1e-9); // 980 / 10
        // A sell before any buy has no entry price to compare against and gets 0.
        assertEquals(0, early.getScale(), 0);
        // Held 10 - 0.2 % = 9.98 for 980: entry 98.196..; 110 * 9.98 / 980 = 1.1202..
        assertEquals(12.0204081633, partial.getScale(), 1e-8);
        assertEquals(-8.3469387755, rest.getScale(), 1e-8); // 90 * 9.98 / 980
        // Fully sold, so the next buy starts fresh: 1.996 held for 100, sold at 60.
        assertEquals(19.76, sellAgain.getScale(), 1e-8);
    }
}
