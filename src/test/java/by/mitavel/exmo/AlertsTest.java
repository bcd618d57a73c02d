/*
 * Robolectric tests for price alerts and conditional orders held by AlertService, and for the fill
 * notifications of CheckOrderService, run against a market where the BTC_USD buy price starts at
 * 99. The tests move that price with market orders sent through call, wait for the services'
 * polls, and read the posted notifications by id from the shadow NotificationManager. Services a
 * test starts are kept in fields so that stopServices can end them after each test.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.service.AlertService;
import by.mitavel.exmo.service.CheckOrderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Pending orders, price alerts and order-filled notifications, with their rules. */
public class AlertsTest extends AppTest {
    /**
     * Services added here have their polling stopped after the test.
     */
    private final List<AlertService> alertServices = new ArrayList<>();
    private ServiceController<CheckOrderService> checkOrders;

    @After
    public void stopServices() {
        // stopPolling is called on each collected service, and the CheckOrderService controller is
        // destroyed if one was built.
        for (AlertService service : alertServices) service.stopPolling();
        if (checkOrders != null) checkOrders.destroy();
    }

    @Test
    public void conditionalOrderIsPlacedWhenTheBuyPriceRises() throws Exception {
        login();
        alertInterval();
        PairActivity pair = pairScreen();
        // The cart menu item opens the order form as a fragment tagged "cart".
        pair.onOptionsItemSelected(new RoboMenuItem(R.id.cart));
        waitFor("the order form", () -> pair.getSupportFragmentManager().findFragmentByTag("cart") != null);
        CreateOrderFragment form = (CreateOrderFragment) pair.getSupportFragmentManager().findFragmentByTag("cart");
        EditText price = form.getView().findViewById(R.id.price);
        // The form is ready once its price field shows 101, taken from the order book.
        waitFor("the form's book", () -> "101".equals(price.getText().toString()));
        form.getView().findViewById(R.id.createOrderBtn).performClick();
        AlertDialog condition = dialog(pair);
        // A price that does not parse sets no condition.
        ((EditText) condition.findViewById(R.id.alertPriceET)).setText("1,5");
        // The dialog closes and the condition area of the form stays hidden.
        condition.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dialog to close", () -> pair.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals(android.view.View.GONE, form.getView().findViewById(R.id.stopLossLO).getVisibility());
        form.getView().findViewById(R.id.createOrderBtn).performClick();
        condition = dialog(pair);
        ((EditText) condition.findViewById(R.id.alertPriceET)).setText("100");
        condition.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A price that parses, 100, writes the condition text into the form.
        waitFor("the condition", () -> ((EditText) form.getView().findViewById(R.id.stopLossEditText)).getText().toString()
                .equals("Ордер будет выставлен когда цена покупки BTC_USD будет больше чем 100.0"));
        ((EditText) form.getView().findViewById(R.id.quantity)).setText("0.5");
        price.setText("100.5");
        // Saving keeps the order in AlertService as pending instead of sending it to the exchange,
        // as the empty open orders below confirm.
        form.getView().findViewById(R.id.saveBtn).performClick();
        assertEquals("Отложенный ордер успешно создан", ShadowToast.getTextOfLatestToast());
        AlertService service = alertServices.get(0);
        assertEquals(1, service.getOrders().size());

        // The one-second polls run at the starting price of 99, below the condition of 100, so
        // nothing is placed yet.
        idleFor(2500); // polls at 99: nothing placed
        assertEquals("{}", call(true, "user_open_orders").toString());
        // This buy order at 100 pushes the buy price past the condition of 100, so the next poll
        // places the pending order and removes it from the service.
        call(false, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "100", "type", "buy");
        waitFor("the order's notification", () -> notification(0) != null);
        // The notification text is the condition followed by the order that was created.
        assertNotification(0, "BTC_USD", "больше чем 100.0 Создан ордер: Купить 0.5BTC по цене 100.5USD");
        JSONObject placed = call(true, "user_open_orders").getJSONArray("BTC_USD").getJSONObject(0);
        assertEquals("buy 0.5 100.5", placed.getString("type") + " " + placed.getString("quantity") + " " + placed.getString("price"));
        assertTrue(service.getOrders().isEmpty());
    }

