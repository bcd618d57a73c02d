/*
 * Supplies the rows of a home screen collection widget, one per favorite pair marked as selected.
 * onCreate reads the favorites from PreferencesStore once and builds the row list and the ticker
 * request. Each onDataSetChanged then blocks until TickerLoadTask has fetched the ticker JSON,
 * stored it in MarketListFragment.tickerData and parsed it into those rows. getViewAt only reads
 * the rows, so prices are whatever the last completed load left. The favorite set changes only
 * when the factory is created again.
 */
package by.mitavel.exmo.adapters;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import by.mitavel.exmo.MarketListFragment;
import by.mitavel.exmo.R;
import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.data.TickerInfo;
import by.mitavel.exmo.storage.PairJsonParser;
import by.mitavel.exmo.storage.PreferencesStore;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private PreferencesStore preferences;
    int widgetId;
    private List<SelectableItem> favorites;
    /**
     * Row list built in onCreate and filled in place by PairJsonParser.parseTickers; its order is
     * the order of the stored favorites.
     */
    private List<TickerInfo> pairs;
    SimpleDateFormat timeFormat;
    Context context;

    private Request request;
    private OkHttpClient httpClient = new OkHttpClient();



    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        preferences = PreferencesStore.getInstance(this.context);

    }



    // вызывается при создании фабрики, используем для инициализации хранилища
    @Override
    public void onCreate() {


        favorites   = new ArrayList<>();  // коллекция элементов типа SelectableItem

        // A missing favorites entry leaves an empty list, so the widget shows no rows.
        if (preferences.loadFavoritePairs()!=null){
            favorites   = preferences.loadFavoritePairs();
        }

        pairs = new ArrayList<>();

        // добавим TickerInfo для избранных элементов
        for (SelectableItem item:favorites) {
            if (item.isSelected()){
                pairs.add(new TickerInfo(item.getName()));
            }
        }

        // Built once and reused for every refresh; an OkHttp Request holds no per-call state.
        request = new Request.Builder().url("https://exmo.me/ctrl/ticker").build();


    }


    @Override
    public void onDataSetChanged() {
        // подготовка данных
        try {
            // onDataSetChanged runs on a binder thread of the widget host, where blocking is
            // allowed, and get() makes it return only after doInBackground has filled the rows. An
            // interruption or a failure inside the task is printed, and the rows keep their
            // earlier values.
            new TickerLoadTask().execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
    }


    // количество элементов в списке
    @Override
    public int getCount() {
        return pairs.size();
    }

    // получаем представление для элементов на позиции position
    @Override
    public RemoteViews getViewAt(int position) {


        DecimalFormat percentFormat = new DecimalFormat("#0.##");

        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.widget_lv_item);

        rView.setTextViewText(R.id.widgetPairNameText, pairs.get(position).getName().replace("_","/"));
        rView.setTextViewText(R.id.widgetPriceText, pairs.get(position).getBuyPriceText());

        double priceDelta   = pairs.get(position).getPriceDelta();
        // The change is given relative to the previous buy price: a delta of 2.5 on 100 gives
        // 2.5%, and "#0.##" drops zero decimals, so 3.0 shows as 3%. A previous price of 0 makes
        // the division infinite or NaN.
        double percentage   = priceDelta/pairs.get(position).getPrevBuyPrice()*100;
        rView.setTextViewText(R.id.widgetDiffTV, pairs.get(position).formatPrice(priceDelta));
        rView.setTextViewText(R.id.widgetPercentTV, percentFormat.format(percentage)+"%");

        // A zero delta takes the same color as a fall.
        if (priceDelta > 0){
            rView.setTextColor(R.id.widgetDiffTV, context.getResources().getColor(R.color.colorPrimary));
            rView.setTextColor(R.id.widgetPercentTV, context.getResources().getColor(R.color.colorPrimary));

        } else {
            rView.setTextColor(R.id.widgetDiffTV, context.getResources().getColor(R.color.colorAccent));
            rView.setTextColor(R.id.widgetPercentTV, context.getResources().getColor(R.color.colorAccent));
        };

        Intent clickIntent = new Intent();
        // Only the pair name goes into the fill-in intent; the widget host merges it into the
        // pending intent template set for the collection when the row is tapped.
        clickIntent.putExtra("item_position", pairs.get(position).getName());
        rView.setOnClickFillInIntent(R.id.widgetItem, clickIntent);

        // возвращаем получившийся view
        return (rView);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host use its default loading view.
        return (null);
    }

    @Override
    public int getViewTypeCount() {
        return (1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, reported as stable through hasStableIds.
        return (position);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }


    private class TickerLoadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // A failed request or unreadable body leaves tickerData unchanged, either null or
                // the object from an earlier load. It is a static field, so the value is shared
                // with everything else that reads MarketListFragment.tickerData.
                Response response = httpClient.newCall(request).execute();
                try {
                    MarketListFragment.tickerData = new JSONObject(response.body().string()).
                            getJSONObject("data").
                            getJSONObject("ticker");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Parsed here, not in onPostExecute, so the rows have their prices when get() returns
            // in onDataSetChanged and the host reads them.
            // Data from an earlier load is used if this one failed.
            if (MarketListFragment.tickerData!=null){

                try {
                    PairJsonParser.parseTickers(MarketListFragment.tickerData, pairs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            System.out.println("On post Execute ");
            super.onPostExecute(aVoid);
        }
    }
}
