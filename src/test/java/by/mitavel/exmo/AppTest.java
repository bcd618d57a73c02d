package by.mitavel.exmo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.service.AlertService;
import by.mitavel.exmo.service.ExmoClient;
import by.mitavel.exmo.storage.PreferencesStore;

import exchange.ExchangeServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests that run the app under Robolectric: the exchange stand-in seeded with the
 * tests' own market (src/test/resources/exchange.json) for every test, a fresh preferences store,
 * activities launched as the app launches them and closed afterwards, and a wait that runs the
 * main looper while the app's background tasks talk to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String USER_KEY = "K-0123456789abcdef0123456789abcdef01234567";
    static final String USER_SECRET = "S-89abcdef0123456789abcdef0123456789abcdef";
    static final String OTHER_KEY = "K-fedcba9876543210fedcba9876543210fedcba98";
    static final String OTHER_SECRET = "S-76543210fedcba9876543210fedcba9876543210";

    ExchangeServer exchange;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startExchange() throws Exception {
        exchange = ExchangeServer.start(Paths.get("src/test/resources/exchange.json"));
        // The store is a process-wide singleton; each test has a new application.
        Field instance = PreferencesStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MarketListFragment.tickerData = null;
    }

    @After
    public void stopExchange() {
        for (ActivityController<?> controller : launched) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        exchange.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PreferencesStore prefs() {
        return PreferencesStore.getInstance(app());
    }

    static void login() {
        prefs().saveCredentials(USER_KEY, USER_SECRET);
    }

    static void favourites(String... pairs) {
        List<SelectableItem> items = new ArrayList<>();
        for (String pair : pairs) {
            SelectableItem item = new SelectableItem(pair);
            item.setSelected(true);
            items.add(item);
        }
        prefs().saveFavoritePairs(items);
    }

    /** A private call to the stand-in as one of the two accounts. */
    static JSONObject call(boolean user, String method, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        ExmoClient client = user ? new ExmoClient(USER_KEY, USER_SECRET, true)
                : new ExmoClient(OTHER_KEY, OTHER_SECRET, true);
        return new JSONObject(client.call(method, params));
    }

    /**
     * Creates the AlertService and lets bindService reach it, as the system does for the app's
     * activities; returns the service.
     */
    static AlertService bindAlertService() {
        AlertService service = Robolectric.buildService(AlertService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AlertService.class), service.onBind(new Intent()));
        return service;
    }

    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app(), activity));
    }

    /** Takes a launched activity through pause, stop, restart and resume, as leaving the app and coming back does. */
    void leaveAndReturn(Activity activity) {
        for (ActivityController<?> controller : launched)
            if (controller.get() == activity) controller.pause().stop().restart().resume();
    }

    /** Runs the main looper (and its clock, so views lay out) until the condition holds, while background tasks go on. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