    @Test
    public void priceAlertNotifiesWhenTheBuyPriceFalls() throws Exception {
        alertInterval();
        PairActivity pair = pairScreen();
        pair.onOptionsItemSelected(new RoboMenuItem(R.id.addAlert));
        AlertDialog dialog = dialog(pair);
        assertEquals("BTC_USD", ((EditText) dialog.findViewById(R.id.pairNameET)).getText().toString());
        ((EditText) dialog.findViewById(R.id.alertPriceET)).setText("98.5");
        ((Spinner) dialog.findViewById(R.id.trendSpinner)).setSelection(1);
        // Spinner index 1 is the down trend, as the text "меньше чем" shows, so the alert fires
        // when the buy price falls under 98.5.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertService service = alertServices.get(0);
        waitFor("the alert", () -> service.getAlerts().size() == 1);

        idleFor(2500); // polls at 99: no notification
        assertNull(notification(0));
        // The market sell pushes the buy price under 98.5, and the next poll fires the alert.
        call(false, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "0", "type", "market_sell");
        waitFor("the alert's notification", () -> notification(0) != null);
        assertNotification(0, "BTC_USD", "меньше чем 98.5");
        // A fired alert is removed both from the service and from the stored preferences.
        assertTrue(service.getAlerts().isEmpty());
        assertTrue(prefs().loadAlerts().isEmpty());
    }

    /** Trends fire at or beyond the target; every item a ticker fires is handled in that same poll. */
    @Test
    public void checkAlertsFiresEveryItemTheTickerMeets() throws Exception {
        login();
        // The service is only created, and checkAlerts is called on it directly with a hand-made
        // ticker, so no poll runs.
        AlertService service = Robolectric.buildService(AlertService.class).create().get();
        Alert upAt = alert("BTC_USD", Alert.TREND_UP, 100, null);
        Alert downAt = alert("BTC_USD", Alert.TREND_DOWN, 100, null);
        Alert upAbove = alert("BTC_USD", Alert.TREND_UP, 100.01, null);
        Alert downBelow = alert("BTC_USD", Alert.TREND_DOWN, 99.99, null);
        Alert unknownPair = alert("XRP_USD", Alert.TREND_UP, 1, null);
        service.getAlerts().addAll(Arrays.asList(upAt, downAt, upAbove, downBelow, unknownPair));
        Alert buy = alert("BTC_USD", Alert.TREND_UP, 99, order("buy", "0.1", "95"));
        Alert sell = alert("BTC_USD", Alert.TREND_DOWN, 100, order("sell", "0.2", "105"));
        Alert waiting = alert("BTC_USD", Alert.TREND_DOWN, 99, order("buy", "0.3", "90"));
        Alert refused = alert("BTC_USD", Alert.TREND_UP, 99, order("sell", "5", "105"));
        service.getOrders().addAll(Arrays.asList(buy, sell, waiting, refused));

        // Buy price 100: upAt and downAt fire at equality; upAbove needs 100.01, downBelow needs
        // 99.99 and XRP_USD is missing from the ticker, so those three stay. Of the orders, buy
        // (up 99), sell (down 100) and refused (up 99) fire, while waiting (down 99) stays.
        service.checkAlerts(new JSONObject("{\"BTC_USD\":{\"buy_price\":\"100\"}}"));
        assertEquals(Arrays.asList(upAbove, downBelow, unknownPair), service.getAlerts());
        assertEquals(Arrays.asList(waiting), service.getOrders());
        assertNotification(0, "BTC_USD", "больше чем 100.0");
        assertNotification(1, "BTC_USD", "меньше чем 100.0");
        assertNull(notification(2)); // the orders are notified once the exchange answers
        waitFor("the orders' notifications", () -> notification(4) != null);
        // Order notifications take ids 2 to 4 in list order after the alerts' 0 and 1; the refused
        // sell of 5 BTC reports the exchange's error and is still removed.
        assertNotification(4, "BTC_USD", "больше чем 99.0 Insufficient funds: 5 BTC needed, 0.8 available: Продать 5BTC по цене 105USD");
        assertNotification(2, "BTC_USD", "больше чем 99.0 Создан ордер: Купить 0.1BTC по цене 95USD");
        assertNotification(3, "BTC_USD", "меньше чем 100.0 Создан ордер: Продать 0.2BTC по цене 105USD");
        JSONArray open = call(true, "user_open_orders").getJSONArray("BTC_USD");
        // Only the buy at 95 and the sell at 105 reach the book.
        assertEquals("95 105", open.getJSONObject(0).getString("price") + " " + open.getJSONObject(1).getString("price"));
        assertEquals(4, prefs().loadAlerts().size()); // three alerts and the waiting order stay stored
    }

