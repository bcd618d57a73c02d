/*
 * Robolectric tests of the market list on MainActivity and of the pair list opened from its fab,
 * built on the AppTest helpers. Each test follows the same path: it seeds the favourites in
 * preferences, launches the activity and waits for the RecyclerView cards to bind. It then acts
 * through a long press and the action mode's delete, a drag fed straight to the ItemTouchHelper
 * callback, or the pair list's search, filter and checkboxes. Finally it compares the card texts
 * against what prefs() has stored. The private helpers read views in adapter or child order, so
 * every check waits first until the rows are bound.
 */
package by.mitavel.exmo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import by.mitavel.exmo.data.SelectableItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/** The market list's cards, delete and reorder, and choosing the favourites. */
public class MarketTest extends AppTest {

    @Test
    public void cardsShowBuyPricesAndDeleteAndReorderAreSaved() throws Exception {
        favourites("BTC_USD", "ETH_USD", "ETH_BTC");
        MainActivity activity = launch(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.tradeRecyclerView);
        waitFor("three cards with the stand-in's buy prices",
                () -> cards(list, R.id.priceTextView).equals(asList("99", "9", "0.1")));
        assertEquals(asList("BTC/USD", "ETH/USD", "ETH/BTC"), cards(list, R.id.coin_name));

        // Long press BTC/USD, then the action mode's delete item.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        actionItem(activity.getWindow().getDecorView(), R.id.action_delete).performClick();
        // The stored list is asserted straight after the click with no wait, so the delete must
        // reach preferences at once, while the cards are only waited for.
        assertEquals(asList("ETH_USD", "ETH_BTC"), stored());
        waitFor("two cards", () -> cards(list, R.id.coin_name).equals(asList("ETH/USD", "ETH/BTC")));

        // Drag ETH/BTC onto ETH/USD.
        drag(list, 1, 0);
        // One onMove call from position 1 to 0 must already save the swapped order; nothing ends
        // the drag afterwards.
        assertEquals(asList("ETH_BTC", "ETH_USD"), stored());
        waitFor("the new order", () -> cards(list, R.id.coin_name).equals(asList("ETH/BTC", "ETH/USD")));
    }

    @Test
    public void aDragAcrossTheGridStoresTheOrderShown() throws Exception {
        favourites("BTC_USD", "ETH_USD", "BTC_RUB", "ETH_BTC");
        RecyclerView list = launch(MainActivity.class).findViewById(R.id.tradeRecyclerView);
        waitFor("four cards", () -> cards(list, R.id.coin_name).size() == 4);
        // In two columns, the card below-right of ETH/USD is dragged up onto it: a move, not a swap.
        drag(list, 3, 1);
        // Moving index 3 to index 1 removes ETH/BTC from [BTC/USD, ETH/USD, BTC/RUB, ETH/BTC] and
        // inserts it at 1, so the cards after it shift down: [BTC/USD, ETH/BTC, ETH/USD, BTC/RUB].
        List<String> shown = asList("BTC/USD", "ETH/BTC", "ETH/USD", "BTC/RUB");
        waitFor("the moved card", () -> cards(list, R.id.coin_name).equals(shown));
        assertEquals(asList("BTC_USD", "ETH_BTC", "ETH_USD", "BTC_RUB"), stored());
        // A second launch builds its list from preferences again, so this wait passes only if the
        // stored order matches the order shown.
        RecyclerView restarted = launch(MainActivity.class).findViewById(R.id.tradeRecyclerView);
        waitFor("the same order after a restart", () -> cards(restarted, R.id.coin_name).equals(shown));
    }

