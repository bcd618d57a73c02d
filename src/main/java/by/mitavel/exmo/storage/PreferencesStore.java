/*
 * Wraps the app's default SharedPreferences in a single shared instance. Each save method writes
 * its keys with a synchronous commit. Lists of alerts and favourite pairs are stored as Gson JSON
 * strings and read back through a TypeToken, so the elements come back typed. Settings are read
 * with fixed defaults, and the two update intervals are stored as strings and parsed on every
 * read.
 */
package by.mitavel.exmo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.data.SelectableItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PreferencesStore {
    private static Context appContext;
    private SharedPreferences prefs;
    private static PreferencesStore instance;

    private PreferencesStore(Context context) {
        this.appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Synchronized so concurrent first calls still build one instance; only the first caller's
     * context is used, and later ones are ignored.
     */
    public static synchronized PreferencesStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesStore(context);
        }

        return instance;
    }

    /**
     * Replaces the whole alert list under alerts; there is no per-item update.
     */
    public void saveAlerts(List<Alert> alerts) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(alerts);
        editor.putString("alerts", json);
        editor.commit();
    }

    public ArrayList<Alert> loadAlerts() {
        ArrayList<Alert> alerts;
        Gson gson = new Gson();
        String json = prefs.getString("alerts", "");
        // The anonymous TypeToken subclass carries the generic element type, which a plain class
        // literal would lose to erasure.
        final Type type = new TypeToken<List<Alert>>() {
        }.getType();
        alerts = gson.fromJson(json, type);
        return alerts;
    }

    public void saveBaseCoin(int baseCoin) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("base_coin", baseCoin);
        editor.commit();
    }

    /**
     * Defaults to 0 when no base coin was saved.
     */
    public int getBaseCoin() {
        return prefs.getInt("base_coin", 0);
    }

    public void saveShowForeground(boolean bool) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_foreground", bool);
        editor.commit();
    }

    /**
     * Returns a two-element array only when both values are stored, otherwise null.
     */
    public String[] loadCredentials() {
        String k = prefs.getString("kkk", null);
        String s = prefs.getString("sss", null);
        if ((k != null) & (s != null)) {
            return new String[]{k, s};
        } else return null;
    }

    public void saveCredentials(final String key, final String sec) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kkk", key);
        editor.putString("sss", sec);
        editor.commit();
    }

    public String getAlertRingtone() {
        return prefs.getString("alert_ringtone", " ");
    }

    public void saveAllPairs(HashSet<String> allTickers) {
        System.out.println("saveAllPairs");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("all_pairs", allTickers);
        editor.commit();
    }

    /**
     * Copies the stored set into a new HashSet, so callers get a set they can change; with nothing
     * stored it is empty rather than null.
     */
    public HashSet<String> getAllPairs() {
        HashSet<String> allTickers = new HashSet<>();
        if (prefs.getStringSet("all_pairs", null) != null) {
            allTickers.addAll(prefs.getStringSet("all_pairs", null));
           System.out.println( "IN SP Pairs not null");
        } else
        System.out.println( "IN SP Pairs null");
        return allTickers;
    }

    /**
     * Written as one JSON string, so saving replaces the whole favourites list.
     */
    public void saveFavoritePairs(List<SelectableItem> pairs) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(pairs);
        editor.putString("favorite_pairs", json);
        editor.commit();
    }

    public ArrayList<SelectableItem> loadFavoritePairs() {
        ArrayList<SelectableItem> pairs;
        Gson gson = new Gson();
        String json = prefs.getString("favorite_pairs", "");
        final Type type = new TypeToken<List<SelectableItem>>() {
        }.getType();
        pairs = gson.fromJson(json, type);
        return pairs;
    }

    public void saveConfirmDialog(boolean bool) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("confirm_dialog", bool);
        editor.commit();
    }

    public boolean isConfirmDialog() {
        boolean confirm = prefs.getBoolean("confirm_dialog", false);
        return confirm;
    }

    public boolean isMirrorConnect() {
        boolean mirror = prefs.getBoolean("mirror_connect", true);
        return mirror;
    }

    public boolean isOrderComplete() {

        return prefs.getBoolean("order_complete", false);
    }

    /**
     * Defaults to true, as do isMirrorConnect and isShowMinichart; the other boolean settings
     * default to false.
     */
    public boolean isShowForeground() {

        return prefs.getBoolean("show_foreground", true);
    }

    public boolean isShowMinichart() {

        return prefs.getBoolean("show_minichart", true);
    }

    /**
     * The interval is stored as a string and parsed, e.g. the default 10 gives 10; this and
     * getAlertScreenUpdate throw NumberFormatException if the stored text is not an integer.
     */
    public int getMainScreenUpdate() {
        return Integer.parseInt(prefs.getString("main_screen_update", "10"));
    }

    public int getAlertScreenUpdate() {
        return Integer.parseInt(prefs.getString("alert_screen_update", "10"));
    }
}
