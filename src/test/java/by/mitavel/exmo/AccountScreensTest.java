/*
 * Robolectric tests that reach the wallet, login, QR scanner and settings screens the way a user
 * does, through the launcher's drawer, and that check Balance's conversions directly. They use
 * AppTest's helpers to launch screens, log in, read preferences and wait. The market they see has
 * BTC_USD at 99 and BTC_RUB at 7000, as the wallet sums show. Screens that load asynchronously are
 * polled with waitFor until their rows or saved preferences appear, and only then are assertions
 * made.
 */
package by.mitavel.exmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.data.Balance;
import by.mitavel.exmo.service.CheckOrderService;

import com.github.mikephil.charting.charts.PieChart;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The wallet, login and QR scan, settings, and Balance's conversions. */
public class AccountScreensTest extends AppTest {

    /** Opens a drawer item on the launcher screen and returns the intent it started. */
    private Intent fromDrawer(int itemId) {
        // Each call launches a fresh MainActivity, so a drawer item is always tried from the
        // launcher screen; the assert fails the test when the item starts nothing.
        MainActivity main = launch(MainActivity.class);
        main.navigationView.getMenu().performIdentifierAction(itemId, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /**
     * row is a child position of the RecyclerView, which matches the data position only while
     * every row is laid out on screen.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h800dp") // room for both rows under the chart
    public void walletShowsBalancesAndTotalsAndKeepsBaseCoin() {
        login();
        Intent intent = fromDrawer(R.id.nav_wallet);
        assertEquals(WalletActivity.class.getName(), intent.getComponent().getClassName());
        WalletActivity wallet = launch(WalletActivity.class, intent);
        PieChart pie = wallet.findViewById(R.id.pieChart);
        RecyclerView list = wallet.findViewById(R.id.recyclerView);
        // Exactly two rows are expected, so reaching two children means the list has loaded.
        waitFor("the wallet rows", () -> list.getChildCount() == 2);
        // user_info lists the currencies sorted; ETH and RUB are 0 and get no row.
        assertEquals("BTC", rowText(list, 0, R.id.nameTextView));
        // The two balances are formatted differently: BTC as 1.0, and USD with a grouping
        // separator as 1,000.
        assertEquals("1.0", rowText(list, 0, R.id.balanceTextView));
        assertEquals("0", rowText(list, 0, R.id.inOrderTextView));
        assertEquals("USD", rowText(list, 1, R.id.nameTextView));
        assertEquals("1,000", rowText(list, 1, R.id.balanceTextView));
        // BTC: 1 BTC = 99 USD (BTC_USD) = 7000 RUB (BTC_RUB). USD: 1000 / 99 BTC (BTC_USD as a
        // divisor), no USD_RUB pair, so RUB = that BTC value * 7000.
        assertEquals("BTC\n" + (1 + 1000.0 / 99), pie.getCenterText().toString());

        Spinner spinner = wallet.findViewById(R.id.spinner);
        // Spinner index 1 is USD and index 2 is RUB, the same numbers the saved base coin takes.
        spinner.setSelection(1);
        waitFor("the base coin saved", () -> prefs().getBaseCoin() == 1);
        // USD total: 1 BTC at 99 USD plus 1000 USD gives 1099.0.
        assertEquals("USD\n1099.0", pie.getCenterText().toString());
        spinner.setSelection(2);
        waitFor("the base coin saved", () -> prefs().getBaseCoin() == 2);
        // RUB total: 7000 for the BTC plus about 10.101 BTC worth of USD times 7000, roughly 7000
        // + 70707.07 = 77707.07.
        assertEquals("RUB\n" + (7000 + 1000.0 / 99 * 7000), pie.getCenterText().toString());
    }

    @Test
    public void loginFromDrawerSavesTypedKeysAndRetitlesTheItem() {
        Intent intent = fromDrawer(R.id.nav_login);
        LoginActivity login = launch(LoginActivity.class, intent);
        EditText key = login.findViewById(R.id.apiKeyEdit);
        EditText secret = login.findViewById(R.id.apiSecretEdit);

        key.setText(USER_KEY);
        login.findViewById(R.id.loginSaveButton).performClick();
        // With only the key typed, nothing is stored, a toast asks for both values and the screen
        // stays open.
        assertNull(prefs().loadCredentials());
        assertEquals("Введите API ключ и секретный ключ", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // The spaces around the secret are trimmed before saving, so the stored value equals
        // USER_SECRET.
        secret.setText(" " + USER_SECRET + " ");
        login.findViewById(R.id.loginSaveButton).performClick();
        String[] saved = prefs().loadCredentials();
        assertEquals(USER_KEY, saved[0]);
        assertEquals(USER_SECRET, saved[1]);
        assertTrue(login.isFinishing());

        // A new MainActivity shows a different title for the login item once credentials are
        // stored.
        MainActivity next = launch(MainActivity.class);
        assertEquals("Сменить API ключи",
                next.navigationView.getMenu().findItem(R.id.nav_login).getTitle().toString());
    }

    @Test
    public void scannedQrCodeFillsBothFieldsOnlyWhen91CharactersLong() {
        LoginActivity login = launch(LoginActivity.class, fromDrawer(R.id.nav_login));
        // The camera permission is granted so that the scanner view is able to start its camera.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        login.findViewById(R.id.loginScanButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        ZxingScannerActivity scanner = launch(ZxingScannerActivity.class, scan.intent);
        ZXingScannerView view = (ZXingScannerView)
                ((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        // The assert below expects the camera to be running after the scanner leaves and comes
        // back.
        leaveAndReturn(scanner);
        assertTrue(view.isCameraStarted());
        // An interrupted permission request hands back empty arrays.
        scanner.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        // This payload has no closing brace, so the scanner neither finishes nor sets a result,
        // and the code stays RESULT_CANCELED.
        view.getResultHandler().handleResult(new Result("{\"" + USER_KEY + "\":\"" + USER_SECRET + "\"", null, null, null));
        assertFalse(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        // The well-formed payload is 91 characters long; with it the scanner finishes with
        // RESULT_FIRST_USER and returns the text under "key".
        String value = "{\"" + USER_KEY + "\":\"" + USER_SECRET + "\"}";
        assertEquals(91, value.length());
        view.getResultHandler().handleResult(new Result(value, null, null, null));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(value, result.getStringExtra("key"));

        // Handing the result to LoginActivity fills both fields from the single JSON member but
        // stores nothing until save is pressed.
        shadowOf(login).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), result);
        assertEquals(USER_KEY, ((EditText) login.findViewById(R.id.apiKeyEdit)).getText().toString());
        assertEquals(USER_SECRET, ((EditText) login.findViewById(R.id.apiSecretEdit)).getText().toString());
        assertNull(prefs().loadCredentials());
    }

    @Test
    public void settingsShowIntervalStopOrderServiceAndConfirmForegroundOff() {
        Intent intent = fromDrawer(R.id.nav_settings);
        SettingsActivity settings = launch(SettingsActivity.class, intent);
        PreferenceFragment fragment = (PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.prefs_content);

        // The summary shows the interval in use; the listener returns true, so the new value is
        // accepted and the summary changes to 30.
        Preference interval = fragment.findPreference("alert_screen_update");
        assertEquals("10", interval.getSummary().toString());
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "30"));
        assertEquals("30", interval.getSummary().toString());

        Preference orders = fragment.findPreference("order_complete");
        // Turning order_complete off stops CheckOrderService.
        orders.getOnPreferenceChangeListener().onPreferenceChange(orders, false);
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(CheckOrderService.class.getName(), stopped.getComponent().getClassName());

        Preference foreground = fragment.findPreference("show_foreground");
        // Turning the foreground setting off returns false, which holds the change back while a
        // confirm dialog asks.
        assertFalse(foreground.getOnPreferenceChangeListener().onPreferenceChange(foreground, false));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the setting on; the main looper is idled so the click's work
        // runs before the check.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().isShowForeground());

        assertFalse(foreground.getOnPreferenceChangeListener().onPreferenceChange(foreground, false));
        Dialog again = ShadowDialog.getLatestDialog();
        // Each try opens a new dialog, and confirming with the positive button unchecks the switch
        // and stores false.
        assertTrue(again != ask && again.isShowing());
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(((SwitchPreference) foreground).isChecked());
        assertFalse(prefs().isShowForeground());
    }

    @Test
    public void balanceConvertsThroughPriceDivisorOrBtcRate() {
        // For BTC itself the BTC value is available plus reserved, 2 + 1 = 3, whatever its btc
        // price is.
        Balance btc = new Balance("BTC");
        btc.setAvailable(2);
        btc.setReserved(1);
        btc.setBtcPrice(5);
        assertEquals(3, btc.getBtcValue(), 0);

        Balance eth = new Balance("ETH");
        eth.setAvailable(2);
        eth.setReserved(1);
        eth.setBtcPrice(0.5);
        eth.setUsdRate(100);
        eth.setRubRate(7000);
        // 3 ETH at a btc price of 0.5 gives 1.5 BTC; the USD and RUB values below are then 1.5 ×
        // 100 and 1.5 × 7000.
        assertEquals(1.5, eth.getBtcValue(), 0);
        // Without own USD/RUB prices: the BTC value times the BTC rates.
        assertEquals(150, eth.getUsdValue(), 0);
        assertEquals(10500, eth.getRubValue(), 0);
        eth.setUsdPrice(20);
        eth.setRubPrice(1500);
        // Its own prices take over: 3 × 20 = 60 USD and 3 × 1500 = 4500 RUB.
        assertEquals(60, eth.getUsdValue(), 0);
        assertEquals(4500, eth.getRubValue(), 0);
        // A divisor (the pair quoted the other way) wins over the price.
        eth.setBtcDivisor(4);
        eth.setUsdDivisor(0.25);
        eth.setRubDivisor(0.002);
        // 3 / 4 = 0.75 BTC, 3 / 0.25 = 12 USD and 3 / 0.002 = 1500 RUB, the last checked within
        // rounding.
        assertEquals(0.75, eth.getBtcValue(), 0);
        assertEquals(12, eth.getUsdValue(), 0);
        assertEquals(1500, eth.getRubValue(), 1e-9);

        Balance usd = new Balance("USD");
        usd.setAvailable(40);
        usd.setReserved(10);
        usd.setUsdPrice(3);
        // A currency is valued in itself at available plus reserved, 40 + 10 = 50, and its own
        // price of 3 plays no part.
        assertEquals(50, usd.getUsdValue(), 0);
        Balance rub = new Balance("RUB");
        rub.setAvailable(700);
        rub.setRubPrice(3);
        // 700 RUB with nothing reserved stays 700 despite a RUB price of 3.
        assertEquals(700, rub.getRubValue(), 0);
    }
}
