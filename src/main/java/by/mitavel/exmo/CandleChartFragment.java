/*
 * Shows one currency pair as a candlestick chart with a volume line, beside the pair's 24-hour
 * ticker figures and the user's balance in both currencies. Each reload (on resume, on the update
 * menu item, or on a period change) shows the progress bar, hides the chart, starts the balance
 * task when credentials are stored, and starts the ticker task. The ticker task starts the chart
 * task when it finishes, so the chart is fetched only after ticker figures are shown. The period
 * radio group sets period and timeFormat, which the chart task reads. The chart task refills
 * candleEntries, which the selection listener then uses to show open, high, low and close for the
 * chosen candle.
 */
package by.mitavel.exmo;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import by.mitavel.exmo.data.TickerInfo;
import by.mitavel.exmo.service.ExmoClient;
import by.mitavel.exmo.storage.PairJsonParser;
import by.mitavel.exmo.storage.PreferencesStore;

public class CandleChartFragment extends Fragment {
    private PreferencesStore preferences;
    private CombinedChart chart;
    private CombinedData combinedData;
    private OkHttpClient httpClient;
    private String pairName;
    private TextView openText, highText, lowText, closeText;
    private TextView buyPriceText, sellPriceText, high24Text, low24Text, volumeText;
    private TextView firstNameText, firstQuantityText, secondNameText, secondQuantityText;
    /**
     * Built on the main thread in ChartLoadTask.onPreExecute and read by that task's
     * doInBackground, so it always carries the period in effect when the load started.
     */
    private Request request;
    private String baseUrl;
    private String[] pairSymbols;
    private RadioGroup periodGroup;
    private ProgressBar progressBar;
    /**
     * Replaced by each chart load; position i holds the candle drawn at x = i, which lets the
     * selection listener turn an entry's x into an index.
     */
    private ArrayList<CandleEntry> candleEntries;
    private double lastClose;
    /**
     * Turns each candle's millisecond timestamp into its x-axis label; the pattern is swapped
     * together with period so labels fit the span of one candle.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    //Ticker data
    final TickerInfo ticker = new TickerInfo();
    /**
     * Sent unchanged as the chart request's period parameter; the radio group sets it to day,
     * week, month or year.
     */
    private String period = "day";

    /**
     * The pair name travels in the arguments under "pairName" and is read back in onViewCreated.
     * It must contain an underscore, because it is split into two currency symbols there.
     */
    public static CandleChartFragment newInstance(String pairName) {
        Bundle args = new Bundle();
        args.putString("pairName", pairName);
        CandleChartFragment chartFragment = new CandleChartFragment();
        chartFragment.setArguments(args);
        return chartFragment;
    }

    /**
     * The chart stays invisible until a chart load succeeds. The balance and ticker loads run
     * independently of each other.
     */
    private void reload() {
        progressBar.setVisibility(View.VISIBLE);
        chart.setVisibility(View.INVISIBLE);
        loadBalance();
        loadTicker();
    }

    /**
     * A null bundle leaves pairName as it was.
     */
    private void readArguments(Bundle args) {
        if (args != null) {
            pairName = args.getString("pairName");
        }
    }

    /**
     * One client per fragment, reused by every ticker and chart request.
     */
    public CandleChartFragment() {
        httpClient = new OkHttpClient();
    }

