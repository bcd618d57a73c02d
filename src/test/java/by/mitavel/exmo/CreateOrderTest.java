/*
 * Drives the pair screen's order form against the local exchange server seeded with the test
 * market, and checks both the numbers the form derives from book and balances and what the
 * exchange holds afterwards. Each test logs in, binds the alert service and launches PairActivity
 * through openPair, then opens the form either with clickCart or by tapping a row of the
 * open-orders tab. It next waits in loadedForm until the dialog fragment tagged cart shows the
 * expected price. Values are typed and buttons clicked on that fragment's view, and results are
 * read back from its TextViews, from toasts and from private API calls made through call.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The order form from the pair screen's "cart" menu and from a tap on an open order,
 * and the form's rules: the book walks, commission and remaining.
 */
public class CreateOrderTest extends AppTest {
    /**
     * Toast the form raises when its balance or book fails to load; loadedForm asserts it never
     * showed, and the empty-book test waits for it instead.
     */
    private static final String LOAD_ERROR = "При загрузке данных произошла ошибка";

    private PairActivity openPair() {
        return openPair("BTC_USD");
    }

    private PairActivity openPair(String pair) {
        // The pair screen needs stored credentials for its private calls, and the alert service
        // must be registered for bindService before launch so the screen's bind reaches a service.
        login();
        bindAlertService();
        // The pairName extra picks the market the screen and its form work on.
        return launch(PairActivity.class,
                new Intent(app(), PairActivity.class).putExtra("pairName", pair));
    }

    private static void clickCart(PairActivity activity) {
        // Invalidating makes Robolectric build the options menu, which waitFor then runs the
        // looper for; the cart item is handed straight to onOptionsItemSelected, as a tap would.
        activity.invalidateOptionsMenu();
        waitFor("the options menu", () -> shadowOf(activity).getOptionsMenu() != null);
        MenuItem cart = shadowOf(activity).getOptionsMenu().findItem(R.id.cart);
        activity.onOptionsItemSelected(cart);
    }

    /** The form as the "cart" menu item opens it, once its balance and book have loaded. */
    private View openCart(PairActivity activity) {
        clickCart(activity);
        // 101 is the best BTC_USD ask, the price a buy form starts with.
        return loadedForm(activity, "101");
    }

    private static View loadedForm(PairActivity activity, String price) {
        // Ready only when the form fragment exists, its price shows the expected value and its
        // progress bar is gone, so balance and book have both arrived.
        waitFor("the order form with price " + price, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("cart");
            return f != null && f.getView() != null && price.equals(text(f.getView(), R.id.price))
                    && f.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
        });
        // A form that got this far but also raised the load-error toast fails the test here.
        assertFalse(ShadowToast.showedToast(LOAD_ERROR));
        return activity.getSupportFragmentManager().findFragmentByTag("cart").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    private static void click(View form, int id) {
        form.findViewById(id).performClick();
    }

