/*
 * Shows the user's trade history for one pair, grouped by order id. Each resume or tap on the
 * update menu item starts LoadTradesTask. That task calls user_trades with the stored credentials
 * off the UI thread, turns each trade into a Candle and collects the distinct order ids in
 * first-seen order. Then onPostExecute rebuilds groups on the UI thread, one TradeGroup per id,
 * and binds a new OrderHistoryAdapter to it. The views and settings set in onViewCreated must
 * exist before a task runs.
 */
package by.mitavel.exmo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import by.mitavel.exmo.adapters.OrderHistoryAdapter;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.data.TradeGroup;
import by.mitavel.exmo.service.ExmoClient;
import by.mitavel.exmo.storage.PreferencesStore;

public class TradesFragment2 extends Fragment {

    private String pairName;
    private RecyclerView tradesList;
    private ProgressBar progressBar;
    private OrderHistoryAdapter adapter;
    private PreferencesStore settings;
    private boolean viewCreated = false;
    private boolean visibleToUser = false;
    /**
     * Rebuilt after every completed load, on the UI thread. The adapter shows this same list.
     */
    private List<TradeGroup> groups = new ArrayList<>();

    public TradesFragment2() {
        // Required empty public constructor
    }

    public static TradesFragment2 newInstance(String pairName) {
        Bundle args = new Bundle();
        args.putString("pairName", pairName);
        TradesFragment2 fragment = new TradesFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.exchange_trades, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.update) {
            adapter = null;
            loadTrades();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Every resume reloads, so trades made in the meantime appear when the user returns.
        loadTrades();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        settings = PreferencesStore.getInstance(getActivity());
        viewCreated = true;
        progressBar = view.findViewById(R.id.progressBar2);
        tradesList = view.findViewById(R.id.exchangeTradesRV);
        tradesList.setHasFixedSize(true);
        tradesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        checkLogin();
    }

    private void loadTrades(){
        new LoadTradesTask(getActivity()).execute();
    }

    private void readArguments(Bundle args) {
        if (args != null)
            pairName = args.getString("pairName");
    }

    private void checkLogin(){
        if (viewCreated & visibleToUser){
            // Here saved credentials are required whatever the pair. Without them the login screen
            // opens once the page is created and visible.
            if (settings.loadCredentials() == null) {
                startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        checkLogin();
    }

    private class LoadTradesTask extends AsyncTask<Void,Void,Void> {

        private boolean failed = false;
        /**
         * Default message kept when there is no server error text, as for a null response or
         * unparseable data.
         */
        private String errorMessage = "При загрузке данных произошла ошибка";
        Context context;
        // Each run fills its own lists in the background, so a reload cannot touch the lists of a
        // run whose onPostExecute is still to come.
        private List<Candle> trades = new ArrayList<>();
        /**
         * Distinct order ids in the order they first appear. contains scans the whole list, so the
         * cost grows with trades times ids.
         */
        private ArrayList<Long> orderIds = new ArrayList<>();

        private LoadTradesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tradesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String [] credentials = settings.loadCredentials();
            if (credentials != null) {
                ExmoClient client = new ExmoClient(credentials[0],credentials[1], settings.isMirrorConnect());
                String response = client.call("user_trades", new HashMap<String, String>() {{
                    put("pair", pairName);
                    put("limit", "10000");
                    put("offset", "0");
                }});
                if (response != null){
                    if (!response.contains("error")){
                        failed = false;

                        try {
                            JSONObject jObject = new JSONObject(response);
                            // The response is keyed by pair. A missing key throws JSONException,
                            // which marks the load as failed.
                            JSONArray jArray = jObject.getJSONArray(pairName);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject o = jArray.getJSONObject(i);
                                Candle candle = new Candle(pairName,o.getLong("order_id"), o.getString("type"),
                                        o.getDouble("price"), o.getDouble("quantity"), o.getDouble("amount"), o.getLong("date"));
                                trades.add(candle);
                                // For example, trades with order ids 5, 5, 7 give orderIds [5, 7]
                                // and later two groups.
                                if(!orderIds.contains(o.getLong("order_id"))){
                                    orderIds.add(o.getLong("order_id"));
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure keeps the default message. Only the server-error
                            // branch replaces it.
                            failed = true;
                            e.printStackTrace();
                        }
                    } else {
                        failed = true;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            errorMessage = jObject.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // No response at all also counts as failed and shows the default message.
                    failed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With the fragment detached, neither groups nor the views are touched.
            if (getActivity() != null) {

                // groups is emptied here, on the thread that refills it. Otherwise a reload would
                // duplicate entries.
                groups.clear();
                // Groups follow the order of orderIds. Each id scans every trade.
                for(Long id:orderIds){
                    ArrayList<Candle> groupTrades = new ArrayList<>();
                    // The type stays empty if no trade matches. Otherwise it comes from the last
                    // matching trade.
                    String groupType = "";
                    for(Candle trade:trades){
                        // The Long id is unboxed, so the comparison with getCloseTime is by value,
                        // not by reference.
                        if (trade.getCloseTime() == id){
                            groupTrades.add(trade);
                            groupType = trade.getPeriod();
                        }
                    }
                    groups.add(new TradeGroup(groupType,id,groupTrades));
                }

                if (failed) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }

                progressBar.setVisibility(View.GONE);
                tradesList.setVisibility(View.VISIBLE);

                adapter = null;
                // A new adapter is built on every load and bound to groups.
                adapter = new OrderHistoryAdapter(groups, getActivity());
                tradesList.setAdapter(adapter);
            }
        }
    }
}
