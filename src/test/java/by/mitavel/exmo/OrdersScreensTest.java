/*
 * Robolectric tests of the pending alerts screen and the all-orders screen, both reached through
 * MainActivity's navigation drawer. fromDrawer saves two pending alerts, binds the AlertService
 * into the shared field, fires the drawer item and launches the activity from the captured intent.
 * Tests act on rows through the swipe callback, long presses and the action mode's delete, then
 * check the service's orders, the stored alerts and, where used, the remote open orders through
 * call(). stopPolling runs after each test so the bound service stops.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.service.AlertService;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The alerts screen and the all orders screen, both from the drawer. */
public class OrdersScreensTest extends AppTest {
    /**
     * Set only by fromDrawer, so it stays null in a test that fails before reaching it, hence the
     * null check below.
     */
    private AlertService service;

    @After
    public void stopPolling() {
        if (service != null) service.stopPolling();
    }

    @Test
    public void alertsScreenSwipesAPendingOrderAwayAndUndoes() throws Exception {
        PendingOrdersActivity screen = fromDrawer(R.id.nav_alert, PendingOrdersActivity.class);
        assertTrue(screen.navigationView.getMenu().findItem(R.id.nav_alert).isChecked());
        RecyclerView list = screen.findViewById(R.id.alertsRecyclerView);
        waitFor("two rows", () -> list.getChildCount() == 2);
        // rowText joins the four fields with single spaces. The alert's trend is up at 1000, and
        // its params hold a buy of 0.5 at 100.
        assertEquals("BTC_USD больше чем 1000.0 Купить 0.5BTC по цене 100USD", rowText(list.getChildAt(0),
                R.id.nameTextView, R.id.trendTextView, R.id.priceTextView, R.id.orderTV));

        // onSwiped is called directly with LEFT, and the service and the stored alerts are both
        // checked without waiting.
        swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals("[ETH_USD]", pairs());
        assertEquals(1, prefs().loadAlerts().size());
        waitFor("one row", () -> list.getChildCount() == 1);
        assertEquals("ETH_USD", rowText(list.getChildAt(0), R.id.nameTextView));

        View snackbar = find(screen.coordinatorLayout, com.google.android.material.R.id.snackbar_action);
        assertEquals("Отложенный ордер удален", ((TextView) find(screen.coordinatorLayout,
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        snackbar.performClick();
        // Undo puts BTC_USD back at the end of the service's list, not at its old first place.
        assertEquals("[ETH_USD, BTC_USD]", pairs());
        assertEquals(2, prefs().loadAlerts().size());
        waitFor("two rows again", () -> list.getChildCount() == 2);
    }

    @Test
    public void allOrdersScreenCancelsAnOpenOrderAndDeletesAPendingOne() throws Exception {
        login();
        // call(true, ...) places the orders as the logged-in user, one on each of two pairs, so
        // both appear on the open tab.
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "95", "type", "buy");
        call(true, "order_create", "pair", "ETH_USD", "quantity", "2", "price", "8", "type", "buy");
        AllOrdersActivity screen = fromDrawer(R.id.nav_alert_orders, AllOrdersActivity.class);
        TabLayout tabs = screen.findViewById(R.id.all_orders_tabs);
        assertEquals("Обычные", tabs.getTabAt(0).getText().toString());
        RecyclerView open = pageList(screen, OpenOrdersFragment.class);
        waitFor("the open orders of both pairs", () -> open.getChildCount() == 2);
        assertEquals("BTC/USD buy", rowText(open.getChildAt(0), R.id.name, R.id.tupeTxt));
        assertEquals("ETH/USD buy", rowText(open.getChildAt(1), R.id.name, R.id.tupeTxt));

        open.getChildAt(0).performLongClick();
        actionDelete(screen);
        // The lambda cannot throw checked exceptions, so a failed request is rethrown as an
        // AssertionError.
        waitFor("the cancel at the stand-in", () -> {
            try {
                return !call(true, "user_open_orders").has("BTC_USD");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject left = call(true, "user_open_orders");
        // Only the BTC_USD order was cancelled: the ETH_USD order at 8 is still open.
        assertEquals("8", left.getJSONArray("ETH_USD").getJSONObject(0).getString("price"));
        waitFor("one open row", () -> open.getChildCount() == 1);

        assertEquals("Отложенные", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        RecyclerView pendingList = pageList(screen, PendingOrdersFragment.class);
        waitFor("two pending rows", () -> pendingList.getChildCount() == 2);
        // Child 1 is the ETH_USD alert, shown as its condition: trend up, price 1000.
        assertEquals("Если ETH/USD больше чем 1000.0", rowText(pendingList.getChildAt(1), R.id.conditionTextView));
        pendingList.getChildAt(1).performLongClick();
        actionDelete(screen);
        assertEquals("[BTC_USD]", pairs());
        assertEquals(1, prefs().loadAlerts().size());
        waitFor("one pending row", () -> pendingList.getChildCount() == 1);
    }

    @Test
    public void aSecondLongPressAddsToThePendingSelectionWhichKeepsItsHighlight() {
        AllOrdersActivity screen = fromDrawer(R.id.nav_alert_orders, AllOrdersActivity.class);
        ((TabLayout) screen.findViewById(R.id.all_orders_tabs)).getTabAt(1).select();
        RecyclerView pending = pageList(screen, PendingOrdersFragment.class);
        waitFor("two pending rows", () -> pending.getChildCount() == 2);
        pending.getChildAt(0).performLongClick();
        // Coming back binds the rows again.
        leaveAndReturn(screen);
        waitFor("the rows bound again", () -> !pending.hasPendingAdapterUpdates() && pending.getChildCount() == 2);
        assertEquals(app().getResources().getColor(R.color.colorAccentLight),
                ((ColorDrawable) pending.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        // A long press on row 1 adds to the selection, so one delete removes both alerts and
        // leaves the list empty.
        pending.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        actionDelete(screen);
        assertEquals("[]", pairs());
    }

    /** Stores two pending orders, opens the drawer item on the launcher and launches the screen it starts. */
    private <T extends NavigationDrawerBaseActivity> T fromDrawer(int item, Class<T> screen) {
        // Every test on these screens starts from the same two alerts, BTC_USD first, and the
        // order the assertions use comes from here.
        prefs().saveAlerts(Arrays.asList(pending("BTC_USD", "buy", "0.5", "100"), pending("ETH_USD", "sell", "2", "12")));
        service = bindAlertService();
        MainActivity main = launch(MainActivity.class);
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        // The intent fired by the drawer is checked for the expected class and then launched as
        // is, so any extras it carries reach the screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return launch(screen, started);
    }

    private String pairs() {
        // The pair names come in the service's order, for example "[ETH_USD, BTC_USD]" after the
        // undo.
        return service.getOrders().stream().map(Alert::getPairName).collect(Collectors.toList()).toString();
    }

    private static Alert pending(String pair, String type, String quantity, String price) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pair", pair);
        params.put("type", type);
        params.put("quantity", quantity);
        params.put("price", price);
        Alert alert = new Alert();
        alert.setPairName(pair);
        // All alerts share TREND_UP and price 1000 and differ only in pair and order params.
        alert.setTrendId(Alert.TREND_UP);
        alert.setPrice(1000);
        alert.setParams(params);
        return alert;
    }

    /** The callback ItemTouchHelper was given for the list. */
    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        // The first ItemTouchHelper found is used. Its private mCallback is read by reflection, so
        // tests can call onSwiped without a gesture.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper on the list");
    }

    private static RecyclerView pageList(AllOrdersActivity screen, Class<?> page) {
        // The fragment exists before its view does, so the wait requires both. Both page classes
        // hold their list under exchangeTradesRV.
        waitFor("the page " + page.getSimpleName(), () -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> page.isInstance(f) && f.getView() != null));
        return screen.getSupportFragmentManager().getFragments().stream().filter(page::isInstance).findFirst().get()
                .getView().findViewById(R.id.exchangeTradesRV);
    }

    private static void actionDelete(AllOrdersActivity screen) {
        waitFor("the action mode", () -> find(screen.getWindow().getDecorView(), R.id.action_delete) != null);
        find(screen.getWindow().getDecorView(), R.id.action_delete).performClick();
        // Once the click ends the action mode, the button may be removed or only hidden, so either
        // state counts as done.
        waitFor("the action mode to end", () -> find(screen.getWindow().getDecorView(), R.id.action_delete) == null
                || !find(screen.getWindow().getDecorView(), R.id.action_delete).isShown());
    }

    private static String rowText(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        // A space is added only before the second and later texts, giving for example "BTC/USD
        // buy".
        for (int id : ids) text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        return text.toString();
    }

    private static View find(View root, int id) {
        // The search is depth-first by view id and returns the first match, or null when none is
        // found.
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
