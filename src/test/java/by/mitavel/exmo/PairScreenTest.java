package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The pair screen opened from a market-list card, its five tabs and the login gate. */
public class PairScreenTest extends AppTest {

    private PairActivity openPair() {
        bindAlertService();
        return launch(PairActivity.class,
                new Intent(app(), PairActivity.class).putExtra("pairName", "BTC_USD"));
    }

    /** The view of page pos, as FragmentPagerAdapter tags it. */
    private static View page(PairActivity activity, int pos) {
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pair_inside_viewpager + ":" + pos);
        return f == null ? null : f.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Steps the pager's scroll as each drawn frame does (nothing draws here) until page pos's view is gone. */
    private static void waitGone(PairActivity activity, int pos) {
        ViewPager pager = activity.findViewById(R.id.pair_inside_viewpager);
        waitFor("page " + pos + "'s view to go", () -> {
            pager.computeScroll();
            return page(activity, pos) == null;
        });
    }

    /** Waits until row `row` of the page's list is laid out and returns it. */
    private static View row(PairActivity activity, int pos, int listId, int count, int row) {
        waitFor("page " + pos + " with " + count + " rows", () -> {
            View p = page(activity, pos);
            if (p == null) return false;
            RecyclerView list = p.findViewById(listId);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == count
                    && list.findViewHolderForAdapterPosition(row) != null;
        });
        RecyclerView list = page(activity, pos).findViewById(listId);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    @Test
    public void everyTabShowsTheStandInsDataForThePair() throws Exception {
        login();
        // The user's resting order: it reserves 95 USD and adds a bid level below the seed's two.
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "95", "type", "buy");
        PairActivity activity = openPair();
        assertEquals("BTC/USD", activity.getSupportActionBar().getTitle().toString());

        // a. Chart: ticker figures (best bid, best ask, 24 h high/low/volume), balances, candles.
        waitFor("the chart tab's figures", () -> page(activity, 0) != null
                && "905".equals(text(page(activity, 0), R.id.secondQuantity))
                && "99".equals(text(page(activity, 0), R.id.buyPriceTextView))
                && ((CombinedChart) page(activity, 0).findViewById(R.id.candleChart)).getData() != null);
        View chartTab = page(activity, 0);
        assertEquals("101", text(chartTab, R.id.sellPriceTextView));
        assertEquals("100", text(chartTab, R.id.high24TextView));
        assertEquals("99", text(chartTab, R.id.low24TextView));
        assertEquals("3", text(chartTab, R.id.volumeTextView));
        assertEquals("1", text(chartTab, R.id.firstQuantity));
        // The day's trades are 1 @ 100 (1 h ago) and 2 @ 99 (30 min ago), in hourly candles: one
        // candle or two, as the clock puts them in one hour or in two.
        CombinedChart chart = chartTab.findViewById(R.id.candleChart);
        @SuppressWarnings("unchecked")
        List<CandleEntry> candles = (List<CandleEntry>) (List<?>) chart.getData().getDataSetByIndex(0).getValues();
        List<? extends Entry> volumes = chart.getData().getDataSetByIndex(1).getValues();
        boolean oneHour = candles.size() == 1;
        assertEquals(oneHour ? 1 : 2, candles.size());
        assertEquals(oneHour ? 3f : 1f, volumes.get(0).getY(), 0f);
        chart.highlightValue(new Highlight(0, 0f, 0), true);
        assertEquals("O: 100.0", text(chartTab, R.id.openTextView));
        assertEquals("H: 100.0", text(chartTab, R.id.hightTextView));
        assertEquals(oneHour ? "L: 99.0" : "L: 100.0", text(chartTab, R.id.lowTextView));
        assertEquals(oneHour ? "C: 99.0" : "C: 100.0", text(chartTab, R.id.closeTextView));

        // b. Order book: asks beside bids (the deeper bid side cut to the asks' two rows), volumes.
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        bottom.setSelectedItemId(R.id.action_order_book);
        View bookRow = row(activity, 1, R.id.orderBookRV, 2, 1);
        assertEquals("102.000", text(bookRow, R.id.sellPriceTxt));
        assertEquals("3.0000", text(bookRow, R.id.sellAmountTxt));
        assertEquals("306.000", text(bookRow, R.id.sellTotalTxt));
        assertEquals("98.0000", text(bookRow, R.id.byuPriceTxt));
        assertEquals("4.0000", text(bookRow, R.id.buyAmountTxt));
        assertEquals("392.000", text(bookRow, R.id.buyTotalTxt));
        assertEquals("Объем: 5 BTC", text(page(activity, 1), R.id.ask_quantity_textview));
        assertEquals("Объем: 586 USD", text(page(activity, 1), R.id.bid_quantity_textview));

        // c. Exchange trades: the pair's five trades, newest (2 @ 99, a taker sell) first.
        bottom.setSelectedItemId(R.id.action_exchange_trades);
        View trade = row(activity, 2, R.id.exchangeTradesRV, 5, 0);
        assertEquals("99.0000", text(trade, R.id.priceTxt));
        assertEquals("2.0000", text(trade, R.id.amountTxt));
        assertEquals("198.000", text(trade, R.id.totalTxt));
        assertEquals("sell", text(trade, R.id.tupeTxt));

        // d. My open orders: the order placed above.
        bottom.setSelectedItemId(R.id.action_my_order_book);
        View order = row(activity, 3, R.id.exchangeTradesRV, 1, 0);
        assertEquals("95.0000", text(order, R.id.priceTxt));
        assertEquals("1.0", text(order, R.id.amountTxt)); // exactly 1 falls outside every band
        assertEquals("buy", text(order, R.id.tupeTxt));
        assertEquals("BTC/USD", text(order, R.id.name));

        // e. My trades, one group per order, newest first: the sell of 5 @ 110 against the entry
        // of 10 @ 90 less 0.2 % (9.98 held): 110 / (900 / 9.98) - 1 = +21.98 %.
        bottom.setSelectedItemId(R.id.action_my_exchange_trades);
        View sell = row(activity, 4, R.id.exchangeTradesRV, 2, 0);
        assertEquals("sell", text(sell, R.id.tupeTxt));
        assertEquals("110.000", text(sell, R.id.priceTxt));
        assertEquals("5.0000", text(sell, R.id.amountTxt));
        assertEquals("+21.98%", text(sell, R.id.tmpTextView));
        View buy = row(activity, 4, R.id.exchangeTradesRV, 2, 1);
        assertEquals("buy", text(buy, R.id.tupeTxt));
        assertEquals("900.000", text(buy, R.id.totalTxt));
        assertEquals(View.GONE, buy.findViewById(R.id.tmpTextView).getVisibility());
    }