    @Test
    public void aDragKeepsAnUnselectedFavouriteInItsPlace() throws Exception {
        favourites("BTC_USD", "LTC_USD", "ETH_USD", "ETH_BTC");
        List<SelectableItem> items = prefs().loadFavoritePairs();
        // LTC_USD stays stored but is unselected, so only three cards appear and adapter positions
        // skip it.
        items.get(1).setSelected(false);
        prefs().saveFavoritePairs(items);
        RecyclerView list = launch(MainActivity.class).findViewById(R.id.tradeRecyclerView);
        waitFor("three cards", () -> cards(list, R.id.coin_name).size() == 3);
        // Adapter positions 2 and 1 are ETH/BTC and ETH/USD among the three shown cards. The
        // stored list must reorder those two around LTC_USD and keep it at index 1.
        drag(list, 2, 1);
        waitFor("the moved card", () -> cards(list, R.id.coin_name).equals(asList("BTC/USD", "ETH/BTC", "ETH/USD")));
        assertEquals(asList("BTC_USD", "LTC_USD", "ETH_BTC", "ETH_USD"), stored());
    }

    @Test
    public void aSecondLongPressAddsToTheSelectionAndAnUnchangedPriceIsNotColoured() {
        favourites("BTC_USD", "ETH_USD", "ETH_BTC");
        MainActivity activity = launch(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.tradeRecyclerView);
        waitFor("three prices", () -> cards(list, R.id.priceTextView).equals(asList("99", "9", "0.1")));
        // ETH_BTC has no trades: its closing price is its buy price, 0.1, so the change is none.
        int plain = app().getResources().getColor(R.color.textDarkPrimary);
        assertEquals(plain, percentColour(list, 2));

        // The second long press must add position 1 to the selection rather than replace it, which
        // is why one delete then leaves only ETH_BTC.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        actionItem(activity.getWindow().getDecorView(), R.id.action_delete).performClick();
        assertEquals(asList("ETH_BTC"), stored());
        // ETH/BTC's card now reuses one that showed BTC/USD's rise.
        waitFor("one card", () -> cards(list, R.id.coin_name).equals(asList("ETH/BTC")));
        // The card left over was bound earlier with a coloured change, so its percent colour has
        // to be reset on rebind.
        assertEquals(plain, percentColour(list, 0));
    }

