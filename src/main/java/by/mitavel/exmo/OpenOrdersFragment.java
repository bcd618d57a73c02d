/*
 * Shows the user's open exchange orders for one pair, or for every pair when the pair argument is
 * "all", and cancels orders on request. Each resume or tap on the update menu item starts
 * LoadOpenOrdersTask. That task calls user_open_orders with the stored credentials off the UI
 * thread, parses the JSON into Candle rows and feeds one AllOrdersRVAdapter that shares the orders
 * list. The adapter gets this fragment as its DataLoadListener, and onDataLoaded runs
 * CancelOrdersTask, which sends one order_cancel call per supplied map while the window ignores
 * touches. Both tasks use views and settings set in onViewCreated, so that call must come first.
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
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import by.mitavel.exmo.adapters.AllOrdersRVAdapter;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.service.ExmoClient;
import by.mitavel.exmo.storage.DataLoadListener;
import by.mitavel.exmo.storage.PreferencesStore;

public class OpenOrdersFragment extends Fragment implements DataLoadListener {

    /**
     * Pair key from the arguments. The value "all" makes the load read every pair in the response
     * and lets checkLogin skip the login screen.
     */
    private String pairName;
    private AllOrdersRVAdapter adapter;
    private RecyclerView ordersList;
    private ProgressBar progressBar;
    private List<Candle> orders;
    private PreferencesStore settings;
    /**
     * checkLogin needs both flags, and either callback may come first. Each callback sets its flag
     * and then checks again, so the check runs once both are true.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;
    /**
     * Passed to AllOrdersRVAdapter as its DataLoadListener. onDataLoaded below is this fragment's
     * implementation.
     */
    DataLoadListener listener = this;

    public OpenOrdersFragment() {
        // Required empty public constructor
    }

    /**
     * The pair goes into the arguments bundle, which readArguments reads back in onViewCreated.
     * This lets the pair survive when the fragment is recreated through its empty constructor.
     */
    public static OpenOrdersFragment newInstance(String pairName) {
        Bundle args = new Bundle();
        args.putString("pairName", pairName);
        OpenOrdersFragment fragment = new OpenOrdersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments(Bundle args) {
        if (args != null)
            pairName = args.getString("pairName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Without this, onOptionsItemSelected would not be called, and the update item could not
        // reload the list.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.exchange_trades, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.update) {
            loadOrders();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, so the list is rebuilt when the user comes back, for example from
        // LoginActivity.
        loadOrders();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // pairName must be read before checkLogin below, which compares it with "all".
        readArguments(getArguments());
        settings = PreferencesStore.getInstance(getActivity());
        viewCreated = true;
        progressBar = view.findViewById(R.id.progressBar2);
        ordersList = view.findViewById(R.id.exchangeTradesRV);
        ordersList.setHasFixedSize(true);
        ordersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each new view gets a fresh list and a null adapter, so the first load after it builds an
        // adapter bound to this list.
        orders = new ArrayList<>();
        adapter = null;
        checkLogin();
        System.out.println("My fragment tag " + getTag());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        checkLogin();
    }

    private void checkLogin(){
        // setUserVisibleHint can arrive before onViewCreated, when settings and pairName are
        // still unset. Both flags must be true before anything is checked.
        if (viewCreated & visibleToUser){
            // For "all" with no credentials nothing opens, and the load then returns no rows,
            // leaving the list empty.
            if (settings.loadCredentials() == null && !pairName.equals("all")) {
                startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
            }
        }
    }

    public void loadOrders(){
        // Each call starts a separate task. Each task replaces the contents of orders when its own
        // onPostExecute runs.
        new LoadOpenOrdersTask(getActivity()).execute();
    }

    @Override
    public void onDataLoaded(ArrayList<HashMap<String, String>> data) {
        // Each map in data is sent as the parameters of one order_cancel call. The application
        // context is kept for the task's toast.
        new CancelOrdersTask(getActivity().getApplicationContext(), data).execute();
    }

    private class LoadOpenOrdersTask extends AsyncTask<Void,Void,Void>{

        /**
         * failed is set only when the response text contains "error". A null response or a parse
         * error leaves it false, so no toast shows.
         */
        private boolean failed = false;
        private String errorMessage;
        private Context context;
        // The background step fills this list. The adapter holds orders, so onPostExecute empties
        // and refills that same list on the UI thread.
        private final List<Candle> loaded = new ArrayList<>();

        public LoadOpenOrdersTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays hidden behind the progress bar until onPostExecute swaps them back.
            ordersList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With no credentials nothing is requested and loaded stays empty, so onPostExecute
            // clears the list.
            String [] credentials = settings.loadCredentials();
            if (credentials != null) {
                ExmoClient client = new ExmoClient(credentials[0],credentials[1], settings.isMirrorConnect());
                String response = client.call("user_open_orders", null);
                if (response != null){
                    // The branch is chosen by a substring test on the raw text, before any
                    // parsing.
                    if (!response.contains("error")){
                        failed = false;
                        try {
                            JSONObject jObject = new JSONObject(response);

                            // For a single pair only that key's array is read. A missing key
                            // throws JSONException before anything is added, so loaded stays
                            // empty.
                            if (!pairName.equals("all")){
                                JSONArray jArray = jObject.getJSONArray(pairName);
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject o = jArray.getJSONObject(i);
                                    Candle candle = new Candle(pairName, o.getLong("order_id"),o.getString("type"),
                                            o.getDouble("price"), o.getDouble("quantity"), o.getDouble("amount"), o.getLong("created"));
                                    loaded.add(candle);
                                }
                            } else {
                                // Every top-level key is taken as a pair whose value is an array
                                // of orders, and each Candle records that key. For example, keys A
                                // and B holding 2 and 1 orders give 3 rows. If a later key fails
                                // to parse, the rows read before it remain.
                                Iterator<String> iter = jObject.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    JSONArray jArray = jObject.getJSONArray(key);
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject o = jArray.getJSONObject(i);
                                        Candle candle = new Candle(key, o.getLong("order_id"),o.getString("type"),
                                                o.getDouble("price"), o.getDouble("quantity"), o.getDouble("amount"), o.getLong("created"));
                                        loaded.add(candle);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        failed = true;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // The server's error text becomes the toast message. If it cannot be
                            // parsed, errorMessage stays null.
                            errorMessage = jObject.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (failed & getActivity() != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.GONE);
            ordersList.setVisibility(View.VISIBLE);
            orders.clear();
            orders.addAll(loaded);
            // The adapter is built once per view. Later loads refill the same orders list, so a
            // change notification is enough.
            if (adapter == null) {
                adapter = new AllOrdersRVAdapter(getActivity(), orders, true, listener, getFragmentManager());
                ordersList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class CancelOrdersTask extends AsyncTask <Void,Void,Void>{

        private Context context;
        ArrayList<HashMap<String, String>> orders;
        private boolean failed = false;

        public CancelOrdersTask(Context context, ArrayList<HashMap<String, String>> orders) {
            this.orders = orders;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Touches on the whole window are blocked while the cancel calls run. onPostExecute
            // clears the flag.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String [] credentials = settings.loadCredentials();
            if (credentials != null){
                ExmoClient client = new ExmoClient(credentials[0],credentials[1], settings.isMirrorConnect());
                // The calls go one after another on one client, in list order.
                for(HashMap<String, String> order:orders){
                    String response = client.call("order_cancel", order);
                    if (response != null){
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // Once failed is true it stays true, because result & !failed is then
                            // false and its negation sets failed again. For example, results true,
                            // false, true give failed false, true, true. A reply without a boolean
                            // result throws and leaves failed unchanged.
                            if (!(jObject.getBoolean("result") & !failed)){
                                failed = true;
                            } else {
                                failed = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            if (failed & getActivity() != null){
                Toast.makeText(context, "Произошла ошибка", Toast.LENGTH_LONG).show();
                // The list is reloaded from the server only on failure.
                loadOrders();
            }
            // The touch block is cleared whatever the outcome, unless the fragment has left its
            // activity meanwhile.
            if (getActivity() != null) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
