/*
 * Shows the user's selected favourite pairs as a grid of ticker cards that refresh on a timer
 * while the fragment is resumed. onViewCreated reads the settings, builds the ticker request,
 * makes one TickerInfo per selected favourite, and wires up the grid, drag reordering and the
 * adapter. onResume starts a Timer whose RefreshTask launches a TickerLoadTask on each tick; that
 * task fetches the ticker object into the static tickerData, and onTickerLoaded parses it into
 * items and refreshes the cards. onPause cancels the timer and sets timerStopped so that late
 * results are ignored. When minicharts are enabled, ChartLoadTask fetches a daily price series for
 * each card. The items list is shared by the adapter, the parser, the chart task and the drag
 * callback.
 */
package by.mitavel.exmo;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import by.mitavel.exmo.adapters.PairsAdapter;
import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.data.TickerInfo;
import by.mitavel.exmo.storage.PairJsonParser;
import by.mitavel.exmo.storage.PreferencesStore;
import by.mitavel.exmo.storage.SelectionListener;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own SelectionListener and hands itself to PairsAdapter, so a selection in
 * the adapter can pause and resume the refresh timer.
 */
public class MarketListFragment extends Fragment implements SelectionListener {

    private SelectionListener listener = this;
    /**
     * timerStopped is true between a cancel and the next start; while it is set, onTickerLoaded
     * drops whatever a load brings back.
     */
    private boolean loaded = false, timerStopped = false;
    /**
     * A single client is shared by the ticker loads and the chart loads.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private Request tickerRequest;
    private PairsAdapter adapter;
    private View rootView;
    private Timer refreshTimer;
    private RefreshTask refreshTask;
    private PreferencesStore settings;
    /**
     * items holds one TickerInfo per selected favourite, in card order; the parser fills it in
     * place, and the adapter and ChartLoadTask read it.
     */
    private List<TickerInfo> items;
    /**
     * pairs holds every stored favourite, both selected and unselected, in stored order.
     */
    private List<SelectableItem> pairs;
    private RecyclerView marketRecycler;
    FloatingActionButton fab;
    /**
     * tickerData is static, so every instance sees the last successful fetch; a failed fetch
     * leaves the previous value in place.
     */
    public static JSONObject tickerData;
    int orientation;

