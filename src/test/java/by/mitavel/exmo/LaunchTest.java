/*
 * Launches MainActivity and DonateActivity as the app does and checks the launcher's market card
 * and ad, the rate prompt kept in the apprater preferences, and the drawer's donate and chat
 * items. Drawer items are fired through the navigation menu's performIdentifierAction and the
 * intents they start are read from the activity's shadow; the donate intent is then launched
 * itself so AppTest closes it after the test.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen, and the drawer's donate and chat items. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsDrawerMarketListAndAd() {
        // One favourite gives exactly one card; 99 is the best BTC_USD bid, shown as its buy
        // price.
        favourites("BTC_USD");
        MainActivity activity = launch(MainActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        RecyclerView list = activity.findViewById(R.id.tradeRecyclerView);
        waitFor("a card with the stand-in's buy price", () -> list.getChildCount() == 1
                && "99".equals(((TextView) list.getChildAt(0).findViewById(R.id.priceTextView)).getText().toString()));
        assertEquals("BTC/USD", ((TextView) list.getChildAt(0).findViewById(R.id.coin_name)).getText().toString());
        assertNotNull(activity.findViewById(R.id.nav_view));
        // Billing answers unpaid, so the inventory callback requests an ad.
        AdView ad = activity.findViewById(R.id.adView);
        waitFor("an ad request after the inventory answer", () -> ad.getLastAdRequest() != null);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void ratePromptOnFifthLaunchOnlyOnceADayHasPassed() {
        // Mode 0 opens the app-private preferences file the prompt keeps its counters in.
        SharedPreferences rater = app().getSharedPreferences("apprater", 0);
        // 5th launch within the first day (the launch records the first date): nothing shown.
        rater.edit().putLong("launch_count", 4).commit();
        launch(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, rater.getLong("launch_count", 0));
        long first = rater.getLong("date_firstlaunch", 0);
        assertTrue(first > 0);
        // 5th launch a day after the first: the dialog.
        rater.edit().putLong("launch_count", 4).putLong("date_firstlaunch", first - 86400000L).commit();
        launch(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Оцените приложение", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // 6th launch: not a 5th one, nothing new.
        launch(MainActivity.class);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(6, rater.getLong("launch_count", 0));
    }

    @Test
    public void donateFromDrawerEndsUnpaidAndBannerStays() {
        MainActivity main = launch(MainActivity.class);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_donate, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), intent.getComponent().getClassName());
        DonateActivity donate = launch(DonateActivity.class, intent);
        AdView ad = donate.findViewById(R.id.adView);
        waitFor("an ad request", () -> ad.getLastAdRequest() != null);
        // Billing in tests answers the purchase with a failure, shown in the toast with code
        // 10000.
        donate.findViewById(R.id.donateButtons).findViewWithTag("no_ad").performClick();
        waitFor("the purchase's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Покупка не выполнена (код 10000)", ShadowToast.getTextOfLatestToast());
        // An unpaid purchase leaves the banner visible.
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void chatFromDrawerOpensTelegramElseTheWebLink() {
        MainActivity main = launch(MainActivity.class);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_send, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("tg://resolve?domain=example_chat", chat.getDataString());
        // No app for tg:// but a browser: the web link.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_chat"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app()).checkActivities(true);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_send, 0);
        assertEquals("https://t.me/example_chat", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
