/*
 * Checks three pieces of app code: the home-screen widget, TickerInfo.formatPrice and
 * Alert.getOrderString. The widget test saves favourites with one pair unselected and runs
 * WidgetProvider.onUpdate against Host, which only records the views. It inflates those views and
 * follows the list adapter's intent to MyService, then builds rows through its factory and checks
 * their texts. Finally it replays a tap by filling the list's click template with a row's fill-in
 * intent, delivers the result to the provider, and expects PairActivity to start for that pair.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.data.TickerInfo;
import by.mitavel.exmo.service.MyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home-screen widget; the price format of its rows and the order texts. */
public class WidgetTest extends AppTest {

    /**
     * Throws ClassCastException if the id is not a TextView, or NullPointerException if the row
     * lacks it.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The home screen's side of AppWidgetManager: keeps the views a provider hands it. */
    private static class Host extends AppWidgetManager {
        /**
         * Hold only the most recent updateAppWidget call, since each call overwrites both.
         */
        RemoteViews views;
        int widgetId;

        Host() {
            super(app(), null);
        }

        @Override
        public void updateAppWidget(int appWidgetId, RemoteViews remoteViews) {
            widgetId = appWidgetId;
            views = remoteViews;
        }
    }

    /** A row of the list as the host shows it: a collection item applied into the list. */
    private static View row(RemoteViewsService.RemoteViewsFactory factory, int position, ListView list) {
        RemoteViews views = factory.getViewAt(position);
        // With this flag, apply builds the row as a list item the way a host does, so the row
        // carries the fill-in response tag read in the tap check.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(app(), list);
    }

    @Test
    public void widgetListsSelectedFavouritesAndOpensTappedPair() {
        List<SelectableItem> favourites = new ArrayList<>();
        for (String pair : new String[] {"BTC_USD", "BTC_RUB", "ETH_USD"}) {
            SelectableItem item = new SelectableItem(pair);
            // BTC_RUB is left unselected, so the factory should list only the other two, in saved
            // order: BTC_USD at 0 and ETH_USD at 1.
            item.setSelected(!pair.equals("BTC_RUB"));
            favourites.add(item);
        }
        prefs().saveFavoritePairs(favourites);

        // The provider the manifest registers for widget updates, given a new widget id.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName()), 0);
        // The first receiver matching the update action in this package must be the provider.
        assertEquals(WidgetProvider.class.getName(), receivers.get(0).activityInfo.name);
        Host manager = new Host();
        // The widget id 7 is checked twice: once on the manager, and once as an extra on the
        // service intent.
        new WidgetProvider().onUpdate(app(), manager, new int[] {7});
        assertEquals(7, manager.widgetId);
        AppWidgetHostView host = new AppWidgetHostView(app());
        ListView list = manager.views.apply(app(), host).findViewById(R.id.widgetList);
        Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertEquals(7, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(MyService.class, service).create().get().onGetViewFactory(service);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        View btc = row(factory, 0, list);
        assertEquals("BTC/USD", text(btc, R.id.widgetPairNameText));
        assertEquals("99", text(btc, R.id.widgetPriceText));
        assertEquals("4", text(btc, R.id.widgetDiffTV));
        assertEquals("4.21%", text(btc, R.id.widgetPercentTV));
        View eth = row(factory, 1, list);
        assertEquals("ETH/USD", text(eth, R.id.widgetPairNameText));
        assertEquals("9", text(eth, R.id.widgetPriceText));
        // A difference of -1 shows as "-1.0", the same form formatPrice gives for -1.
        assertEquals("-1.0", text(eth, R.id.widgetDiffTV));
        assertEquals("-10%", text(eth, R.id.widgetPercentTV));

        // A tap on the row: the list's click template, filled in with the row's intent as
        // PendingIntent.send does, is delivered to the provider.
        int fillInTag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        Intent fillIn = ((RemoteViews.RemoteResponse) eth.getTag(fillInTag)).getLaunchOptions(eth).first;
        // The list's tag holds the click template; the saved intent is copied so that fillIn
        // leaves the shadow's copy unchanged.
        Intent click = new Intent(shadowOf((PendingIntent) list.getTag()).getSavedIntent());
        // With flags 0, fillIn only sets fields the template leaves empty and merges extras, so
        // the template keeps its action and component while the row supplies the pair.
        click.fillIn(fillIn, 0);
        assertEquals(WidgetProvider.ACTION_OPEN_PAIR, click.getAction());
        assertEquals(WidgetProvider.class.getName(), click.getComponent().getClassName());
        new WidgetProvider().onReceive(app(), click);
        // Returns null when no activity was started, hence the assertNotNull.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PairActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ETH_USD", opened.getStringExtra("pairName"));
    }

    @Test
    public void formatPriceNarrowsFractionDigitsByBand() {
        TickerInfo ticker = new TickerInfo("BTC_USD");
        // Fraction digits shrink as magnitude grows: 0.12… keeps 8, 12.3… keeps 6, 123.4… keeps 5,
        // 1234.5… keeps 4 and 12345.6… keeps 3, all with grouping commas. Trailing zeros are
        // dropped, as in "10,000" and "100".
        assertEquals("12,345.679", ticker.formatPrice(12345.678912));
        assertEquals("10,000", ticker.formatPrice(10000));
        assertEquals("1,234.5679", ticker.formatPrice(1234.567891));
        assertEquals("-1,234.5679", ticker.formatPrice(-1234.567891));
        assertEquals("1,000", ticker.formatPrice(1000));
        assertEquals("123.45679", ticker.formatPrice(123.4567891));
        assertEquals("100", ticker.formatPrice(100));
        assertEquals("12.345679", ticker.formatPrice(12.3456789));
        // Exactly 1 and -1 keep one fraction digit, unlike 100 and 1000.
        assertEquals("1.0", ticker.formatPrice(1));
        assertEquals("-1.0", ticker.formatPrice(-1));
        assertEquals("0.12345679", ticker.formatPrice(0.123456789));
    }

    @Test
    public void orderStringNamesEachOrderType() {
        Alert alert = new Alert();
        alert.setPairName("BTC_USD");
        // An alert with no params yet gives an empty string.
        assertEquals("", alert.getOrderString());
        // Limit orders name the quantity in the pair's first currency and the price in its second,
        // and the *_total types name the amount in the second. The quantity and price are shown as
        // given, with no space before the currency, and an unknown type such as "stop" gives an
        // empty string.
        String[][] cases = {
                {"buy", "Купить 0.5BTC по цене 100USD"},
                {"sell", "Продать 0.5BTC по цене 100USD"},
                {"market_buy", "Купить по рынку 0.5BTC"},
                {"market_sell", "Продать по рынку 0.5BTC"},
                {"market_buy_total", "Купить по рынку на сумму 0.5USD"},
                {"market_sell_total", "Продать по рынку на сумму 0.5USD"},
                {"stop", ""}};
        for (String[] c : cases) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", c[0]);
            params.put("quantity", "0.5");
            params.put("price", "100");
            alert.setParams(params);
            // The type is passed as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], alert.getOrderString());
        }
    }
}
