/*
 * Watches exchange prices for two kinds of stored items: plain price alerts, which have no params,
 * and deferred orders, which carry params for order_create. Items are sorted by getParams() when
 * loaded and when added, and both lists are saved together after every change. A timer repeatedly
 * starts a background fetch of the public ticker, and its onPostExecute checks every item against
 * that ticker. When an item's price is crossed, an alert is notified or an order is sent. The item
 * is removed either way, and once both lists are empty polling stops and the service stops itself.
 */
package by.mitavel.exmo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import by.mitavel.exmo.MainActivity;
import by.mitavel.exmo.R;
import by.mitavel.exmo.storage.PreferencesStore;
import by.mitavel.exmo.data.Alert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends Service {
    /**
     * Gives bound clients this same instance through getService, so they call its methods
     * directly.
     */
    private final Binder binder = new LocalBinder();
    /**
     * Price alerts, the items whose getParams() is null; removeItem type 0 indexes into this list.
     */
    private ArrayList<Alert> alerts = new ArrayList<>();
    /**
     * Deferred orders, the items with params; removeItem type 1 indexes into this list.
     */
    private ArrayList<Alert> orders = new ArrayList<>();
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Built once in onCreate for the mirror or the main host, so a later change of that setting
     * does not reach this instance.
     */
    private Request tickerRequest;
    private Timer pollTimer;
    private PollTask pollTask;
    /**
     * Written by the fetch task on its background thread. A failed fetch leaves the previous
     * ticker here, so that older ticker is checked again.
     */
    private JSONObject lastTicker;
    private ExmoClient apiClient;
    private PreferencesStore storage;
    /**
     * Tracks whether startForeground is in effect, so updateForegroundNotification can decide to
     * start, refresh or stop it.
     */
    private boolean foreground = false;
    /**
     * Incremented after each fired notification, so every notification gets its own id and none
     * replaces an earlier one.
     */
    private int notificationId = 0;
    /** The error of the order being notified, or null when the exchange placed it. */
    private String orderError;

    String alertChannelId = "by.mitavel.exmo.service.1";
    String orderChannelId = "by.mitavel.exmo.service.2";
    String appName = "Exmo";

    NotificationChannel soundChannel = null;
    NotificationChannel foregroundChannel = null;
    NotificationManager notificationManager;

    public AlertService() {
    }

    /**
     * Removes by index from alerts (type 0) or orders (type 1); any other type removes nothing but
     * still saves and refreshes. Later items shift down one place, which checkAlerts relies on
     * when it steps its index back.
     */
    public void removeItem(int position, int type) {
        if (type == 0) {
            if (alerts != null & !alerts.isEmpty()) {
                alerts.remove(position);
                System.out.println("DELETE ALERT");
            }
        } else if (type == 1){
            if (orders != null & !orders.isEmpty()) {
                orders.remove(position);
                System.out.println("DELETE ORDER");
            }
        }
        saveAlerts();
        updateForegroundNotification();
        if (alerts.isEmpty() & orders.isEmpty()) {
            stopPolling();
            stopSelf();
        }
    }

   public ArrayList<Alert> getAlerts() {
            return alerts;
   }

    public ArrayList<Alert> getOrders() {
        return orders;
    }

    /**
     * Drops every order that the given list contains, matched through contains and so through
     * Alert's equals. The iterator removes in place, which avoids modifying the list during a
     * for-each.
     */
    public void deleteOrders (ArrayList<Alert> ordersToDelete) {
        System.out.println("AlertService deleteOrders");
        ListIterator<Alert> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            if (ordersToDelete.contains(iterator.next())) {
                iterator.remove();
            }
        }
        System.out.println("AlertService deleteOrders ordersToDelete = " + ordersToDelete.size() + " orders = " + orders.size());
        saveAlerts();
        updateForegroundNotification();
        if (alerts.isEmpty() & orders.isEmpty()) {
            stopPolling();
            stopSelf();
        }
    }

   /**
    * Sorts the item the same way onCreate does, then restarts polling. The restart runs a fetch at
    * once, so the new item is checked without waiting a full period.
    */
   public void addAlert(Alert alert) {
        if (alert.getParams() == null) {
            alerts.add(alert);
        } else {
            orders.add(alert);
        }
        startPolling();
       saveAlerts();
       updateForegroundNotification();
    }

    public void startPolling() {
        // a running timer is replaced, not left polling alongside the new one
        stopPolling();
        pollTimer = new Timer();
        pollTask = new PollTask();
        // The period is the alert update setting in seconds, so 15 gives 15000 ms. A value
        // of 0 or less makes schedule throw.
        pollTimer.schedule(pollTask, 0, storage.getAlertScreenUpdate() * 1000);
    }

    /**
     * Only the timer is cancelled; a TickerFetchTask that has already started still finishes and
     * runs its check.
     */
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting as well as binding keeps the service running after the last client unbinds,
        // until one of the empty-list checks calls stopSelf.
        startService(new Intent(this, AlertService.class));
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = PreferencesStore.getInstance(this);
        String url = "https://api.exmo.com/";
        if (storage.isMirrorConnect()) {
            url = "https://api.exmo.me/";
        }
        tickerRequest = new Request.Builder().url(url + "v1/ticker/").build();
        // Stored items are split back into the two lists by params; polling starts only if
        // something was stored.
        ArrayList<Alert> storedAlerts = storage.loadAlerts();
        if (storedAlerts != null && !storedAlerts.isEmpty()) {
            for (Alert alert : storedAlerts) {
                if (alert.getParams() == null) {
                    alerts.add(alert);
                } else {
                    orders.add(alert);
                }
            }
            startPolling();
        }
        // Without stored credentials apiClient stays null, and each OrderCreateTask then reports
        // its default error instead of calling the exchange.
        String[] apiCredentials = storage.loadCredentials();
        if (apiCredentials != null) {
            apiClient = new ExmoClient(apiCredentials[0], apiCredentials[1], storage.isMirrorConnect());
        }
        updateForegroundNotification();
    }

    /**
     * TREND_UP fires when buy_price is at or above the item's price, and TREND_DOWN when it is at
     * or below. For example, an up alert at 100 fires on 100.5 but not on 99.9. Other trends never
     * fire. A pair missing from the ticker throws JSONException, which is logged, and only that
     * item is skipped.
     */
    public void checkAlerts(JSONObject jsonTicker) {
        System.out.println("PACK" + getPackageName());

        if (alerts != null & !alerts.isEmpty()) {

            for (int i = 0; i < alerts.size(); i++) {
                Alert alert = alerts.get(i);
                try {
                    JSONObject pair = jsonTicker.getJSONObject(alert.getPairName());
                    switch (alert.getTrend()) {
                        case Alert.TREND_UP:
                            if (alert.getPrice() <= pair.getDouble("buy_price")) {
                                notifyAlert(alert);
                                // The i-- makes the loop look at the same index again, which now
                                // holds the next item. Firing at index 2 of 5 rechecks index 2,
                                // which holds the former index 3.
                                removeItem(i--, 0);
                            }
                            break;
                        case Alert.TREND_DOWN:
                            if (alert.getPrice() >= pair.getDouble("buy_price")) {
                                notifyAlert(alert);
                                removeItem(i--, 0);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (orders != null & !orders.isEmpty()) {
            for (int i = 0; i < orders.size(); i++) {
                Alert alert = orders.get(i);
                try {
                    JSONObject pair = jsonTicker.getJSONObject(alert.getPairName());
                    switch (alert.getTrend()) {
                        case Alert.TREND_UP:
                            if (alert.getPrice() <= pair.getDouble("buy_price")) {
                                // The order is removed and saved before order_create is sent, so
                                // the next poll cannot place it again. The task shows the
                                // notification once the exchange has answered.
                                removeItem(i--, 1);
                                new OrderCreateTask(alert).execute();
                            }
                            break;
                        case Alert.TREND_DOWN:
                            if (alert.getPrice() >= pair.getDouble("buy_price")) {
                                removeItem(i--, 1);
                                new OrderCreateTask(alert).execute();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A stored ringtone of a single space selects the system default notification sound. Order
     * text appends the order_created string when orderError is null, otherwise the error, and then
     * the order string.
     */
    private void notifyAlert(Alert notifyingAlert) {
        Uri soundUri;
        if (storage.getAlertRingtone().equals(" ")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            soundUri = Uri.parse(storage.getAlertRingtone());
        }

        String text;
        if (notifyingAlert.getParams() == null) {
            text = (notifyingAlert.getTrend() + " "
                    + String.valueOf(notifyingAlert.getPrice()));
        } else {
            text = (notifyingAlert.getTrend() + " "
                    + String.valueOf(notifyingAlert.getPrice())
                    + (orderError == null ? getString(R.string.order_created) : " " + orderError + ": ") + notifyingAlert.getOrderString());

        }

        // From Android O the sound and lights belong to the channel, so the channel is created
        // with the chosen sound before notifying. Older versions rely on setSound on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            soundChannel = new NotificationChannel(orderChannelId, "Срабатывание уведомления/отложенного ордера",
                    NotificationManager.IMPORTANCE_HIGH);

            soundChannel.enableLights(true);
            soundChannel.setLightColor(Color.RED);
            soundChannel.setShowBadge(true);
            soundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            soundChannel.setSound(soundUri, attributes);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(soundChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       }

        Notification notification = new NotificationCompat.Builder(this, orderChannelId)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(notifyingAlert.getPairName())
                .setContentText(text)
                .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
                .build();

        notificationManager.notify(notificationId, notification);
        notificationId++;
    }

    /**
     * Stores alerts followed by orders as one list; onCreate splits them again by params, so their
     * order in storage does not matter.
     */
    private void saveAlerts() {
        ArrayList<Alert> allAlerts = new ArrayList<>();
        allAlerts.addAll(alerts);
        allAlerts.addAll(orders);
        storage.saveAlerts(allAlerts);
    }

    /**
     * Notification 10000 carries both counts. With the setting on, foreground starts when the
     * first item exists, the notification is re-posted while items remain, and foreground ends
     * when both lists are empty. With the setting off, foreground is left at once.
     */
    private void updateForegroundNotification() {

        if (storage.isShowForeground()) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                foregroundChannel = new NotificationChannel(alertChannelId, "Наличие уведомлений/отложенных ордеров",
                        NotificationManager.IMPORTANCE_LOW);

                foregroundChannel.enableLights(false);
                foregroundChannel.setShowBadge(true);
                foregroundChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(foregroundChannel);
            }

            Notification notification = new NotificationCompat.Builder(this, alertChannelId)
                    .setSmallIcon(R.drawable.ic_bell)
                    .setContentTitle("Exmo mobile")
                    .setContentText(getString(R.string.notification) + ":" + alerts.size() + " Отложенные ордера:" + orders.size())
                    .build();

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top instead of
            // stacking another instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    notificationIntent, 0);


            if (!foreground) {
                if (!alerts.isEmpty() || !orders.isEmpty()) {
                    startForeground(10000, notification);
                    foreground = true;
                }
            } else {
                if (alerts.isEmpty() && orders.isEmpty()) {
                    stopForeground(true);
                    foreground = false;
                } else {
                    notificationManager.notify(10000, notification);
                }
            }
        } else {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops only when nothing is left to watch; otherwise the start made in onBind keeps the
        // service alive without clients.
        if (alerts.isEmpty() & orders.isEmpty()) {
            stopPolling();
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public AlertService getService() {
            return AlertService.this;
        }
    }

    /**
     * Fetches the public ticker, which needs no credentials; network and parse failures are only
     * logged.
     */
    private class TickerFetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Response response = httpClient.newCall(tickerRequest).execute();
                try {
                    lastTicker = new JSONObject(response.body().string());
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (lastTicker != null) {
                checkAlerts(lastTicker);
            }
            // Runs even when nothing fired, so lists that were emptied through removeItem or
            // deleteOrders also end the service here.
            if (alerts.isEmpty() & orders.isEmpty()) {
                stopPolling();
                stopSelf();
            }
        }
    }

    /**
     * Runs on the Timer's own thread and only starts a fetch task, so the request and the check
     * run in the AsyncTask instead.
     */
    class PollTask extends TimerTask {
        @Override
        public void run() {
            new TickerFetchTask().execute();
        }
    }

    /**
     * Sends order_create with the order's stored params and notifies once it has answered; an
     * order that was not placed is notified with the exchange's error instead.
     */
    private class OrderCreateTask extends AsyncTask<Void,Void,Void> {

        Alert alert;
        /**
         * Kept when there is no client, the call returns null, or the answer is not JSON. It
         * becomes null when result is true, and otherwise takes the exchange's error string.
         */
        String error = "Произошла ошибка";

        public OrderCreateTask (Alert alert) {
            this.alert = alert;
        }

        protected Void doInBackground(Void... voids) {
            String answer = apiClient == null ? null : apiClient.call("order_create", alert.getParams());
            if (answer != null) {
                try {
                    JSONObject jsonData = new JSONObject(answer);
                    error = jsonData.getBoolean("result") ? null : jsonData.getString("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Set just before notifyAlert reads it, because the field is shared by every order
            // notification.
            orderError = error;
            notifyAlert(alert);
        }
    }
}