    @Test
    public void listTabsShowTheirRowsAgainWhenTheirViewsAreMadeAgain() throws Exception {
        login();
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "95", "type", "buy");
        PairActivity activity = openPair();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        row(activity, 1, R.id.orderBookRV, 2, 0);
        // The pager keeps one page either side: at "my orders" the book's view goes, at the chart
        // the views of the trades and my orders.
        bottom.setSelectedItemId(R.id.action_my_order_book);
        row(activity, 2, R.id.exchangeTradesRV, 5, 0);
        row(activity, 3, R.id.exchangeTradesRV, 1, 0);
        waitGone(activity, 1);
        bottom.setSelectedItemId(R.id.action_chart);
        waitGone(activity, 2);
        waitGone(activity, 3);
        row(activity, 1, R.id.orderBookRV, 2, 0);
        bottom.setSelectedItemId(R.id.action_my_order_book);
        row(activity, 2, R.id.exchangeTradesRV, 5, 0);
        row(activity, 3, R.id.exchangeTradesRV, 1, 0);

        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "96", "type", "buy");
        shadowOf(activity).clickMenuItem(R.id.update);
        row(activity, 3, R.id.exchangeTradesRV, 2, 1);
    }

    @Test
    public void chartTabShowsAFractionalVolumeUncut() throws Exception {
        // The counterparty buys 0.5 at the best ask: the day's volume is 1 + 2 + 0.5 BTC.
        call(false, "order_create", "pair", "BTC_USD", "quantity", "0.5", "price", "101", "type", "buy");
        PairActivity activity = openPair();
        waitFor("the chart tab's figures", () -> page(activity, 0) != null
                && "99".equals(text(page(activity, 0), R.id.buyPriceTextView)));
        assertEquals("3.5", text(page(activity, 0), R.id.volumeTextView));
    }

    @Test
    public void leavingWhileACancelRunsDoesNotCrash() throws Exception {
        login();
        call(true, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "95", "type", "buy");
        bindAlertService();
        ActivityController<PairActivity> controller = Robolectric.buildActivity(PairActivity.class,
                new Intent(app(), PairActivity.class).putExtra("pairName", "BTC_USD")).setup();
        PairActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_my_order_book);
        row(activity, 3, R.id.exchangeTradesRV, 1, 0).performLongClick();
        waitFor("the action mode", () -> activity.findViewById(R.id.action_delete) != null);
        View bar = page(activity, 3).findViewById(R.id.progressBar2);
        activity.findViewById(R.id.action_delete).performClick();
        // The user leaves before the cancel's answer is handled.
        controller.pause().stop().destroy();
        waitFor("the cancel to end", () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void aSellWithNothingLeftHeldShowsNoProfit() throws Exception {
        // The counterparty sold 10 @ 90, then bought 5 @ 110 (4.99 held); it sells 5 into the
        // user's bid at 100, which leaves nothing held, then 1 more at 99.
        call(true, "order_create", "pair", "BTC_USD", "quantity", "5", "price", "100", "type", "buy");
        call(false, "order_create", "pair", "BTC_USD", "quantity", "5", "price", "100", "type", "sell");
        call(false, "order_create", "pair", "BTC_USD", "quantity", "1", "price", "99", "type", "sell");
        prefs().saveCredentials(OTHER_KEY, OTHER_SECRET);
        PairActivity activity = openPair();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_exchange_trades);
        assertEquals("-9.27%", text(row(activity, 4, R.id.exchangeTradesRV, 4, 1), R.id.tmpTextView));
        // Like the first sell, before any buy.
        assertEquals("+0.00%", text(row(activity, 4, R.id.exchangeTradesRV, 4, 0), R.id.tmpTextView));
    }

    @Test
    public void withoutKeysMyOrdersOpensLoginAndCartIsHidden() {
        PairActivity activity = openPair();
        activity.invalidateOptionsMenu();
        waitFor("the options menu", () -> shadowOf(activity).getOptionsMenu() != null);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.cart).isVisible());
        while (shadowOf(activity).getNextStartedActivity() != null) { /* drop earlier starts */ }

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_my_order_book);
        waitFor("the login screen", () -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && LoginActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }
}
