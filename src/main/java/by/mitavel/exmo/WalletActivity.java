/*
 * Shows the user's exchange wallet: a list of non-zero coin balances and a pie chart of each
 * coin's share of the total USD value, with the total in BTC, USD or RUB in the chart's centre.
 * onCreate sets up the views and starts WalletLoadTask. That task fetches balances and ticker
 * rates with the stored credentials off the UI thread, then sums the totals, builds the chart and
 * refreshes the adapter. The spinner picks the centre currency and stores its position as the base
 * coin; the totals fields are shared between the task and updateCenterText.
 */
package by.mitavel.exmo;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import by.mitavel.exmo.adapters.WalletAdapter;
import by.mitavel.exmo.data.Balance;
import by.mitavel.exmo.service.ExmoClient;
import by.mitavel.exmo.storage.PreferencesStore;

public class WalletActivity extends NavigationDrawerBaseActivity {

    /**
     * The adapter shares this list by reference, so the list is refilled in place rather than
     * replaced.
     */
    private ArrayList<Balance> balances = new ArrayList<>();
    private RecyclerView recyclerView;
    private WalletAdapter adapter;
    private ProgressBar progressBar;
    private PreferencesStore settings;
    /**
     * Sums of every loaded balance's value in each currency, set in onPostExecute and read by
     * updateCenterText.
     */
    private double totalUsd = 0;
    private double totalBtc = 0;
    private double totalRub = 0;
    private PieChart pieChart;
    private Spinner spinner;