    @Test
    public void foregroundComesBackWhenItsSettingIsTurnedOnAgain() {
        // Each addAlert reads show_foreground again, so switching it between the calls stops the
        // foreground state and then brings it back.
        AlertService service = Robolectric.buildService(AlertService.class).create().get();
        alertServices.add(service);
        service.addAlert(alert("BTC_USD", Alert.TREND_UP, 200, null));
        prefs().saveShowForeground(false);
        service.addAlert(alert("BTC_USD", Alert.TREND_UP, 300, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        prefs().saveShowForeground(true);
        service.addAlert(alert("BTC_USD", Alert.TREND_UP, 400, null));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void filledOrderPostsANotification() throws Exception {
        login();
        // With order_complete on, launching MainActivity starts CheckOrderService.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("order_complete", true).commit();
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "99.5", "type", "buy");
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "97", "type", "buy");
        // The market sell of 1 fills one of the user's two buys, which the notification reports as
        // buy 1.0.
        call(false, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "0", "type", "market_sell");
        MainActivity main = launch(MainActivity.class);
        Intent start;
        // MainActivity can start other services first, so started intents are skipped until the
        // one for CheckOrderService appears.
        do {
            start = shadowOf(main).getNextStartedService();
        } while (start.getComponent() == null || !start.getComponent().getClassName().equals(CheckOrderService.class.getName()));
        // The service is built from that same intent, so it runs with whatever extras MainActivity
        // gave it.
        checkOrders = Robolectric.buildService(CheckOrderService.class, start).create().startCommand(0, 1);
        // The first fill notification is posted under id 100.
        waitFor("the fill's notification", () -> notification(100) != null);
        assertNotification(100, "BTC_USD", "buy 1.0");
    }

    /** Two open orders on the pair see the same recent trade twice; the user's old trades are past the 65 s window. */
    @Test
    public void checkOrderServiceNotifiesEachRecentTradeOnce() throws Exception {
        login();
        call(true, "order_create", "pair", "BTC_USD", "quantity", "2", "price", "99.5", "type", "buy");
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "97", "type", "buy");
        call(false, "order_create", "pair", "BTC_USD", "quantity", "0.5", "price", "0", "type", "market_sell");
        checkOrders = Robolectric.buildService(CheckOrderService.class).create().startCommand(0, 1);
        waitFor("the fill's notification", () -> notification(100) != null);
        idleFor(3000); // the checks after the reload see the same trade again
        assertNotification(100, "BTC_USD", "buy 0.5");
        // notifications() leaves out the one titled "Exmo mobile", so a single entry means the
        // trade was notified only once.
        assertEquals(1, notifications().size());
    }

    private PairActivity pairScreen() {
        // The bound AlertService is recorded so that its polling is stopped after the test.
        alertServices.add(bindAlertService());
        return launch(PairActivity.class, new Intent(app(), PairActivity.class).putExtra("pairName", "BTC_USD"));
    }

    /** Polls every second; the main screen's interval is far longer. */
    private static void alertInterval() {
        // commit writes synchronously, so both intervals are stored before the screen and service
        // read them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("alert_screen_update", "1")
                .putString("main_screen_update", "60").commit();
    }

    private static AlertDialog dialog(PairActivity pair) {
        // The dialog fragment can exist before its Dialog is created, so both are awaited.
        waitFor("the alert dialog", () -> pair.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && ((androidx.fragment.app.DialogFragment) pair.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        return (AlertDialog) ((androidx.fragment.app.DialogFragment) pair.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static Alert alert(String pair, String trend, double price, HashMap<String, String> params) {
        Alert alert = new Alert();
        alert.setPairName(pair);
        alert.setTrendId(trend);
        alert.setPrice(price);
        alert.setParams(params);
        return alert;
    }

    private static HashMap<String, String> order(String type, String quantity, String price) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pair", "BTC_USD");
        params.put("type", type);
        params.put("quantity", quantity);
        params.put("price", price);
        return params;
    }

    private static List<Notification> notifications() {
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            // Notifications titled "Exmo mobile" are skipped, leaving only those for alerts,
            // orders and trades.
            if (!"Exmo mobile".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) shown.add(n);
        }
        return shown;
    }

    private static Notification notification(int id) {
        return shadowOf(manager()).getNotification(id);
    }

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void assertNotification(int id, String title, String text) {
        Notification n = notification(id);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static void idleFor(long millis) {
        // Waits through waitFor until the wall clock has passed millis from now.
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }
}
