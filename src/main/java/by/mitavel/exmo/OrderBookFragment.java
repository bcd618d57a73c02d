/*
 * Shows the order book for the single pair named in the fragment's arguments. onViewCreated reads
 * the pair, builds a request for up to 1000 levels, and splits the pair name into two currency
 * labels for the column headers. Each resume and each update menu tap starts an OrderBookTask,
 * which parses the asks and bids off the UI thread into its own lists and trims them to equal
 * length. On the UI thread, onPostExecute copies the results into the lists the adapter holds,
 * computes cumulative depth for each row, and binds or notifies the adapter along with the volume
 * labels.
 */
package by.mitavel.exmo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import by.mitavel.exmo.adapters.OrderBookAdapter;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.storage.PreferencesStore;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderBookFragment extends Fragment {
    private Request orderBookRequest;
    private OkHttpClient httpClient = new OkHttpClient();

    private String pairName;
    private RecyclerView orderBookRecycler;
    private OrderBookAdapter adapter;
    private PreferencesStore settings;
    /**
     * The two lists are paired by index: row i shows sellList[i] beside buyList[i], and the depth
     * loops index both lists with one counter.
     */
    private List<Candle> sellList, buyList;
    private TextView buyFirstView, buySecondView, sellFirstView, sellSecondView, askQuantityView, bidQuantityView;
    private ProgressBar progressBar;
    /**
     * Filled by splitting the pair name on "_"; for example, "BTC_USD" gives ["BTC", "USD"]. Index
     * 1 is read, so the name must contain an underscore.
     */
    private String[] pairParts;
    /**
     * Written by the background task and read in onPostExecute.
     */
    private String askVolumeText, bidVolumeText;
    private double askAmount, bidAmount;

    /**
     * The pair is stored in the arguments so it survives fragment recreation.
     */
    public static OrderBookFragment newInstance(String pairName) {
        Bundle arg = new Bundle();
        arg.putString("pairName", pairName);
        OrderBookFragment fragment = new OrderBookFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    private void loadOrderBook() {
        // Each call creates a new task, because an AsyncTask can run only once.
        new OrderBookTask().execute();
    }

    private void readArguments(@Nullable Bundle arguments) {
        if (arguments != null) {
            pairName = arguments.getString("pairName");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.book, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.update)
            loadOrderBook();

        // The update item is not consumed here; the call falls through to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Runs on the first show and on every return, after onViewCreated has built the request.
        loadOrderBook();
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must be read before the request is built, because pairName goes into the
        // URL.
        readArguments(getArguments());
        settings = PreferencesStore.getInstance(getActivity());

        boolean isMirror = settings.isMirrorConnect();
        String host = "https://api.exmo.com/";
        if (isMirror) host = "https://api.exmo.me/";

        orderBookRequest = new Request.Builder()
                .url(host + "v1/order_book/?pair=" + pairName + "&limit=1000")
                .build();

        // The split is needed for the header labels and for the currency suffixes in the volume
        // text.
        pairParts = pairName.split("_");
        askQuantityView = view.findViewById(R.id.ask_quantity_textview);
        bidQuantityView = view.findViewById(R.id.bid_quantity_textview);
        orderBookRecycler = view.findViewById(R.id.orderBookRV);
        orderBookRecycler.setHasFixedSize(true);
        orderBookRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = view.findViewById(R.id.progressBar3);
        sellFirstView = view.findViewById(R.id.sellFirst);
        sellSecondView = view.findViewById(R.id.sellSecond);
        buyFirstView = view.findViewById(R.id.buyFirs);
        buySecondView = view.findViewById(R.id.buySecond);
        sellFirstView.setText(pairParts[0]);
        sellSecondView.setText(pairParts[1]);
        buyFirstView.setText(pairParts[0]);
        buySecondView.setText(pairParts[1]);

        sellList = new ArrayList<>();
        buyList = new ArrayList<>();
        // A new view needs a new adapter on its new recycler; the null value makes the next
        // onPostExecute create one.
        adapter = null;
    }

    private class OrderBookTask extends AsyncTask<Void, Void, Void> {
        // Each run builds both sides from scratch in its own lists. The adapter keeps sellList and
        // buyList, so onPostExecute refills them on the UI thread instead of replacing them.
        private final List<Candle> sells = new ArrayList<>(), buys = new ArrayList<>();
        /**
         * Set on an IO or JSON error, and read in onPostExecute to decide whether to replace the
         * book.
         */
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Response response = httpClient.newCall(orderBookRequest).execute();
                // Parsing is skipped once the fragment is detached, but onPostExecute still runs
                // with empty lists.
                if (getActivity() != null) {
                    try {
                        JSONObject rawJson = new JSONObject(response.body().string());

                        // The reply is an object keyed by the pair name, and each ask or bid row
                        // holds three numbers.
                        JSONArray asks = rawJson.getJSONObject(pairName).getJSONArray("ask");
                        JSONArray bids = rawJson.getJSONObject(pairName).getJSONArray("bid");

                        JSONArray row;

                        for (int i = 0; i < asks.length(); i++) {
                            row = asks.getJSONArray(i);
                            // Each Candle takes the row's three numbers in order, with 0 as its
                            // last argument.
                            sells.add(new Candle(pairName, "sell", row.getDouble(0), row.getDouble(1), row.getDouble(2), 0));
                        }

                        for (int i = 0; i < bids.length(); i++) {
                            row = bids.getJSONArray(i);
                            buys.add(new Candle(pairName, "buy", row.getDouble(0), row.getDouble(1), row.getDouble(2), 0));
                        }

                        // trim the longer side so both columns have the same number of rows
                        if (sells.size() != buys.size()) {
                            if (sells.size() > buys.size()) {
                                while (sells.size() > buys.size()) {
                                    sells.remove(sells.size() - 1);
                                }
                            } else {
                                while (buys.size() > sells.size()) {
                                    buys.remove(buys.size() - 1);
                                }
                            }
                        }

                        // The pattern allows up to 8 decimals and drops trailing zeros, so
                        // 0.50000000 prints as 0.5. The ask label uses ask_quantity with the first
                        // currency, and the bid label uses bid_amount with the second.
                        askVolumeText = "Объем: " + new DecimalFormat("0.########").format(rawJson.getJSONObject(pairName).getDouble("ask_quantity")) + " " + pairParts[0];
                        bidVolumeText = "Объем: " + new DecimalFormat("0.########").format(rawJson.getJSONObject(pairName).getDouble("bid_amount")) + " " + pairParts[1];
                        askAmount = rawJson.getJSONObject(pairName).getDouble("ask_amount");
                        bidAmount = rawJson.getJSONObject(pairName).getDouble("bid_amount");

                    } catch (JSONException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                } else {
                    // The response is closed when the fragment is detached, because its body is
                    // never read.
                    response.close();
                }
            } catch (IOException e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // A failed load keeps the book and the volumes of the previous successful run.
            if (!failed) {
                sellList.clear();
                sellList.addAll(sells);
                buyList.clear();
                buyList.addAll(buys);
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "При загрузке данных произошла ошибка", Toast.LENGTH_LONG).show();
            }
            // The sums of getHigh over each side are the denominators for the depth shares.
            // Reading buyList with sellList indices relies on the two sides having equal length
            // after trimming.
            double sumSell = 0, sumBuy = 0;
            int sellDepth = 0, buyDepth = 0;
            for (int i = 0; i < sellList.size(); i++) {
                sumSell += sellList.get(i).getHigh();
                sumBuy += buyList.get(i).getHigh();
            }

            // cumulative share of the total volume, in hundredths of a percent
            for (int i = 0; i < sellList.size(); i++) {
                // Compound assignment casts to int after each addition, so fractions are lost at
                // each step. For example, sizes 1, 1, 1 give 3333, 6666 and then 9999, not 10000.
                buyDepth += buyList.get(i).getHigh() / sumBuy * 100 * 100 ;
                buyList.get(i).setCount(buyDepth);
                sellDepth += sellList.get(i).getHigh() / sumSell * 100 * 100;
                sellList.get(i).setCount(sellDepth);
                System.out.println("Temp sell tic = " + sellDepth);
            }
            // The adapter is created on the first run after the view is made. Later runs just
            // notify it, because it reads the same lists.
            if (adapter == null) {
                adapter = new OrderBookAdapter(getActivity(), sellList, buyList);
                orderBookRecycler.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Both labels are set from the fields, so a failed run shows the previous run's text.
            askQuantityView.setText(askVolumeText);
            bidQuantityView.setText(bidVolumeText);
        }
    }
}