    private static void waitToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static RecyclerView myOrders(PairActivity activity) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds position 3, the open-orders tab; it is null until that page exists with a view,
        // which the waits below rely on.
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pair_inside_viewpager + ":3");
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.exchangeTradesRV);
    }

    private static JSONArray openOrders() throws Exception {
        // getJSONArray throws when the user has no open BTC_USD order, because the key is then
        // absent; checks that expect none use has instead.
        return call(true, "user_open_orders").getJSONArray("BTC_USD");
    }

    @Test
    public void cartPlacesALimitBuyAndShowsTheExchangesError() throws Exception {
        View form = openCart(openPair());
        assertEquals("1000", text(form, R.id.ostatok)); // the user's USD

        // Market buy of 3 walks the asks: 2 @ 101 + 1 @ 102.
        click(form, R.id.marketCheckBox);
        // Same walk as above: 2 × 101 + 1 × 102 = 304.
        type(form, R.id.quantity, "3");
        assertEquals("304", text(form, R.id.total));

        // Unticking market puts the best ask back as the price.
        click(form, R.id.marketCheckBox);
        assertEquals("101", text(form, R.id.price));
        type(form, R.id.quantity, "2");
        type(form, R.id.price, "100");
        assertEquals("200", text(form, R.id.total));
        // On a buy the commission is 0.2 % of the quantity in the bought coin: 2 × 0.002 = 0.004
        // BTC; remaining is 1000 − 200 = 800 USD.
        assertEquals("0.004", text(form, R.id.comiss));
        assertEquals("BTC", text(form, R.id.comissionDescription));
        assertEquals("800", text(form, R.id.ostatok));

        // 20 × 100 = 2000 USD is over the 1000 balance; the exchange's own error text becomes the
        // toast and no order is placed.
        type(form, R.id.quantity, "20");
        click(form, R.id.saveBtn);
        waitToast("Insufficient funds: 2000 USD needed, 1000 available");
        assertFalse(call(true, "user_open_orders").has("BTC_USD"));

        type(form, R.id.quantity, "2");
        click(form, R.id.saveBtn);
        waitToast("Ордер успешно создан");
        JSONObject order = openOrders().getJSONObject(0);
        assertEquals(1, openOrders().length());
        assertEquals("buy", order.getString("type"));
        assertEquals("100", order.getString("price"));
        assertEquals("2", order.getString("quantity"));
    }

    @Test
    public void withAnEmptyBookTheFormStillSendsALimitOrder() throws Exception {
        // LTC_USD has an empty book in the test market, so loading ends in the error toast, yet
        // the form stays open with the balance and accepts a typed limit order.
        PairActivity activity = openPair("LTC_USD");
        clickCart(activity);
        waitToast(LOAD_ERROR);
        View form = activity.getSupportFragmentManager().findFragmentByTag("cart").getView();
        assertEquals("1000", text(form, R.id.ostatok));
        type(form, R.id.price, "50");
        type(form, R.id.quantity, "2");
        click(form, R.id.saveBtn);
        waitToast("Ордер успешно создан");
        JSONObject order = call(true, "user_open_orders").getJSONArray("LTC_USD").getJSONObject(0);
        assertEquals("50", order.getString("price"));
        assertEquals("2", order.getString("quantity"));
    }

    @Test
    public void aBookWithoutBidsStillTurnsToSell() throws Exception {
        // The other account's market sell of 5 takes the ETH_USD bids, leaving only asks: the buy
        // side loads at the ask 11, and the sell side, having no bid, shows 0.
        call(false, "order_create", "pair", "ETH_USD", "quantity", "5", "price", "0", "type", "market_sell");
        PairActivity activity = openPair("ETH_USD");
        clickCart(activity);
        View form = loadedForm(activity, "11");
        click(form, R.id.sellRadioButton);
        assertEquals("0", text(form, R.id.price));
    }

    @Test
    public void tappingAnOpenOrderEditsIt() throws Exception {
        PairActivity activity = openPair();
        // Placed through the API before the tab is opened, reserving 95 of the user's 1000 USD.
        long old = call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "95",
                "type", "buy").getLong("order_id");
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_my_order_book);
        // Waits for the row's view holder, not just the list, since the tab loads its orders in
        // the background before binding any row.
        waitFor("the open order's row", () -> myOrders(activity) != null
                && myOrders(activity).findViewHolderForAdapterPosition(0) != null);
        RecyclerView list = myOrders(activity);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        View form = loadedForm(activity, "95");
        assertEquals("1", text(form, R.id.quantity));
        // The order's 95 USD counts as available again: 905 + 95 - 1 * 95.
        assertEquals("905", text(form, R.id.ostatok));
        type(form, R.id.price, "96");
        click(form, R.id.saveBtn);
        waitToast("Ордер успешно создан");

        JSONArray orders = openOrders();
        assertEquals(1, orders.length());
        // A new id with the old order gone means saving an edited order cancels it and places a
        // fresh one rather than modifying it.
        assertNotEquals(old, orders.getJSONObject(0).getLong("order_id"));
        assertEquals("96", orders.getJSONObject(0).getString("price"));
        assertEquals("1", orders.getJSONObject(0).getString("quantity"));
        // Closing the form reloads the tab, which now lists the new order.
        waitFor("the tab showing the new order", () -> list.findViewHolderForAdapterPosition(0) != null
                && "96.0000".equals(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.priceTxt)));

        // An order gone from the exchange meanwhile is not replaced: the cancel's error is shown.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        View again = loadedForm(activity, "96");
        String id = orders.getJSONObject(0).getString("order_id");
        // Cancelling through the API first makes the form's own cancel fail, so its replacement is
        // never placed.
        call(true, "order_cancel", "order_id", id);
        click(again, R.id.saveBtn);
        waitToast("Order " + id + " not found among your open orders");
        assertFalse(call(true, "user_open_orders").has("BTC_USD"));
    }

    @Test
    public void bookWalksCommissionAndRemaining() {
        PairActivity activity = openPair();
        View form = openCart(activity);
        // A quantity that ends exactly on a level stays at that level's price: 2 @ 101.
        click(form, R.id.marketCheckBox);
        type(form, R.id.quantity, "2");
        assertEquals("202", text(form, R.id.total));
        // Market buy by sum 300: the 202 of the first level buys 2, the other 98 buy at 102.
        click(form, R.id.bySymmCheckBox);
        type(form, R.id.total, "300");
        assertEquals(2 + 98.0 / 102, Double.parseDouble(text(form, R.id.quantity)), 1e-9);

        // A limit sell: price from the best bid, commission 0.2 % of the total in USD, remaining
        // BTC = the balance of 1 minus the quantity.
        click(form, R.id.marketCheckBox);
        // Clicking market and by-sum again unticks both, back to a limit order by quantity.
        click(form, R.id.bySymmCheckBox);
        click(form, R.id.sellRadioButton);
        assertEquals("99", text(form, R.id.price));
        type(form, R.id.quantity, "0.5");
        assertEquals("49.5", text(form, R.id.total));
        // 49.5 × 0.002 = 0.099, counted in USD because a sell receives USD.
        assertEquals("0.099", text(form, R.id.comiss));
        assertEquals("USD", text(form, R.id.comissionDescription));
        assertEquals("0.5", text(form, R.id.ostatok));
        assertEquals("BTC", text(form, R.id.ostatokDescription));

        // No answer from the exchange is an error, not a placed order; the form stays open.
        exchange.stop();
        click(form, R.id.saveBtn);
        // With the server stopped the request fails and the form shows its generic error toast.
        waitToast("Произошла ошибка");
        DialogFragment cart = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cart");
        // The same view means the dialog was neither dismissed nor recreated by the failure.
        assertEquals(form, cart.getView());
        // Closed while the request runs, the form takes its answer without its activity.
        click(form, R.id.saveBtn);
        cart.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Nothing to poll for but time: the looper runs for about a second so the failed request's
        // answer arrives after dismissal, and the test passes as long as handling it throws
        // nothing.
        long end = System.currentTimeMillis() + 1000;
        waitFor("the answer", () -> System.currentTimeMillis() > end);
    }
}