    /**
     * The caller must have waited for the row, since a position without a view holder makes this
     * throw.
     */
    private static int percentColour(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.percentTextView)).getCurrentTextColor();
    }

    @Test
    public void choosingFavouritesFromDownloadedOrStoredPairs() {
        favourites("BTC_USD");
        // One ticker load only, so the stored pairs stay as the test leaves them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("main_screen_update", "3600").commit();
        MainActivity activity = launch(MainActivity.class);
        // Five stored pairs shows that the first ticker has filled the all-pairs store before this
        // key is removed below.
        waitFor("the first ticker", () -> prefs().getAllPairs().size() == 5);
        waitFor("the card", () -> cards(activity.findViewById(R.id.tradeRecyclerView), R.id.priceTextView).equals(asList("99")));

        // None stored: the first opening downloads pair_settings and shows them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("all_pairs").commit();
        activity.findViewById(R.id.fab).performClick();
        waitFor("the pair list", () -> shown(activity).size() == 5);
        // shown() returns a TreeMap, so the string is sorted by name and does not depend on row
        // order.
        assertEquals("{BTC/RUB=false, BTC/USD=true, ETH/BTC=false, ETH/USD=false, LTC/USD=false}", shown(activity).toString());
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("eth", false);
        waitFor("the search", () -> shown(activity).keySet().equals(new HashSet<>(asList("ETH/BTC", "ETH/USD"))));
        // The expected rows include BTC/USD and LTC/USD, so the USD filter applies without the
        // earlier "eth" query.
        activity.findViewById(R.id.usdRB).performClick();
        waitFor("the USD filter", () -> shown(activity).keySet().equals(new HashSet<>(asList("BTC/USD", "ETH/USD", "LTC/USD"))));
        row(activity, "ETH/USD").findViewById(R.id.checkBoxInAddDialog).performClick();
        activity.onBackPressed();
        waitFor("the market list", () -> activity.findViewById(R.id.fab) != null);
        // The newly ticked pair is appended after the existing favourite.
        assertEquals(asList("BTC_USD", "ETH_USD"), stored());

        // Stored pairs are shown as stored; USD matches a whole side only, not USDT.
        HashSet<String> all = new HashSet<>(asList("BTC_USD", "USDT_BTC", "ETH_BTC"));
        prefs().saveAllPairs(all);
        activity.findViewById(R.id.fab).performClick();
        waitFor("the stored pairs", () -> shown(activity).size() == 3);
        assertEquals("{BTC/USD=true, ETH/BTC=false, USDT/BTC=false}", shown(activity).toString());
        activity.findViewById(R.id.usdRB).performClick();
        // USDT/BTC is left out because the filter compares a whole side of the pair name with USD.
        waitFor("the USD filter", () -> shown(activity).keySet().equals(new HashSet<>(asList("BTC/USD"))));
        // Unticking removes; a favourite not listed here (ETH_USD) is kept.
        row(activity, "BTC/USD").findViewById(R.id.checkBoxInAddDialog).performClick();
        // Popping the back stack takes a second route back, and it must save the unticking just as
        // onBackPressed saved the ticking.
        activity.getSupportFragmentManager().popBackStack();
        waitFor("the market list", () -> activity.findViewById(R.id.fab) != null);
        assertEquals(asList("ETH_USD"), stored());
    }

    @Test
    public void pullingThePairListShowsEveryPairOfTheExchange() throws Exception {
        favourites("BTC_USD");
        prefs().saveAllPairs(new HashSet<>(asList("BTC_USD", "ETH_USD")));
        MainActivity activity = launch(MainActivity.class);
        activity.findViewById(R.id.fab).performClick();
        waitFor("the stored pairs", () -> shown(activity).size() == 2);
        row(activity, "ETH/USD").findViewById(R.id.checkBoxInAddDialog).performClick();
        // The refresh listener is read by reflection so the refresh runs without a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.pullToRefresh))).onRefresh();
        waitFor("every pair of pair_settings", () -> shown(activity).size() == 5);
        // The tick given to ETH/USD before the refresh survives after the list grows to all five
        // pairs.
        assertEquals("{BTC/RUB=false, BTC/USD=true, ETH/BTC=false, ETH/USD=true, LTC/USD=false}", shown(activity).toString());
    }

    /** A drag as the fragment's ItemTouchHelper reports it to its callback. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // If several ItemTouchHelpers are attached, the last one wins. If there is none, helper
        // stays null and field.get throws.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        // Only onMove is called, with no select or clearView steps, so the tests check what onMove
        // saves by itself.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ((ItemTouchHelper.Callback) field.get(helper)).onMove(list,
                list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        // Names come in stored order and include unselected favourites, as the LTC_USD test relies
        // on.
        for (SelectableItem item : prefs().loadFavoritePairs()) names.add(item.getName());
        return names;
    }

    /** The given text of each card, in adapter order. */
    private static List<String> cards(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The loop stops at the first unbound position and returns a prefix, so an equality
            // wait fails until every card is bound. An empty adapter gives an empty list.
            if (holder == null) return texts;
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The pair list's rows as shown: name → ticked. */
    private static TreeMap<String, Boolean> shown(MainActivity activity) {
        TreeMap<String, Boolean> rows = new TreeMap<>();
        RecyclerView list = activity.findViewById(R.id.recyclerViewAddDialog);
        // While the pair list is not on screen the map is empty, which the size waits treat as not
        // shown yet.
        if (list == null) return rows;
        // Only attached children are read, so rows scrolled out of view are missing from the map.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.itemNameInAddDialog)).getText().toString(),
                    ((CheckBox) row.findViewById(R.id.checkBoxInAddDialog)).isChecked());
        }
        return rows;
    }

    private static View row(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewAddDialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.itemNameInAddDialog)).getText().toString())) return row;
        }
        // A missing row fails the test here rather than with a null pointer at the click.
        throw new AssertionError("no row " + name);
    }

    /** The action mode bar's button for the item. */
    private static View actionItem(View view, int itemId) {
        // The search is depth-first from the decor view and returns the first match. Null means
        // the action mode is not showing, and the caller's click would then throw.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionItem(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
