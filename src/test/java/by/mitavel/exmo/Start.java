/*
 * Runs the app end to end under Robolectric on a fixed 360×640 dp screen: it starts a local
 * exchange server from a JSON file and saves three selected favourite pairs. It then builds
 * MainActivity, waits for its market list to fill, and draws the main screen and then the opened
 * drawer into PNG files, printing the visible texts of each. The server is stopped in the finally
 * block, so a failure while waiting or drawing still shuts it down.
 */
package by.mitavel.exmo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.storage.PreferencesStore;

import exchange.ExchangeServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=Start), not a test: starts the exchange stand-in
 * with stubs/market.json, launches the app's launcher activity as a returning user whose favourites
 * are BTC_USD, ETH_USD and BTC_RUB, and writes pictures of the screen to target/start.png and
 * target/start-drawer.png, printing the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ExchangeServer exchange = ExchangeServer.start(Paths.get("stubs/market.json"));
        try {
            List<SelectableItem> favourites = new ArrayList<>();
            for (String pair : new String[]{"BTC_USD", "ETH_USD", "BTC_RUB"}) {
                SelectableItem item = new SelectableItem(pair);
                item.setSelected(true);
                favourites.add(item);
            }
            // The favourites must be stored before buildActivity below, because setup() runs the
            // activity's creation and first resume straight away.
            PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).saveFavoritePairs(favourites);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.tradeRecyclerView);
            // Ready means exactly three rows exist and the third row's price text is something
            // other than "0".
            AppTest.waitFor("the market list", () -> list.getChildCount() == 3
                    && !"0".equals(((TextView) list.getChildAt(2).findViewById(R.id.priceTextView)).getText().toString()));
            picture(activity.getWindow().getDecorView(), "target/start.png");
            System.out.println("== Market list ==");
            texts(activity.getWindow().getDecorView());

            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
            // The drawer opens without animation, and idling the main looper runs the posted
            // layout work so that the next picture shows it open.
            shadowOf(activity.getMainLooper()).idle();
            picture(activity.getWindow().getDecorView(), "target/start-drawer.png");
            System.out.println("== Drawer ==");
            texts(activity.findViewById(R.id.nav_view));
        } finally {
            exchange.stop();
        }
    }

    private static void picture(View view, String file) throws Exception {
        // The bitmap takes the view's laid-out size; createBitmap throws if the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }

    private static void texts(View view) {
        // Returning before the recursion skips a hidden view's whole subtree, whether it is
        // INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first in child order, so texts print in the order of the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
