/*
 * Shows the recent trades of the single pair named in the fragment's arguments. onViewCreated
 * builds the trades request and hides the list until the first load finishes. Each resume and each
 * update menu tap starts a TradesTask, which parses the trade objects off the UI thread into its
 * own list. On the UI thread, onPostExecute swaps that list into the one the adapter reads,
 * creates the adapter the first time, and then shows the list.
 */
package by.mitavel.exmo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import by.mitavel.exmo.adapters.AllOrdersRVAdapter;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.storage.PreferencesStore;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradesFragment extends Fragment {

    private String pairName;
    private Request tradesRequest;
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * The adapter holds this same list object, so it is refilled in place.
     */
    private List<Candle> trades;
    private AllOrdersRVAdapter adapter;
    private ProgressBar progressBar;
    private PreferencesStore settings;
    private RecyclerView tradesRecycler;

    /**
     * The pair is stored in the arguments so it survives fragment recreation.
     */
    public static TradesFragment newInstance(String pairName) {
        Bundle arg = new Bundle();
        arg.putString("pairName", pairName);
        TradesFragment fragment = new TradesFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    private void loadTrades() {
        // Each call creates a new task, because an AsyncTask can run only once.
        new TradesTask().execute();
    }

    private void readArguments(Bundle arguments) {
        if (arguments != null) {
            pairName = arguments.getString("pairName");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.exchange_trades, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.update) loadTrades();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Runs on the first show and on every return, after onViewCreated has built the request.
        loadTrades();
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

        tradesRequest = new Request.Builder()
                .url(host + "v1/trades/?pair=" + pairName)
                .build();

        progressBar = view.findViewById(R.id.progressBar2);

        tradesRecycler = view.findViewById(R.id.exchangeTradesRV);
        tradesRecycler.setHasFixedSize(true);
        tradesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list stays hidden until the first onPostExecute shows it, whether that load
        // succeeded or failed.
        tradesRecycler.setVisibility(View.GONE);
        trades = new ArrayList<>();
        // A new view needs a new adapter on its new recycler; the null value makes the next
        // onPostExecute create one.
        adapter = null;
    }

    private class TradesTask extends AsyncTask<Void, Void, Void> {
        // Each run builds its trades in its own list. The adapter holds trades, so onPostExecute
        // refills that list on the UI thread rather than replacing it.
        private final List<Candle> loaded = new ArrayList<>();
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Response response = httpClient.newCall(tradesRequest).execute();

                // Parsing is skipped once the fragment is detached, but onPostExecute still shows
                // an empty list.
                if (getActivity() != null) {
                    try {
                        JSONObject rawJson = new JSONObject(response.body().string());

                        // The trades sit under the pair-name key, and each element is an object
                        // with type, price, quantity, amount and date fields.
                        JSONArray dataArray = rawJson.getJSONArray(pairName);

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            Candle candle = new Candle(
                                    pairName,
                                    jsonObject.getString("type"),
                                    jsonObject.getDouble("price"),
                                    jsonObject.getDouble("quantity"),
                                    jsonObject.getDouble("amount"),
                                    jsonObject.getLong("date")
                            );
                            loaded.add(candle);
                        }

                    } catch (JSONException e) {
                        // A JSON error is not printed; only the flag records it.
                        failed = true;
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
            // A failed load keeps the trades of the previous successful run.
            if (!failed) {
                trades.clear();
                trades.addAll(loaded);
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "При загрузке данных произошла ошибка", Toast.LENGTH_LONG).show();
            }
            // The adapter is attached on the first run after the view is made. Later runs only
            // notify it, since it reads the same list.
            if (adapter == null) {
                adapter = new AllOrdersRVAdapter(getActivity(), trades);
                tradesRecycler.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            // The list is shown even after a failure; on a first run that failed, it shows as
            // empty.
            tradesRecycler.setVisibility(View.VISIBLE);
        }
    }
}