    @Override
    public void onSelectionStarted() {
        System.out.println("Stop timer");
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            timerStopped = true;
        }
    }

    @Override
    public void onSelectionEnded() {
        System.out.println("Start Timer");
        // A new Timer is needed each time because a cancelled Timer rejects any further schedule
        // call.
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        // The first run starts at once and later runs come every getMainScreenUpdate() seconds;
        // for example, a setting of 5 gives a period of 5000 ms.
        refreshTimer.schedule(refreshTask, 0, settings.getMainScreenUpdate() * 1000);
        timerStopped = false;
    }

    /**
     * Runs on the Timer's own thread, and each tick starts a fresh TickerLoadTask.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("RUn");
            new TickerLoadTask().execute();
        }
    }

    //Load tickers to pair list
    private class TickerLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the UI thread. It fetches the ticker endpoint and keeps the object at
         * data.ticker, whose keys are pair names. Any IO or JSON error is only printed.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Response response = httpClient.newCall(tickerRequest).execute();
                try {
                    // The assignment happens only after the whole path parses, so a malformed
                    // reply keeps the earlier tickerData.
                    tickerData = new JSONObject(response.body().string()).getJSONObject("data").getJSONObject("ticker");
                    // The list of all pair names is seeded only while the stored list is empty, so
                    // normally this happens on the first successful fetch.
                    if (settings.getAllPairs().isEmpty()) {
                        Iterator<String> iterator = tickerData.keys();
                        HashSet<String> allPairs = new HashSet<>();
                        while (iterator.hasNext()) {
                            System.out.println("aaa");
                            allPairs.add(iterator.next());
                        }
                        // An empty ticker object saves nothing, so a later run tries again.
                        if (!allPairs.isEmpty()) {
                            System.out.println("saveAllPairs");
                            PreferencesStore.getInstance(getActivity()).saveAllPairs(allPairs);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            System.out.println("On post Execute ");
            // tickerData is null only until the first success; after that a failed fetch reparses
            // the previous data.
            if (tickerData != null) onTickerLoaded(tickerData);
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Runs on the UI thread from onPostExecute. It parses the tickers into items in place and then
     * either notifies the adapter or builds one if none exists yet.
     */
    public void onTickerLoaded(JSONObject result) {
        if (!timerStopped) {
            try {
                PairJsonParser.parseTickers(result, items);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new PairsAdapter(getActivity(), items, listener, getActivity().getSupportFragmentManager());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.trade_frafment, container, false);
        setHasOptionsMenu(false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        onSelectionStarted();
        if (chartTask != null) chartTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        onSelectionEnded();
        if (settings.isShowMinichart()) {
            chartTask = new ChartLoadTask();
            chartTask.execute();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Settings are read first because the host and the refresh period both depend on them.
        settings = PreferencesStore.getInstance(getActivity());
        boolean isMirror = settings.isMirrorConnect();
        String host = "https://www.exmo.com/ctrl";
        // When the mirror setting is on, the mirror host replaces the default host for ticker
        // requests.
        if (isMirror) host = "https://www.exmo.me/ctrl";

        tickerRequest = new Request.Builder()
                .url(host + "/ticker/")
                .build();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
        fab = view.findViewById(R.id.fab);
        // Replaces the content frame with the pair picker and adds the change to the back stack,
        // so Back returns to this grid.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PairSelectFragment selectFragment = new PairSelectFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null);
                fragmentTransaction.replace(R.id.content_frame, selectFragment);
                fragmentTransaction.commit();
            }
        });

        pairs = new ArrayList<>();
        // A null result keeps the empty list. The store is read twice, once for the check and once
        // for the value.
        if (settings.loadFavoritePairs() != null) pairs = settings.loadFavoritePairs();
        items = new ArrayList<>();

        // Only selected favourites become cards, in stored order; each TickerInfo starts with just
        // a name until parseTickers fills it.
        for (SelectableItem item : pairs) {
            if (item.isSelected()) {
                items.add(new TickerInfo(item.getName()));
            }
        }
        marketRecycler = view.findViewById(R.id.tradeRecyclerView);
        marketRecycler.setHasFixedSize(true);

        orientation = getActivity().getResources().getConfiguration().orientation;
        // Two columns upright and three sideways. Any other orientation leaves the recycler without
        // a layout manager.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) marketRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) marketRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // Only drag is enabled, in all four directions. With no swipe flags set, onSwiped is never
        // reached.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The action mode deletes from the stored favourites, not from pairs: reread them.
                pairs = PreferencesStore.getInstance(getActivity()).loadFavoritePairs();
                // A move, as notifyItemMoved shows it: the cards between shift by one. rotate only
                // sets elements, so ChartLoadTask's loop over items goes on.
                int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
                // Positions count the selected pairs only, the cards; pairs also holds unselected
                // ones, which keep their places.
                List<SelectableItem> shown = new ArrayList<>();
                for (SelectableItem pair : pairs) if (pair.isSelected()) shown.add(pair);
                // Moves one element within the range between the two positions. For example, with
                // from 1 to 3 on shown [A,B,C,D,E], the sublist [B,C,D] rotated by -1 becomes
                // [C,D,B], giving [A,C,D,B,E]; with from 3 to 1 it becomes [D,B,C].
                Collections.rotate(shown.subList(Math.min(from, to), Math.max(from, to) + 1), from < to ? -1 : 1);
                // Writes the new order back into the slots of selected entries only. For example,
                // pairs [A,x,B,C] with x unselected gets the shown order at indices 0, 2 and 3,
                // while x stays at 1.
                for (int i = 0, j = 0; i < pairs.size(); i++) if (pairs.get(i).isSelected()) pairs.set(i, shown.get(j++));
                // The same rotation on items keeps each card next to its pair.
                Collections.rotate(items.subList(Math.min(from, to), Math.max(from, to) + 1), from < to ? -1 : 1);
                // onMove fires for each step of a drag, so the order is saved after every step,
                // not only when the drag is dropped.
                PreferencesStore.getInstance(getActivity()).saveFavoritePairs(pairs);
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Returning true accepts the move, which lets the drag carry on from the new
                // position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(marketRecycler);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The adapter reads the same items list that parseTickers and the drag callback change.
        adapter = new PairsAdapter(getActivity(), items, listener, fragmentManager);
        marketRecycler.setAdapter(adapter);

        marketRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) fab.show();
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical scroll hides the button: a downward scroll always does, and an
                // upward scroll does when the button is shown. onScrollStateChanged shows it again
                // once scrolling goes idle.
                if (dy > 0 || (dy < 0 && fab.isShown()))
                    fab.hide();
            }
        });
    }

    //minicharts

    private ChartLoadTask chartTask;
    /**
     * chartRequest is overwritten for each item on the background thread.
     */
    private Request chartRequest;

    /**
     * Fetches a daily chart for each card in turn, turns it into a line, stores it on the
     * TickerInfo, and publishes the card index so that only that card is rebound. isCancelled is
     * read once, before the loop starts.
     */
    private class ChartLoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isCancelled()) {
                int i = 0;
                for (TickerInfo item : items) {
                    chartRequest = new Request.Builder()
                            .url("https://www.exmo.me/ctrl/chartMain?type=0&period=day&para=" + item.getName())
                            .build();
                    System.out.println(chartRequest.url().toString());
                    try {
                        Response response = httpClient.newCall(chartRequest).execute();
                        try {
                            System.out.println("LOAD chart2");
                            JSONObject jsonObject = new JSONObject(response.body().string())
                                    .getJSONObject("data");
                            JSONArray dataArray = jsonObject.getJSONArray("price");
                            List<Entry> entries = new ArrayList<>();
                            // The x value is the row index and the y value is element 4 of each
                            // row as a float; for example, row 0 gives Entry(0, row[4]).
                            for (int j = 0; j < dataArray.length(); j++) {
                                JSONArray array = dataArray.getJSONArray(j);
                                entries.add(new Entry(j, (float) array.getDouble(4)));
                            }
                            // An empty series leaves any chart the item already had.
                            if (!entries.isEmpty()) {
                                LineDataSet dataSet = new LineDataSet(entries, " ");
                                dataSet.setDrawCircles(false);
                                dataSet.setDrawValues(false);
                                dataSet.setLineWidth(1.5f);
                                dataSet.setColor(Color.parseColor("#0054c7"));
                                item.setChart(new LineData(dataSet));
                            }
                            // i advances for every item, including failed ones, so the published
                            // number is the card's position in items; a failed item publishes
                            // nothing.
                            publishProgress(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    i++;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread and skips the rebind after cancellation.
            if (!isCancelled())
                adapter.notifyItemChanged(values[0]);
        }
    }
}