    /**
     * position follows the spinner: 0 is BTC, 1 is USD and any other is RUB. For example, 1 with
     * totalUsd 250.5 shows "USD" above "250.5"; the double is printed unrounded.
     */
    private void updateCenterText(int position){
        SpannableString s;
        if (position == 0){
            s = new SpannableString("BTC"+"\n"+totalBtc);
        }else if (position == 1){
            s = new SpannableString("USD"+"\n"+totalUsd);
        }else {
            s = new SpannableString("RUB"+"\n"+totalRub);
        }
        pieChart.setCenterText(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into contentFrame instead of being set as the content view.
        this.getLayoutInflater().inflate(R.layout.activity_wallet, contentFrame);

        getSupportActionBar().setTitle("Кошелек");  //activity default header
        settings = PreferencesStore.getInstance(this);
        progressBar = findViewById (R.id.progressBar);

        // Recycler view init
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WalletAdapter(balances, this);
        recyclerView.setAdapter(adapter);
        // Hidden until the first load finishes.
        recyclerView.setVisibility(View.INVISIBLE);
        // End of Recycler view init

        pieChart = findViewById(R.id.pieChart);
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        // The hole radius is 58 and the translucent ring reaches 61, both as percent of the chart
        // radius.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(12f);
        pieChart.getLegend().setEnabled(false);//No legend

        spinner = findViewById(R.id.spinner);
        // Restores the last chosen centre currency; the listener that saves changes is attached
        // only after loading.
        spinner.setSelection(settings.getBaseCoin());

        // Runs once per creation, so coming back to the screen without recreating it does not
        // reload.
        new WalletLoadTask(this).execute();

    }

    /**
     * Runs both queries off the UI thread into its own list, and onPostExecute hands it to the
     * activity's balances list, which the adapter shares, and notifies the adapter.
     */
    public class WalletLoadTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ArrayList<Balance> loaded = new ArrayList<>();

        public WalletLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

            // Runs on the UI thread; doInBackground fills its own list, so a rerun never
            // duplicates coins.
            balances.clear(); // clear if activity has being hidden;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without stored credentials nothing is loaded, and onPostExecute shows an empty list
            // and chart with zero totals.
            String[] auth = settings.loadCredentials();
            if (auth != null){
                // The third argument is the stored mirror-connect setting.
                ExmoClient exmoClient = new ExmoClient(auth[0], auth[1], settings.isMirrorConnect());

                String result;
                // A null result skips the balances, but the ticker is still fetched.
                result = exmoClient.call("user_info", null);
                if (result != null) {
                    try {
                        System.out.println(result);
                        JSONObject jsonBalance = new JSONObject(result);
                        JSONObject balance = jsonBalance.getJSONObject("balances");
                        // Parses result a second time to reach the reserved amounts.
                        JSONObject reserved = new JSONObject(result).getJSONObject("reserved");
                        Iterator<String> keys = balance.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Balance online = null;
                            // A coin is kept when its available or reserved amount is non-zero.
                            // For example, available 0 and reserved 2 gives a Balance with only
                            // reserved set to 2.
                            if (balance.getDouble(key) != 0)
                            {
                                online = new Balance(key);
                                online.setAvailable(balance.getDouble(key));
                            }
                            // getDouble throws if a balance key is missing from reserved. Any
                            // JSONException ends the whole loop, keeping the coins added before
                            // it.
                            if (reserved.getDouble(key) != 0)
                            {
                                if (online != null){
                                    online.setReserved(reserved.getDouble(key));
                                }
                                else {
                                    online = new Balance(key);
                                    online.setReserved(reserved.getDouble(key));
                                }
                            }
                            if (online != null)
                            {
                                loaded.add(online);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // ok wallet obtained now need rates
                result = exmoClient.call("ticker", null);

                double usdCourse = 0;
                double rubCourse = 0;

                if (result != null) {
                    JSONObject ticker = null;
                    try {
                        ticker = new JSONObject(result);
                        // BTC's buy price in USD and RUB, which is set on every balance. A failed
                        // lookup leaves that course, and any after it, at 0.
                        usdCourse = ticker.getJSONObject("BTC_USD").getDouble("buy_price");
                        rubCourse = ticker.getJSONObject("BTC_RUB").getDouble("buy_price");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs only when the ticker parsed. If only the course lookups failed, it
                    // still runs with those courses at 0.
                    for (Balance balance: loaded){
                        if (ticker != null)
                        {
                            System.out.println("Coin in wallet " + balance.getCode());
                            balance.setUsdRate(usdCourse);
                            balance.setRubRate(rubCourse);
                            try {
                                System.out.println("Check "+ balance.getCode()+"_BTC");
                                // Each currency tries the COIN_X pair as a price first, then
                                // X_COIN as a divisor; for ETH that is ETH_BTC, then BTC_ETH. If
                                // neither pair exists, neither value is set.
                                balance.setBtcPrice(ticker.getJSONObject(balance.getCode()+"_BTC").getDouble("buy_price"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    balance.setBtcDivisor(ticker.getJSONObject("BTC_"+balance.getCode()).getDouble("buy_price"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            try {
                                System.out.println("Check "+ balance.getCode()+"_USD");
                                balance.setUsdPrice(ticker.getJSONObject(balance.getCode()+"_USD").getDouble("buy_price"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    balance.setUsdDivisor(ticker.getJSONObject("USD_"+balance.getCode()).getDouble("buy_price"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            try {
                                System.out.println("Check "+ balance.getCode()+"_RUB");
                                balance.setRubPrice(ticker.getJSONObject(balance.getCode()+"_RUB").getDouble("buy_price"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    balance.setRubDivisor(ticker.getJSONObject("RUB_"+balance.getCode()).getDouble("buy_price"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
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
            // Cleared again here so the list holds exactly this run's results.
            balances.clear();
            balances.addAll(loaded);

            // Reset so that a rerun does not add onto the old totals.
            totalUsd = 0;
            totalBtc = 0;
            totalRub = 0;

            for (int i = 0; i < balances.size(); i++){
                System.out.println( balances.get(i).getCode() + " BTC=" + balances.get(i).getBtcValue()+" USD=" + balances.get(i).getUsdValue() + " RUB=" + balances.get(i).getRubValue());
                totalUsd += balances.get(i).getUsdValue();
                totalBtc += balances.get(i).getBtcValue();
                totalRub += balances.get(i).getRubValue();
            }

            List<PieEntry> entries = new ArrayList<>();

            for(Balance balance: balances){
                // Equals usdValue × 100 / totalUsd: totalUsd 200 and usdValue 50 give 100/4 = 25.
                // A zero usdValue gives 100/Infinity = 0, and zero in both gives NaN; both fail
                // the test below.
                float percent = (float) (100/(totalUsd/balance.getUsdValue()));
                // Coins at about 0.1% or less are left out of the chart but stay in the list.
                if (percent > 0.099) {
                    entries.add(new PieEntry(percent, balance.getCode()));
                }
            }
            // This label belongs to the legend, which is disabled in onCreate.
            PieDataSet dataSet = new PieDataSet(entries, "Election Results");

            dataSet.setDrawIcons(false);
            dataSet.setSliceSpace(0.099f);
            dataSet.setIconsOffset(new MPPointF(0, 40));
            dataSet.setSelectionShift(5f);

            // 18 colours; with more slices than that, the data set reuses them in order.
            ArrayList<Integer> colors = new ArrayList<>();

            colors.add(Color.parseColor("#f44336") );

            colors.add(Color.parseColor("#e91e63") );

            colors.add(Color.parseColor("#9c27b0") );

            colors.add(Color.parseColor("#673ab7") );

            colors.add(Color.parseColor("#3f51b5") );

            colors.add(Color.parseColor("#2196f3") );

            colors.add(Color.parseColor("#03a9f4") );

            colors.add(Color.parseColor("#00bcd4") );

            colors.add(Color.parseColor("#009688") );

            colors.add(Color.parseColor("#4caf50") );

            colors.add(Color.parseColor("#8bc34a") );

            colors.add(Color.parseColor("#cddc39") );

            colors.add(Color.parseColor("#ffeb3b") );

            colors.add(Color.parseColor("#ffc107") );

            colors.add(Color.parseColor("#ff9800") );

            colors.add(Color.parseColor("#ff5722") );

            colors.add(Color.parseColor("#795548") );

            colors.add(Color.parseColor("#607d8b") );

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);

            // initial
            updateCenterText(spinner.getSelectedItemPosition());
            // init Entries and draw
            pieChart.setData(data);

            // undo all highlights
            pieChart.highlightValues(null);

            // Redraws with the new data and the centre text set above.
            pieChart.invalidate();



            // Shown now that balances holds this run's coins.
            recyclerView.setVisibility(View.VISIBLE);
            //update recycler view data with total array
            adapter.notifyDataSetChanged();
            // Attached only after the totals exist, so a selection made before the load finishes
            // changes neither the centre text nor the stored base coin.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    updateCenterText(position);

                    // Stored so that onCreate restores this choice next time.
                    settings.saveBaseCoin(position);
                    pieChart.invalidate();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen's item in the navigation menu each time the activity comes back to the
        // front.
        navigationView.getMenu().findItem(R.id.nav_wallet).setChecked(true);
    }
}
