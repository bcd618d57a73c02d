/*
 * Watches the account's open orders and notifies when new trades appear on their pairs. Each start
 * runs OpenOrdersFetchTask, which rebuilds openOrders and a comma-joined pair list from
 * user_open_orders. If orders exist, TradesFetchTask asks user_trades for those pairs, and when it
 * finishes a timer repeats that check every 60 seconds. A recent trade whose id is not yet seen is
 * notified, and the notification also stops the timer and reloads the open orders. When no open
 * orders are found, the service stops itself.
 */
package by.mitavel.exmo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import by.mitavel.exmo.R;
import by.mitavel.exmo.storage.PreferencesStore;
import by.mitavel.exmo.data.Candle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOrderService extends Service {

    /**
     * One entry per open order, built from its pair key and created value; a pair with several
     * orders appears several times.
     */
    private ArrayList<Candle> openOrders;
    /**
     * Trade ids already notified, kept for the service's lifetime so no trade inside the time
     * window is reported twice.
     */
    private ArrayList<Long> seenTradeIds;
    private String[] credentials;
    private PreferencesStore storage;

    private Timer timer;
    private CheckTimerTask timerTask;

    /**
     * Pair names joined with a trailing comma, such as "BTC_USD,ETH_USD,"; trimTrailingComma drops
     * the last comma before the list is sent.
     */
    private String pairsList = "";

    NotificationChannel ordersChannel = null;
    NotificationManager notificationManager;
    private int notificationId = 100;

    public CheckOrderService() {
    }

    /**
     * After posting, the timer is stopped and the open orders are reloaded, so the next trade
     * checks use the orders that are still open.
     */
    private void notifyOrderComplete (String pair, String type, double quantity) {
        Uri soundUri;
        if (storage.getAlertRingtone().equals(" ")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            soundUri = Uri.parse(storage.getAlertRingtone());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            ordersChannel = new NotificationChannel("orders.complite", "Выполнение ордера",
                    NotificationManager.IMPORTANCE_HIGH);

            ordersChannel.enableLights(true);
            ordersChannel.setLightColor(Color.RED);
            ordersChannel.setShowBadge(true);
            ordersChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ordersChannel.setSound(soundUri, attributes);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(ordersChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification notification = new NotificationCompat.Builder(this, "orders.complite")
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(pair)
                .setContentText(type + " " + String.valueOf(quantity))
                .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
                .build();

        notificationManager.notify(notificationId, notification);
        notificationId++;
        stopTimer();
        new OpenOrdersFetchTask().execute();
    }

    /**
     * Removes a single trailing comma, so "A,B," becomes "A,B"; null, empty and comma-free strings
     * are returned unchanged.
     */
    public String trimTrailingComma(String myString) {
        if (myString != null && myString.length() > 0 && myString.charAt(myString.length()-1)==',') {
            myString = myString.substring(0, myString.length()-1);
        }
        return myString;
    }

    /**
     * Does nothing while a timer exists, so each TradesFetchTask completion does not stack another
     * timer. The first run is immediate and later runs follow every 60000 ms.
     */
    public void startTimer() {
        if (timer == null) {
            System.out.println("Check Order  Start Timer");
            timer = new Timer();
            timerTask = new CheckTimerTask();
            timer.schedule(timerTask, 0, 60000);
        } else {
            System.out.println("Timer allredy work");
        }
    }

    public void stopTimer() {
        System.out.println("Check Order  timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service works only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = PreferencesStore.getInstance(this);
        seenTradeIds = new ArrayList<>();
        // Credentials are read once. Without them both fetch tasks do nothing, and the service
        // stops after the first empty order load.
        credentials = storage.loadCredentials();
    }

    @Override
    public void onDestroy() {
        System.out.println("CheckOrderService Destroy");
        stopTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("CheckOrderService onStartCommand");
        // Each start loads the order list again; the fetch task clears it on its own thread.
        if (openOrders == null) openOrders = new ArrayList<>();
        new OpenOrdersFetchTask().execute();
        return super.onStartCommand(intent, flags, startId);
    }
    
    class CheckTimerTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("CheckTraids RUn");
            new TradesFetchTask().execute();
        }
    }

    private class OpenOrdersFetchTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
            // pairsList is rebuilt together with the orders, so the two always describe the same
            // response.
            openOrders.clear();
            pairsList = "";
            if (credentials != null) {
                ExmoClient apiClient = new ExmoClient(credentials[0], credentials[1],
                        storage.isMirrorConnect());
                String response = apiClient.call("user_open_orders", null);
                if (response != null) {
                    // the response maps each pair to an array of its open orders
                    if (response.length() < 3) {
                        stopSelf();
                    }
                    try {
                        System.out.println("CheckOrderService ActivOrders responce = " + response);
                        JSONObject orders = new JSONObject(response);
                        Iterator<String> iter = orders.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            System.out.println("iterator " + key);
                            JSONArray array = orders.getJSONArray(key);
                            System.out.println(array.length());
                            pairsList = pairsList + key + ",";
                            for(int i = 0; i < array.length(); i++) {
                                openOrders.add (new Candle(key, array.getJSONObject(i).getLong("created")));
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The trades check starts only when orders were found; otherwise the service ends.
            if (!openOrders.isEmpty()) {
                new TradesFetchTask().execute();
            } else {
                stopSelf();
            }
        }
    }

    private class TradesFetchTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
            if (credentials != null) {
                ExmoClient apiClient = new ExmoClient(credentials[0], credentials[1],
                        storage.isMirrorConnect());
                // Asks for the latest 10 trades of each listed pair, and the result is read as
                // arrays keyed by pair name.
                String response = apiClient.call("user_trades", new HashMap<String, String>() {{
                    put("pair", trimTrailingComma(pairsList));
                    put("limit", "10");
                    put("offset", "0");
                }});
                if (response != null) {
                    try {
                        JSONObject trades = new JSONObject(response);
                        System.out.println("Traids responce " + response);
                        System.out.println((System.currentTimeMillis() - 65000) / 1000);
                        // Loops once per open order, so a pair with two orders has its trades
                        // scanned twice; seenTradeIds prevents a second notification.
                        for (int i = 0; i < openOrders.size(); i++) {
                            JSONArray pairTrades = trades.getJSONArray(openOrders.get(i).getPairName());
                            for (int pos = 0; pos < pairTrades.length(); pos ++) {
                                JSONObject trade = pairTrades.getJSONObject(pos);
                                // Trade dates are in seconds, so a trade counts if it is newer
                                // than now minus 65 seconds. At 1000065000 ms the cut-off is
                                // 1000000 s. This window overlaps the 60-second period by 5
                                // seconds.
                                if (trade.getLong("date") > (System.currentTimeMillis() - 65000) / 1000 &&
                                        !seenTradeIds.contains(trade.getLong("trade_id"))) {
                                    seenTradeIds.add(trade.getLong("trade_id"));
                                    notifyOrderComplete(openOrders.get(i).getPairName(), trade.getString("type"), trade.getDouble("quantity"));
                                }
                            }
                        }
                        System.out.println("Check orders BG");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Starts the periodic check after the first pass; timer runs reach here while the
            // timer exists, so nothing changes.
            startTimer();
        }
    }
}