    /**
     * The right axis and legend are hidden here, but the chart task still binds the volume set to
     * the right axis and sets that axis's maximum.
     */
    private void setupChart() {

        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(7, false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
    }

    private void loadTicker() {
        new TickerLoadTask().execute();
    }

    /**
     * Without stored credentials no request is made, so the balance texts keep whatever they
     * showed before.
     */
    private void loadBalance() {
        if (preferences.loadCredentials() != null) {
            new BalanceLoadTask().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // When the fragment already has a view, that view is returned instead of inflating a new
        // one.
        return getView() == null ? inflater.inflate(R.layout.candle_chart, container, false) : getView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.update) {
            reload();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Also runs on first display, after onViewCreated has found the views that the tasks write
        // to.
        reload();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        preferences = PreferencesStore.getInstance(getActivity());
        // The mirror setting picks the host for ticker requests; chart requests use a fixed host
        // of their own.
        baseUrl = preferences.isMirrorConnect() ? "https://api.exmo.me/" : "https://api.exmo.com/";
        progressBar = view.findViewById(R.id.progressBar);
        chart = view.findViewById(R.id.candleChart);
        setupChart();
        ticker.setName(pairName);
        // For example "BTC_USD" gives ["BTC", "USD"]. Index 0 is the first currency and index 1
        // the second, both for the name labels and as balance keys.
        pairSymbols = pairName.split("_");
        periodGroup = view.findViewById(R.id.combinateChart);
        // Each known button sets a label pattern and a period, then reloads; for example week
        // gives labels like "Mon 05.02". Any other id returns without reloading.
        periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.dayRBtn: {
                        timeFormat = new SimpleDateFormat("HH:mm");
                        period = "day";
                        break;
                    }
                    case R.id.weekRBtn: {
                        timeFormat = new SimpleDateFormat("EEE dd.MM");
                        period = "week";
                        break;
                    }
                    case R.id.monsRBtn: {
                        timeFormat = new SimpleDateFormat("dd.MM");
                        period = "month";
                        break;
                    }
                    case R.id.yearRBtn: {
                        timeFormat = new SimpleDateFormat("dd.MM.yy");
                        period = "year";
                        break;
                    }
                    default: {
                        return;
                    }
                }
                reload();
            }
        });
        openText = view.findViewById(R.id.openTextView);
        highText = view.findViewById(R.id.hightTextView);
        lowText = view.findViewById(R.id.lowTextView);
        closeText = view.findViewById(R.id.closeTextView);
        buyPriceText = view.findViewById(R.id.buyPriceTextView);
        sellPriceText = view.findViewById(R.id.sellPriceTextView);
        high24Text = view.findViewById(R.id.high24TextView);
        low24Text = view.findViewById(R.id.low24TextView);
        volumeText = view.findViewById(R.id.volumeTextView);
        firstNameText = view.findViewById(R.id.firstName);
        firstQuantityText = view.findViewById(R.id.firstQuantity);
        secondNameText = view.findViewById(R.id.secondName);
        secondQuantityText = view.findViewById(R.id.secondQuantity);
        firstNameText.setText(pairSymbols[0]);
        secondNameText.setText(pairSymbols[1]);
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Entries are created with x equal to their list index, so casting x back to int
                // finds the candle in candleEntries.
                final CandleEntry candle = candleEntries.get((int) e.getX());
                openText.setText("O: " + String.valueOf(candle.getOpen()));
                highText.setText("H: " + String.valueOf(candle.getHigh()));
                lowText.setText("L: " + String.valueOf(candle.getLow()));
                closeText.setText("C: " + String.valueOf(candle.getClose()));
            }

            @Override
            public void onNothingSelected() {
                // Clearing the selection shows dashes in place of the four prices.
                openText.setText("O: -----");
                highText.setText("H: -----");
                lowText.setText("L: -----");
                closeText.setText("C: -----");
            }
        });
    }

    /**
     * Fetches and parses the chart data and builds both data sets off the main thread. Styling
     * that needs an attached activity, and attaching the data to the chart, happen in
     * onPostExecute.
     */
    private class ChartLoadTask extends AsyncTask<Void, Void, Void> {

        CandleDataSet candleSet;
        LineDataSet volumeSet;
        ArrayList<Entry> valueEntries;
        /**
         * Holds one label per candle, in the same order as candleEntries, for the x-axis
         * formatter.
         */
        final ArrayList<String> time = new ArrayList<>();
        /**
         * Set by a length mismatch or any JSON or network error; onPostExecute then shows an error
         * toast.
         */
        private boolean failed = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Response response = httpClient.newCall(request).execute();
                try {
                    System.out.println("LOAD chart2");
                    // Expects an object whose data field holds parallel price and amount arrays
                    // with one row per candle.
                    JSONObject chartJson = new JSONObject(response.body().string());
                    JSONObject infoJson = chartJson.getJSONObject("data");
                    JSONArray priceArray = infoJson.getJSONArray("price");
                    JSONArray amountArray = infoJson.getJSONArray("amount");
                    candleEntries = new ArrayList<>();
                    valueEntries = new ArrayList<>();
                    // If the two arrays differ in length, no entries are built and the load
                    // counts as failed. The sets stay null and onPostExecute draws nothing.
                    if (amountArray.length() == priceArray.length()) {
                        for (int i = 0; i < amountArray.length(); i++) {
                            JSONArray row = priceArray.getJSONArray(i);
                            // CandleEntry takes (x, high, low, open, close), so a price row is
                            // read as [time, open, high, low, close]. For example [t, 10, 12, 9,
                            // 11] gives open 10, high 12, low 9 and close 11. SimpleDateFormat
                            // formats a Number as milliseconds since the epoch.
                            candleEntries.add(new CandleEntry(i, (float) row.getDouble(2), (float) row.getDouble(3), (float) row.getDouble(1), (float) row.getDouble(4)));
                            time.add(timeFormat.format(row.getLong(0)));
                            row = amountArray.getJSONArray(i);
                            // Index 1 of an amount row is the volume plotted for the candle at the
                            // same x.
                            valueEntries.add(new Entry(i, (float) row.getDouble(1)));
                        }
                    } else {
                        failed = true;
                    }
                    // If the fragment is detached or no rows came back, both sets stay null and
                    // onPostExecute leaves the chart untouched.
                    if (getActivity() != null && !candleEntries.isEmpty()) {
                        System.out.println("LOAD chart");

                        candleSet = new CandleDataSet(candleEntries, "Candle DataSet");

                        candleSet.setDrawIcons(false);
                        candleSet.setDrawValues(false);
                        candleSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                        candleSet.setShadowColor(Color.DKGRAY);
                        candleSet.setShadowWidth(0.7f);
                        // Falling candles use the accent color. Rising candles, and candles whose
                        // open equals their close, use the primary color.
                        candleSet.setDecreasingColor(getActivity().getResources().getColor(R.color.colorAccent));
                        candleSet.setDecreasingPaintStyle(Paint.Style.FILL);
                        candleSet.setIncreasingColor(getActivity().getResources().getColor(R.color.colorPrimary));
                        candleSet.setIncreasingPaintStyle(Paint.Style.FILL);
                        candleSet.setNeutralColor(getActivity().getResources().getColor(R.color.colorPrimary));
                        volumeSet = new LineDataSet(valueEntries, "volume");

                    }
                } catch (JSONException e) {
                    failed = true;
                    e.printStackTrace();
                }
            } catch (IOException e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the URL carries the period and
            // pair at the moment the load starts.
            request = new Request.Builder()
                    .url("https://exmo.me/ctrl/chartMain?type=0&period=" + period + "&para=" + pairName)
                    .build();
            System.out.println(request.url().toString());
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // On failure only the spinner is hidden; the chart stays invisible until a later load
            // succeeds.
            if (failed & getActivity() != null) {
                Toast.makeText(getActivity(), "При загрузке данных произошла ошибка", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
            if (getActivity() != null && volumeSet != null && candleSet != null) {
                final XAxis xAxis = chart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                // One unit of space at each end lets the axis reach x = -1 and x = size, which is
                // why the formatter must cope with out-of-range indexes.
                xAxis.setSpaceMin(1f);
                xAxis.setSpaceMax(1f);
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        try {
                            // An index outside time, such as -1 from the axis padding, makes get
                            // throw, and the label becomes "0".
                            return time.get((int) value);
                        } catch (Exception e) {
                            return "0";
                        }
                    }
                });
                volumeSet.setColor(getActivity().getResources().getColor(R.color.lineColor));
                volumeSet.setDrawFilled(true);
                // The gradient fill is applied only on API 18 and above; older versions keep the
                // library's default fill.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    volumeSet.setFillDrawable(getActivity().getResources().getDrawable(R.drawable.fill_gradient));
                }
                volumeSet.setDrawValues(false);
                volumeSet.setDrawCircles(false);
                volumeSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                // combine all dataSet
                final CandleData candleData = new CandleData(candleSet);
                LineData lineData = new LineData(volumeSet);
                // The right axis tops out at three times the largest volume, so the volume line
                // stays in the lower third. For example, a peak volume of 200 gives an axis up to
                // 600, and the peak sits a third of the way up. The left axis keeps 30 percent of
                // space below the candles so the two layers overlap less.
                float maxValue = lineData.getYMax();
                chart.getAxisLeft().setSpaceBottom(30);
                YAxis rightAxis = chart.getAxisRight();
                rightAxis.setAxisMaximum(maxValue * 3f);
                rightAxis.setSpaceTop(90);
                combinedData = new CombinedData();
                combinedData.setData(candleData);
                combinedData.setData(lineData);

                // Only the day period records the first candle's close.
                if (period.equals("day")) {
                    lastClose = candleEntries.get(0).getClose();
                }
                chart.setData(combinedData);
                chart.invalidate();
                chart.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class TickerLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task object is created, so it uses the baseUrl in effect at that moment.
         */
        Request request = new Request.Builder()
                .url(baseUrl + "v1/ticker/")
                .build();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Response response = httpClient.newCall(request).execute();
                try {
                    // The parser writes into the shared ticker. On a parse or network failure the
                    // error is only logged; onPostExecute still shows the previous figures and
                    // still starts the chart load.
                    PairJsonParser.parseTicker(new JSONObject(response.body().string()), ticker);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            buyPriceText.setText(ticker.getBuyPriceText());
            sellPriceText.setText(ticker.getSellPriceText());
            high24Text.setText(ticker.getHighText());
            low24Text.setText(ticker.getLowText());
            // the 24 h volume in the first currency
            volumeText.setText(new DecimalFormat("0.########").format(ticker.getBaseVolume()));
            // Starting the chart load here makes the chart request follow every ticker request,
            // whether or not the ticker fetch succeeded.
            new ChartLoadTask().execute();
        }
    }

    /**
     * Fetches the user's balances with the stored credentials and shows the amounts for the two
     * currencies of the pair.
     */
    public class BalanceLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both start at zero, so any failure shows 0 for a currency whose balance was not read.
         */
        private double firstBalance = 0;
        private double secondBalance = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Credentials are read again here because they may have changed since loadBalance
            // checked them.
            final String[] credentials = preferences.loadCredentials();
            if (credentials != null) {
                final ExmoClient client = new ExmoClient(credentials[0], credentials[1], preferences.isMirrorConnect());
                final String result = client.call("user_info", null);
                if (result != null) {
                    try {
                        final JSONObject userData = new JSONObject(result);
                        JSONObject balances = userData.getJSONObject("balances");
                        // The second currency is read first. If its key is missing, getDouble
                        // throws and both stay 0; if only the first is missing, the second still
                        // shows its amount.
                        secondBalance = balances.getDouble(pairSymbols[1]);
                        firstBalance = balances.getDouble(pairSymbols[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The default pattern groups thousands by the current locale, and at most 8 fraction
            // digits are kept. For example, 1234.5 shows as "1,234.5" in an English locale.
            final DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(8);
            firstQuantityText.setText(df.format(firstBalance));
            secondQuantityText.setText(df.format(secondBalance));
        }
    }
}
