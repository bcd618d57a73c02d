/*
 * Lets the user build a limit or market buy or sell order for one currency pair, either as a new
 * order, as a replacement for an existing order, or as a deferred order stored in an alert. Each
 * resume runs LoadBalanceTask, which reads both currency balances and then starts
 * LoadOrderBookTask; that task fills the shared sellOrders and buyOrders lists and prefills the
 * form. Text watchers and check listeners keep quantity, price, total, commission and remaining in
 * step by calling the recalc methods, which all read the same fields and book lists. Saving either
 * cancels the edited order first (CancelOrderTask, which then clicks save again), hands a deferred
 * order to the activity as an alert carrying order parameters, or sends the order through
 * CreateOrderTask, optionally after a confirmation dialog.
 */
package by.mitavel.exmo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.service.ExmoClient;
import by.mitavel.exmo.storage.AddAlertDialogFragment;
import by.mitavel.exmo.storage.PreferencesStore;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фрагмент создания или изменения лимитного или рыночного ордера
 */

public class CreateOrderFragment extends DialogFragment implements AddAlertDialogFragment.OrderListener  {

    /**
     * Argument keys, one per factory; ORDER is also passed to AddAlertDialogFragment as its second
     * argument.
     */
    private static final String PAIR_NAME = "pairName";
    private static final String ORDER = "order";
    private static final String ALERT = "alert";

    /**
     * Pair code such as base_quote; split on the underscore into pairCurrencies, where index 0 is
     * the base currency counted in quantity and index 1 the quote currency used for price and
     * total.
     */
    private String pairName;
    /**
     * Order book request for this pair, built once in onViewCreated and executed by
     * LoadOrderBookTask on each load.
     */
    private Request orderBookRequest;
    private PreferencesStore settings;

    /**
     * Ask levels (sellOrders) and bid levels (buyOrders) from the order book, each level stored as
     * a Candle; the recalc code reads getOpen as the level price, getHigh as its quantity and
     * getLow as its amount in the quote currency.
     */
    private ArrayList<Candle> sellOrders;
    private ArrayList<Candle> buyOrders;

    private EditText quantityEdit;
    private EditText priceEdit;
    private EditText totalEdit;
    private EditText commissionEdit;
    private EditText remainingEdit;
    private EditText stopLossEdit;

    private RadioGroup orderTypeGroup;

    private TextView quantityDescription;
    private TextView priceDescription;
    private TextView totalDescription;
    private TextView commissionDescription;
    private TextView remainingDescription;

    private CheckBox marketCheck;
    private CheckBox bySumCheck;

    private RadioButton buyRadio;
    private RadioButton sellRadio;

    private Button createButton;
    private ImageButton saveButton;
    private ImageButton backButton;
    private ImageButton cancelStopLossButton;

    private ProgressBar progressBar;

    private TextInputLayout quantityLayout;
    private TextInputLayout priceLayout;
    private TextInputLayout totalLayout;

    private ConstraintLayout stopLossLayout;
    private DialogFragment stopLossDialog;

    private String[] pairCurrencies;

    /**
     * The same formatter object as numberFormat, cast to reach setMaximumFractionDigits; the US
     * locale gives a dot decimal separator, so formatted text parses back with Double.parseDouble.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance( Locale.US );
    private DecimalFormat decimalFormat = (DecimalFormat) numberFormat;

    /**
     * Quote currency balance, spent when buying.
     */
    private double buyBalance;
    /**
     * Base currency balance, spent when selling.
     */
    private double sellBalance;
    /**
     * Balance of the side picked by the buy/sell radio group; set only in that group's listener.
     */
    private double currentBalance;
    /**
     * Result of the last recalcRemaining call; the remaining field's click handler adds it back to
     * the quantity.
     */
    private double remainingBalance;

    private boolean dataLoaded = false;
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Re-entry guards for the quantity and price watchers: each is true from beforeTextChanged to
     * afterTextChanged of its field, so a watcher that rewrites the other field does not get its
     * own field rewritten in return.
     */
    private boolean priceChanging = false;
    private boolean quantityChanging = false;
    /**
     * stopLossSet marks that saving stores a deferred order instead of placing it; stopLossAlert
     * holds the alert returned by the alert dialog and receives the order parameters.
     */
    private boolean stopLossSet = false;
    private Alert stopLossAlert = null;

    /**
     * At most one of these edit flags is set by readArguments; order or alert holds the object
     * being edited.
     */
    private boolean isOrderEdit = false;
    private boolean isAlertEdit = false;
    private Candle order;
    private Alert alert;

    public CreateOrderFragment() {
        // Required empty public constructor
    }

    /**
     * Starts the form for editing a deferred order; readArguments takes the pair from the alert.
     */
    public static CreateOrderFragment newInstance(Alert alert) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ALERT, alert);
        CreateOrderFragment fragment = new CreateOrderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Starts the form for replacing an existing order; readArguments takes the pair from the
     * order.
     */
    public static CreateOrderFragment newInstance(Candle order) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ORDER, order);
        CreateOrderFragment fragment = new CreateOrderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Starts the form for a new order on the given pair.
     */
    public static CreateOrderFragment newInstance(String pairName) {
        Bundle arguments = new Bundle();
        arguments.putString(PAIR_NAME, pairName);
        CreateOrderFragment fragment = new CreateOrderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * PAIR_NAME wins over ORDER, and ORDER over ALERT; each factory sets only one key, so exactly
     * one branch applies for fragments built through them, and with none of the keys no edit flag
     * is set.
     */
    private void readArguments(Bundle arguments) {
        if (arguments != null) {
            if (arguments.getString(PAIR_NAME) != null) {
                pairName = arguments.getString(PAIR_NAME);
            } else {
                if (arguments.getParcelable(ORDER) != null) {
                    isOrderEdit = true;
                    order = arguments.getParcelable(ORDER);
                    pairName = order.getPairName();
                } else if (arguments.getParcelable(ALERT) != null) {
                    isAlertEdit = true;
                    alert = arguments.getParcelable(ALERT);
                    pairName = alert.getPairName();
                }
            }

        }
    }

    /**
     * Sets enabled state, hints and focus for the four combinations of the market and by-sum
     * boxes; the limit modes prefill the price from the first ask when buying or the first bid
     * when selling, so both book lists must hold at least one level.
     */
    private void updateFormState() {
        // Market order by quantity: the exchange sets the price, so price, commission and
        // remaining are cleared and disabled, and total becomes a read-only estimate.
        if (marketCheck.isChecked() & (!bySumCheck.isChecked())) {

           quantityEdit.setEnabled(true);
           quantityLayout.setHint("Количество");
           priceEdit.setText("");
           priceEdit.setEnabled(false);
           totalEdit.setEnabled(true);
           commissionEdit.setText("");
           commissionEdit.setEnabled(false);
           remainingEdit.setText("");
           remainingEdit.setEnabled(false);
            totalEdit.setFocusable(false);
            totalLayout.setHint("Итого примерно");


        }

        // Limit order by sum: total is typed in and quantity is derived from total and price in
        // recalcQuantity.
        if ((!marketCheck.isChecked()) & bySumCheck.isChecked()) {
            quantityEdit.setEnabled(true);
            quantityLayout.setHint("Количество");
            priceEdit.setEnabled(true);
            totalEdit.setEnabled(true);
            commissionEdit.setEnabled(true);
            remainingEdit.setEnabled(true);
            totalEdit.setFocusableInTouchMode(true);
            totalEdit.setFocusable(true);
            totalLayout.setHint("На сумму");

            if (buyRadio.isChecked()) {
                priceEdit.setText(decimalFormat.format(sellOrders.get(0).getOpen()));
            } else {
                priceEdit.setText(decimalFormat.format(buyOrders.get(0).getOpen()));
            }
        }

        // Market order by sum: total is typed in and quantity is only an estimate walked from the
        // book.
        if (marketCheck.isChecked() & bySumCheck.isChecked()) {
            quantityEdit.setEnabled(true);
            quantityLayout.setHint("Количество примерно");
            priceEdit.setText("");
            priceEdit.setEnabled(false);
            totalEdit.setEnabled(true);
            commissionEdit.setText("");
            commissionEdit.setEnabled(false);
            remainingEdit.setText("");
            remainingEdit.setEnabled(false);
            totalEdit.setFocusableInTouchMode(true);
            totalEdit.setFocusable(true);
            totalLayout.setHint("На сумму");
        }

        // Limit order by quantity: total is computed as quantity times price and is not focusable.
        if ((!marketCheck.isChecked()) & (!bySumCheck.isChecked())) {
            quantityEdit.setEnabled(true);
            quantityLayout.setHint("Количество");
            priceEdit.setEnabled(true);
            totalEdit.setEnabled(true);
            commissionEdit.setEnabled(true);
            remainingEdit.setEnabled(true);
            totalEdit.setFocusable(false);
            totalLayout.setHint("Итого");
            if (buyRadio.isChecked()) {
                priceEdit.setText(decimalFormat.format(sellOrders.get(0).getOpen()));
            } else {
                priceEdit.setText(decimalFormat.format(buyOrders.get(0).getOpen()));
            }
        }

    }

    /**
     * Locks the inputs while balances and the book load; LoadOrderBookTask re-enables them in
     * onPostExecute.
     */
    private void disableForm() {
        quantityEdit.setEnabled(false);
        priceEdit.setEnabled(false);
        buyRadio.setEnabled(false);
        sellRadio.setEnabled(false);
        marketCheck.setEnabled(false);
        bySumCheck.setEnabled(false);
    }

    private void enableForm() {
        quantityEdit.setEnabled(true);
        priceEdit.setEnabled(true);
        buyRadio.setEnabled(true);
        sellRadio.setEnabled(true);
        marketCheck.setEnabled(true);
        bySumCheck.setEnabled(true);
    }

    /**
     * Fills total in the two by-quantity modes; in the by-sum modes total is user input and is
     * left as is.
     */
    private void recalcTotal() {
        // Limit by quantity: total is quantity times price, for example 2 at 150.5 gives 301.
        if (!marketCheck.isChecked() & (!bySumCheck.isChecked())) {
            if (quantityEdit.getText().length() > 0 & priceEdit.getText().length() > 0) {
                try {
                    totalEdit.setText(decimalFormat.format(Double.parseDouble(quantityEdit.getText().toString())
                            * Double.parseDouble(priceEdit.getText().toString())));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                totalEdit.setText("");
            }
        }

        // Market by quantity: walks the book level by level, taking each whole level while the
        // wanted quantity exceeds it and the rest at the first level that covers it.
        if (marketCheck.isChecked() & (!bySumCheck.isChecked())) {
            if (quantityEdit.getText().length() > 0) {
                double quantitySum = 0;
                double totalSum = 0;
                // Buying fills against asks, selling against bids. Example: quantity 3 with asks
                // (price 100, quantity 1) and (101, 5) gives 100 for the first level, 2 left, then
                // 2 × 101 = 202, total 302.
                if (buyRadio.isChecked()) {
                    try {
                        quantitySum = Double.parseDouble(quantityEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // When the quantity exceeds all listed levels the loop ends with the sum of
                    // every level; a parse failure leaves quantity 0, which gives a total of 0.
                    for (int i = 0; i<sellOrders.size(); i++) {
                        if (quantitySum > sellOrders.get(i).getHigh()) {
                            totalSum = totalSum + sellOrders.get(i).getHigh() * sellOrders.get(i).getOpen();
                            quantitySum = quantitySum - sellOrders.get(i).getHigh();
                        }
                        else if (quantitySum <= sellOrders.get(i).getHigh()) {
                            totalSum = totalSum + quantitySum * sellOrders.get(i).getOpen();
                            break;
                        }
                    }
                    totalEdit.setText(decimalFormat.format(totalSum));

                }
                if (sellRadio.isChecked()) {
                    try {
                        quantitySum = Double.parseDouble(quantityEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i<buyOrders.size(); i++) {
                        if (quantitySum > buyOrders.get(i).getHigh()) {
                            totalSum = totalSum + buyOrders.get(i).getHigh() * buyOrders.get(i).getOpen();
                            quantitySum = quantitySum - buyOrders.get(i).getHigh();
                        }
                        else if (quantitySum <= buyOrders.get(i).getHigh()) {
                            totalSum = totalSum + quantitySum * buyOrders.get(i).getOpen();
                            break;
                        }
                    }
                    totalEdit.setText(decimalFormat.format(totalSum));
                }
             } else {
                totalEdit.setText("");
            }
        }
    }

    /**
     * Derives quantity from a typed total in the two by-sum modes; does nothing while total is
     * empty.
     */
    private void recalcQuantity() {
        if (totalEdit.getText().length()>0) {
            // Market by sum: spends the total across levels using each level's amount, taking a
            // whole level while the remaining sum exceeds its amount and buying the rest at the
            // first level that covers it.
            if (marketCheck.isChecked() & bySumCheck.isChecked()) {
                double quantitySum = 0;
                double totalSum = 0;
                if (buyRadio.isChecked()) {
                    try {
                        totalSum = Double.parseDouble(totalEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i<sellOrders.size(); i++) {
                        // Example: total 250 with levels (price 100, quantity 1, amount 100) and
                        // (101, 5, 505): 250 > 100 takes quantity 1 leaving 150, then 150 / 101 ≈
                        // 1.485, giving about 2.485.
                        if (totalSum > sellOrders.get(i).getLow()) {
                            quantitySum = quantitySum + sellOrders.get(i).getHigh();
                            totalSum = totalSum - sellOrders.get(i).getLow();
                        }
                        else if (totalSum <= sellOrders.get(i).getLow()) {
                            quantitySum = quantitySum + (totalSum / sellOrders.get(i).getOpen());
                            break;
                        }
                    }
                    quantityEdit.setText(decimalFormat.format(quantitySum));
                }
                if (sellRadio.isChecked()) {
                    try {
                        totalSum = Double.parseDouble(totalEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i<buyOrders.size(); i++) {
                        if (totalSum > buyOrders.get(i).getLow()) {
                            quantitySum = quantitySum + buyOrders.get(i).getHigh();
                            totalSum = totalSum - buyOrders.get(i).getLow();
                        }
                        else if (totalSum <= buyOrders.get(i).getLow()) {
                            quantitySum = quantitySum + (totalSum / buyOrders.get(i).getOpen());
                            break;
                        }
                    }
                    quantityEdit.setText(decimalFormat.format(quantitySum));
                }

            }

            // Limit by sum: quantity is total divided by price, for example 300 / 150 = 2;
            // commission and remaining follow from the new quantity.
            if (!marketCheck.isChecked() & bySumCheck.isChecked()) {
                if (priceEdit.getText().length()>0 & totalEdit.getText().length()>0) {
                    try {
                        quantityEdit.setText(decimalFormat.format(Double.parseDouble(totalEdit.getText().toString())
                                /Double.parseDouble(priceEdit.getText().toString())));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    recalcCommission();
                    recalcRemaining();
                }
            }
        }
    }

    /**
     * Commission applies only to limit orders at 0.2 %: buying charges it on the quantity in base
     * currency, selling on the total in quote currency, matching the labels set in updateLabels.
     */
    private void recalcCommission() {
        if (!marketCheck.isChecked()) {
            // Example: buying 5 units gives 5 × 0.2 / 100 = 0.01; selling for a total of 300 gives
            // 0.6.
            if (buyRadio.isChecked() & quantityEdit.getText().length()>0) {
                double currentCommission = 0;
                try {
                    currentCommission = Double.parseDouble(quantityEdit.getText().toString())
                            * 0.2/100;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                commissionEdit.setText(decimalFormat.format(currentCommission));
            }
            if (sellRadio.isChecked() & totalEdit.getText().length()>0) {
                double currentCommission = 0;
                try {
                    currentCommission = Double.parseDouble(totalEdit.getText().toString())
                            * 0.2/100;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                commissionEdit.setText(decimalFormat.format(currentCommission));
            }
        }
    }

    /**
     * Remaining balance for limit orders only: selling subtracts the quantity from the base
     * balance, buying subtracts quantity times price from the quote balance.
     */
    private void recalcRemaining() {
        if (!marketCheck.isChecked()) {
            if (sellRadio.isChecked()) {
                if (quantityEdit.getText().length() > 0) {
                    try {
                        remainingBalance = currentBalance - Double.parseDouble(quantityEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    remainingBalance = currentBalance;
                }
            } else
            if (buyRadio.isChecked()) {
                // Example: quote balance 1000, buying 2 at 150 leaves 1000 - 300 = 700. With
                // quantity or price empty the whole balance remains.
                if (quantityEdit.getText().length() > 0 & priceEdit.getText().length() > 0) {
                    try {
                        remainingBalance = currentBalance
                                - Double.parseDouble(quantityEdit.getText().toString())
                                * Double.parseDouble(priceEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    remainingBalance = currentBalance;
                }
            }
            // A parse failure above keeps the previous remainingBalance, which is shown again
            // here.
            remainingEdit.setText(decimalFormat.format(remainingBalance));
        }
    }

    /**
     * Points each unit label at a currency; commission and remaining switch between base and quote
     * with the side, following recalcCommission and recalcRemaining.
     */
    private void updateLabels() {
        if (buyRadio.isChecked()) {
            quantityDescription.setText(pairCurrencies[0]);
            priceDescription.setText(pairCurrencies[1]);
            totalDescription.setText(pairCurrencies[1]);
            commissionDescription.setText(pairCurrencies[0]);
            remainingDescription.setText(pairCurrencies[1]);
        }
        if (sellRadio.isChecked()) {
            quantityDescription.setText(pairCurrencies[0]);
            priceDescription.setText(pairCurrencies[1]);
            totalDescription.setText(pairCurrencies[1]);
            commissionDescription.setText(pairCurrencies[1]);
            remainingDescription.setText(pairCurrencies[0]);
        }
    }

    /**
     * Asks before placing the order; the checkbox in the dialog stores its inverse, so ticking it
     * turns the confirmation off for later saves checked through settings.isConfirmDialog.
     */
    private void showConfirmDialog() {
        View checkBoxView = View.inflate(getActivity(), R.layout.check_box_in_confirm_dialog, null);
        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.saveConfirmDialog(!b);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Вы хотите:");
        // Stays a single space when neither side is checked; otherwise one of three texts is
        // picked by the limit, market and market-by-sum modes.
        String message = " ";
        if (buyRadio.isChecked()) {
            if (!marketCheck.isChecked()) {
                message = "Купить " + quantityEdit.getText().toString()
                        + " " + pairCurrencies[0] + " по цене" + priceEdit.getText().toString()
                        + " "+pairCurrencies[1]+"?";
            }
            if (marketCheck.isChecked() & (!bySumCheck.isChecked())) {
                message = "Купить " + quantityEdit.getText().toString()
                        + " " + pairCurrencies[0] + " по рынку?";
            }
            if (marketCheck.isChecked() & bySumCheck.isChecked()) {
                message = "Купить " + pairCurrencies[0] + " на "
                        + totalEdit.getText().toString()+" " +pairCurrencies[1]+" по рынку?";
            }
        } else if (sellRadio.isChecked()) {
            if (!marketCheck.isChecked()) {
                message = "Продать " + quantityEdit.getText().toString()
                        + " " + pairCurrencies[0] + " по цене" + priceEdit.getText().toString()
                        + " "+pairCurrencies[1]+"?";
            }
            if (marketCheck.isChecked() & (!bySumCheck.isChecked())) {
                message = "Продать " + quantityEdit.getText().toString()
                        + " " + pairCurrencies[0] + " по рынку?";
            }
            if (marketCheck.isChecked() & bySumCheck.isChecked()) {
                message = "Продать " + pairCurrencies[0] + " на "
                        + totalEdit.getText().toString()+" " +pairCurrencies[1]+" по рынку?";
            }
        }

            // Not cancelable, so the dialog closes only through Yes, which starts CreateOrderTask,
            // or No.
            builder.setMessage(message)
                .setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new CreateOrderTask(getActivity()).execute();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Drops the dialog title bar; requestFeature has to run before the window content is set,
     * which is why it sits in onCreateDialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Called by AddAlertDialogFragment through its target fragment, and directly when an alert is
     * being edited; it swaps the stop-loss button for a summary of the trigger and sets
     * stopLossSet so save stores a deferred order.
     */
    @Override
    public void onOrderRequested(Alert alert) {
        stopLossAlert = alert;
        createButton.setVisibility(View.GONE);
        stopLossLayout.setVisibility(View.VISIBLE);
        String comparison = alert.getTrend();
        stopLossEdit.setText("Ордер будет выставлен когда цена покупки " + alert.getPairName()
                + " будет " + comparison + " " + alert.getPrice());
        stopLossSet = true;
    }

    /**
     * Hides the host activity's action bar while the full-screen dialog is shown; onDestroy shows
     * it again. The host has to be an AppCompatActivity with a support action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        return inflater.inflate(R.layout.create_order, container, false);
    }

    @Override
    public void onDestroy() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        super.onDestroy();
    }

    /**
     * Passes the dismissal on to the host activity when it listens for it, so the host can react
     * when the form closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Reloads balances and then the book on every resume, and stretches the dialog window to fill
     * the screen.
     */
    @Override
    public void onResume() {
        new LoadBalanceTask().execute();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    /**
     * Keeps the loaded book levels across recreation; onViewCreated reads them back before
     * anything else.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelableArrayList("buy", buyOrders);
        outState.putParcelableArrayList("sell", sellOrders);
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters here: arguments give pairName, which pairCurrencies and the book request need,
     * and the formatter has to be set up before any field text is formatted.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (savedInstanceState != null) {
            buyOrders = savedInstanceState.getParcelableArrayList("buy");
            sellOrders = savedInstanceState.getParcelableArrayList("sell");
        }
        readArguments(getArguments());
        settings = PreferencesStore.getInstance(getActivity());

        // Twelve fraction digits keep small crypto quantities; no grouping keeps the text
        // parseable by Double.parseDouble.
        decimalFormat.setMaximumFractionDigits(12);
        decimalFormat.setGroupingUsed(false);

        pairCurrencies = pairName.split("_");

        String URL;

        // The settings choose between the mirror host and the main host; the request asks for up
        // to 100 levels of the pair's book.
        if (settings.isMirrorConnect()) {
            URL = "https://api.exmo.me/";
        } else {
            URL = "https://api.exmo.com/";
        }

        orderBookRequest = new Request.Builder()
                .url(URL + "v1/order_book/?pair="
                        + pairName
                        +"&limit=100")
                .build();

        quantityEdit = v.findViewById(R.id.quantity);
        priceEdit = v.findViewById(R.id.price);
        totalEdit = v.findViewById(R.id.total);
        commissionEdit = v.findViewById(R.id.comiss);
        remainingEdit = v.findViewById(R.id.ostatok);
        marketCheck = v.findViewById(R.id.marketCheckBox);
        bySumCheck = v.findViewById(R.id.bySymmCheckBox);

        orderTypeGroup = v.findViewById(R.id.byuSellRadioGroup);

        backButton = v.findViewById(R.id.backBtn);
        saveButton = v.findViewById(R.id.saveBtn);
        createButton = v.findViewById(R.id.createOrderBtn);

        buyRadio = v.findViewById(R.id.buyRadioButton);
        sellRadio = v.findViewById(R.id.sellRadioButton);

        quantityDescription = v.findViewById(R.id.quantituDescription);
        priceDescription = v.findViewById(R.id.priceDescription);
        totalDescription = v.findViewById(R.id.totalDescription);
        commissionDescription = v.findViewById(R.id.comissionDescription);
        remainingDescription = v.findViewById(R.id.ostatokDescription);

        progressBar = v.findViewById(R.id.progressBar);

        quantityLayout = v.findViewById(R.id.text_input_quantity_layout);
        priceLayout = v.findViewById(R.id.text_input_price_layout);
        totalLayout = v.findViewById(R.id.text_input_total_layout);

        stopLossLayout = v.findViewById(R.id.stopLossLO);

        // The alert dialog reports back through its target fragment, which lands in
        // onOrderRequested.
        stopLossDialog = AddAlertDialogFragment.newInstance(pairName, ORDER);
        stopLossDialog.setTargetFragment(this, 0);

        stopLossEdit = v.findViewById(R.id.stopLossEditText);

        cancelStopLossButton = v.findViewById(R.id.cancelStopLossBtn);

        System.out.println("GET balance");

        // These three fields are filled by code; the remaining field still reacts to clicks
        // through its click listener.
        remainingEdit.setFocusable(false);
        commissionEdit.setFocusable(false);
        totalEdit.setFocusable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Save has three paths: replace an edited order, store a deferred order through the
        // activity, or place the order now.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When an existing order is edited, it is cancelled before the new one is placed:
                // the cancel task saves again once the exchange has cancelled it.
                if (isOrderEdit) {
                    new CancelOrderTask().execute();
                    return;
                }
                if (stopLossSet) {

                    // The host activity has to implement AlertListener; when an alert is edited
                    // the original alert is passed to onAlertCreated before the new one is sent.
                    AddAlertDialogFragment.AlertListener activity = (AddAlertDialogFragment.AlertListener) getActivity();
                    if (isAlertEdit) {
                        activity.onAlertCreated(alert);
                    }
                    if (stopLossAlert != null) {
                        // Same parameter rules as CreateOrderTask.orderParams: limit orders send
                        // quantity and price, market orders send price 0, and market by sum sends
                        // the total under the quantity key.
                        HashMap<String, String> params = new HashMap<String, String>() {{
                            if (!marketCheck.isChecked()) {
                                put("pair", pairName);
                                put("quantity", quantityEdit.getText().toString());
                                put("price", priceEdit.getText().toString());
                                if (buyRadio.isChecked()) {
                                    put("type", "buy");
                                } else if (sellRadio.isChecked()) {
                                    put("type", "sell");
                                }
                            }
                            if (marketCheck.isChecked() & bySumCheck.isChecked()) {
                                put("pair", pairName);
                                put("quantity", totalEdit.getText().toString());
                                put("price", "0");
                                if (buyRadio.isChecked()) {
                                    put("type", "market_buy_total");
                                } else if (sellRadio.isChecked()) {
                                    put("type", "market_sell_total");
                                }
                            }
                            if (marketCheck.isChecked() & (!bySumCheck.isChecked())) {
                                put("pair", pairName);
                                put("quantity", quantityEdit.getText().toString());
                                put("price", "0");
                                if (buyRadio.isChecked()) {
                                    put("type", "market_buy");
                                } else if (sellRadio.isChecked()) {
                                    put("type", "market_sell");
                                }
                            }
                        }
                        };
                        // The parameters travel inside the alert, tagged "order", so the order is
                        // placed later from them; without a stopLossAlert nothing is saved.
                        stopLossAlert.setParams(params);
                        activity.onAlertCreatedWithType(stopLossAlert, "order");
                        Toast.makeText(getActivity(), "Отложенный ордер успешно создан",
                                Toast.LENGTH_SHORT).show();
                        dismiss();
                    }

                } else {
                    // Places the order at once when confirmation is turned off, otherwise asks
                    // first.
                    if (!settings.isConfirmDialog()) {
                        new CreateOrderTask(getActivity()).execute();
                    } else {
                        showConfirmDialog();
                    }
                }

            }
        });

        // Opens the alert dialog that defines the trigger for a deferred order.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLossDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        // Back to a plain order; stopLossAlert stays set but is ignored while stopLossSet is
        // false.
        cancelStopLossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLossLayout.setVisibility(View.GONE);
                createButton.setVisibility(View.VISIBLE);
                stopLossSet = false;
            }
        });



        // Quantity watcher: in limit-by-sum mode the price follows as total / quantity, for
        // example total 300 and quantity 4 give price 75.
        quantityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                quantityChanging = true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Skipped while the price watcher is running, so a price change that rewrites
                // quantity does not rewrite price again.
                if (!priceChanging & bySumCheck.isChecked() & (! marketCheck.isChecked())) {
                    if (totalEdit.getText().length() > 0 & charSequence.length() > 0) {
                        try {
                            priceEdit.setText(decimalFormat.format(
                                    Double.parseDouble(totalEdit.getText().toString())
                                            / Double.parseDouble(charSequence.toString())));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                // recalcTotal runs before recalcCommission because the sell commission is taken
                // from the total.
                recalcTotal();
                recalcCommission();
                recalcRemaining();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                quantityChanging = false;
            }
        });

        stopLossEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLossDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        // Price watcher: in limit-by-sum mode the quantity follows as total / price, the mirror of
        // the quantity watcher.
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                priceChanging = true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Skipped while the quantity watcher is running, which breaks the loop between the
                // two watchers.
                if (!quantityChanging & bySumCheck.isChecked() & (! marketCheck.isChecked())) {
                    if (totalEdit.getText().length() > 0 & charSequence.length() > 0) {
                        try {
                            quantityEdit.setText(decimalFormat.format(
                                    Double.parseDouble(totalEdit.getText().toString())
                                            / Double.parseDouble(charSequence.toString())));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                recalcTotal();
                recalcCommission();
                recalcRemaining();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                priceChanging = false;
            }
        });



        // Switching side picks the matching balance and, for limit orders, prefills the price from
        // the opposite side of the book: the first ask for a buy, the first bid for a sell.
        orderTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.buyRadioButton:
                        currentBalance = buyBalance;
                        if (!marketCheck.isChecked()) {
                            priceEdit.setText(decimalFormat.format(sellOrders.get(0).getOpen()));
                        }
                        break;
                    case R.id.sellRadioButton:
                        currentBalance = sellBalance;
                        if (!marketCheck.isChecked()) {
                            priceEdit.setText(decimalFormat.format(buyOrders.get(0).getOpen()));
                        }
                        break;
                }
                // Everything is recomputed for the new side; recalcQuantity runs last so the
                // by-sum modes rebuild quantity from the typed total.
                recalcTotal();
                recalcCommission();
                recalcRemaining();
                updateLabels();
                recalcQuantity();
            }
        });

        // Tapping remaining adds what is left to the quantity, filling up to the full balance.
        // Selling: balance 10, quantity 3, remaining 7 gives quantity 10. Buying: balance 1000,
        // price 100, quantity 2, remaining 800 gives 2 + 800 / 100 = 10.
        remainingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sellRadio.isChecked()) {
                    if (quantityEdit.getText().length()>0){
                        try {
                            quantityEdit.setText(decimalFormat.format(
                                    Double.parseDouble(quantityEdit.getText().toString())
                                    + remainingBalance));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        quantityEdit.setText(decimalFormat.format(remainingBalance));
                    }
                }  else if (buyRadio.isChecked()) {
                    if (priceEdit.getText().length()>0) {
                        if (quantityEdit.getText().length()>0){
                            try {
                                quantityEdit.setText(decimalFormat.format(
                                        Double.parseDouble(quantityEdit.getText().toString())
                                                + remainingBalance / Double.parseDouble(priceEdit.getText().toString())));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (quantityEdit.getText().length()==0){
                            try {
                                quantityEdit.setText(decimalFormat.format(
                                        0
                                                + remainingBalance / Double.parseDouble(priceEdit.getText().toString())));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        quantityEdit.setText(decimalFormat.format(remainingBalance));
                    }
                }
            }
        });

        // Every change to the total re-derives the quantity in the by-sum modes.
        totalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recalcQuantity();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Both mode boxes call updateFormState, which reads the state of both boxes itself.
        marketCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateFormState();
            }
        });
        bySumCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateFormState();
            }
        });

    }

    /**
     * Loads the pair's order book, then unlocks and prefills the form; started only by
     * LoadBalanceTask.
     */
    private class LoadOrderBookTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Fresh lists each run, so a failed request leaves both empty and onPostExecute puts a
            // zero level in place.
            sellOrders = new ArrayList<>();
            buyOrders = new ArrayList<>();
            try {
                Response response = httpClient.newCall(orderBookRequest).execute();
                // Parsing is skipped when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // The reply holds an object under the pair code with "ask" and "bid"
                        // arrays whose rows are three numbers each.
                        JSONArray sell = json.getJSONObject(pairName).getJSONArray("ask");
                        JSONArray buy = json.getJSONObject(pairName).getJSONArray("bid");
                        for (int i =0; i<sell.length(); i++) {
                            JSONArray row = sell.getJSONArray(i);
                            sellOrders.add(new Candle(pairName,"sell", row.getDouble(0), row.getDouble(1),
                                    row.getDouble(2), 0));
                        }


                        for (int i =0; i<buy.length(); i++) {
                            JSONArray row = buy.getJSONArray(i);
                            buyOrders.add(new Candle(pairName,"buy", row.getDouble(0), row.getDouble(1),
                                    row.getDouble(2), 0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Closed on the IOException-free path after reading; a JSON error still reaches
                // this line.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so the radio listener and text watchers it triggers can touch
         * the views.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (getActivity() != null) {
                enableForm();
                // Checking buy fires the radio listener, which sets currentBalance and prefills
                // the price. An edited order instead picks its side from order.getPeriod() below.
                // With an empty book the side is checked only once the zero candle is in place.
                if (!isOrderEdit && !sellOrders.isEmpty()) {
                    buyRadio.setChecked(true);
                }
                progressBar.setVisibility(View.GONE);
                // If the book failed to load or was empty, one zero candle is put into both lists,
                // and into the bids alone when only they are empty. The get(0) calls in
                // updateFormState and the radio listener then have an element to read.
                if (sellOrders.isEmpty()) {
                    Candle emptyCandle = new Candle(pairName, "sell", 0, 0, 0, 0);
                    sellOrders.add(emptyCandle);
                    buyOrders.add(emptyCandle);
                    if (!isOrderEdit) buyRadio.setChecked(true);
                    Toast.makeText(getActivity(), "При загрузке данных произошла ошибка",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (buyOrders.isEmpty()) buyOrders.add(new Candle(pairName, "buy", 0, 0, 0, 0));
                    if (!isOrderEdit) {
                        priceEdit.setText(decimalFormat.format(sellOrders.get(0).getOpen()));
                    }
                    // For an edited order the side is checked first, which prefills the book price
                    // through the radio listener, and then the order's own price and quantity
                    // overwrite it. This prefill, like the alert one below, happens only when asks
                    // were loaded.
                    if (isOrderEdit) {
                        switch (order.getPeriod()) {
                            case "buy": {
                                buyRadio.setChecked(true);
                                break;
                            }
                            case "sell": {
                                sellRadio.setChecked(true);
                                break;
                            }
                        }
                        priceEdit.setText(decimalFormat.format(order.getOpen()));
                        quantityEdit.setText(decimalFormat.format(order.getHigh()));
                    }
                    // The stored type maps back to side, market and by-sum boxes; the boxes are
                    // set before the text because updateFormState clears the price for market
                    // modes.
                    if (isAlertEdit) {
                        switch(alert.getParams().get("type")) {
                            case "buy":{
                                buyRadio.setChecked(true);
                                priceEdit.setText(alert.getParams().get("price"));
                                quantityEdit.setText(alert.getParams().get("quantity"));
                                break;
                            }
                            case "sell":{
                                sellRadio.setChecked(true);
                                priceEdit.setText(alert.getParams().get("price"));
                                quantityEdit.setText(alert.getParams().get("quantity"));
                                break;
                            }
                            case "market_buy":{
                                buyRadio.setChecked(true);
                                marketCheck.setChecked(true);
                                priceEdit.setText(alert.getParams().get("0"));
                                quantityEdit.setText(alert.getParams().get("quantity"));
                                break;
                            }
                            case "market_sell":{
                                sellRadio.setChecked(true);
                                marketCheck.setChecked(true);
                                priceEdit.setText(alert.getParams().get("0"));
                                quantityEdit.setText(alert.getParams().get("quantity"));
                                break;
                            }
                            case "market_buy_total":{
                                buyRadio.setChecked(true);
                                marketCheck.setChecked(true);
                                bySumCheck.setChecked(true);
                                priceEdit.setText(alert.getParams().get("0"));
                                totalEdit.setText(alert.getParams().get("quantity"));
                                break;
                            }
                            case "market_sell_total":{
                                sellRadio.setChecked(true);
                                marketCheck.setChecked(true);
                                bySumCheck.setChecked(true);
                                priceEdit.setText(alert.getParams().get("0"));
                                totalEdit.setText(alert.getParams().get("quantity"));
                                break;
                            }
                        }
                        // Shows the existing trigger and sets stopLossSet, so saving stores the
                        // edited deferred order again.
                        onOrderRequested(alert);
                    }
                }
            }
        }
    }

    /**
     * Places the order with the signed private API and closes the form on success.
     */
    public class CreateOrderTask extends AsyncTask<Void,Void,Void> {

        /**
         * Stays true unless the server answers with result true, so missing credentials, no answer
         * or unparsable JSON all show errorMessage.
         */
        private boolean failed = true;

        private String errorMessage="Произошла ошибка";
        /**
         * Context used for the toasts, captured when the task is built.
         */
        private Context context;

        public CreateOrderTask(Context context) {
            this.context=context;
        }

        /**
         * Filled by an instance initializer when the task is constructed on the main thread, so
         * the form values are read there, before doInBackground runs.
         */
        private HashMap<String, String> orderParams = new HashMap<String, String>() {{
            if (!marketCheck.isChecked()) {
                put("pair", pairName);
                put("quantity", quantityEdit.getText().toString());
                put("price", priceEdit.getText().toString());
                if (buyRadio.isChecked()) {
                    put("type", "buy");
                } else if (sellRadio.isChecked()) {
                    put("type", "sell");
                }
            }
            // Market by sum sends the typed total in the quantity field with price 0; the other
            // market mode sends the quantity with price 0.
            if (marketCheck.isChecked() & bySumCheck.isChecked()) {
                put("pair", pairName);
                put("quantity", totalEdit.getText().toString());
                put("price", "0");
                if (buyRadio.isChecked()) {
                    put("type", "market_buy_total");
                } else if (sellRadio.isChecked()) {
                    put("type", "market_sell_total");
                }
            }
            if (marketCheck.isChecked() & (!bySumCheck.isChecked())) {
                put("pair", pairName);
                put("quantity", quantityEdit.getText().toString());
                put("price", "0");
                if (buyRadio.isChecked()) {
                    put("type", "market_buy");
                } else if (sellRadio.isChecked()) {
                    put("type", "market_sell");
                }
            }
        }
        };

        @Override
        protected Void doInBackground(Void... params) {
            // Without stored credentials no call is made and failed stays true.
            String[] creds = settings.loadCredentials();
            if (creds != null) {
                ExmoClient client = new ExmoClient(creds[0], creds[1], settings.isMirrorConnect());
                String answer = client.call("order_create", orderParams);
                if (answer != null) {
                    try {
                        JSONObject jsonData = new JSONObject(answer);
                        // failed is cleared only when the server answers with result true. On result
                        // false its "error" text is shown.
                        if (jsonData.getBoolean("result")) {
                            failed = false;
                        } else {
                            failed = true;
                            errorMessage = jsonData.getString("error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Success closes the form; in both cases the activity window is made touchable again and
         * the spinner hidden, unless the fragment has left its activity.
         */
        @Override
        protected void onPostExecute(Void param){
            super.onPostExecute(param);
            if (failed) {
                if (getActivity() != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(context, "Ордер успешно создан",
                            Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }
            if (getActivity() == null) return;
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Blocks touches on the activity window while the request runs; onPostExecute clears the
         * flag.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Reads account balances for both currencies of the pair and then starts the book load.
     */
    public class LoadBalanceTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String[] creds = settings.loadCredentials();
            if (creds != null) {
                ExmoClient client = new ExmoClient(creds[0], creds[1], settings.isMirrorConnect());
                // user_info takes no parameters; the reply's "balances" object is keyed by
                // currency code.
                String answer = client.call("user_info", null);
                if (answer != null) {
                    try {
                        JSONObject jsonData = new JSONObject(answer);
                        JSONObject balMap = jsonData.getJSONObject("balances");
                        // Buying spends the quote currency, selling the base currency.
                        buyBalance = balMap.getDouble(pairCurrencies[1]);
                        sellBalance = balMap.getDouble(pairCurrencies[0]);
                        // Funds held by the order being replaced are added back, since it is
                        // cancelled before the new one is placed: its quantity to the base balance
                        // and its amount to the quote balance. Example: base balance 2 with an
                        // order for 1.5 gives 3.5.
                        if (isOrderEdit) {
                            sellBalance = sellBalance + order.getHigh();
                            buyBalance = buyBalance + order.getLow();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param){
            super.onPostExecute(param);
            if (getActivity() != null) {
                // Chained here so the book, and with it the radio listener that reads the
                // balances, comes after the balances are in.
                new LoadOrderBookTask().execute();
            }
        }

        /**
         * The form stays disabled until LoadOrderBookTask enables it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            disableForm();
        }
    }

    /**
     * Cancels the order being replaced; on success it clicks save again, now as a new order.
     */
    public class CancelOrderTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays true unless the server answers with result true; errorMessage keeps its generic
         * text when there is no server error text.
         */
        private boolean cancelFailed = true;
        private String errorMessage = "Произошла ошибка";

        @Override
        protected Void doInBackground(Void... voids) {
            String[] creds = settings.loadCredentials();
            if (creds != null) {
                ExmoClient client = new ExmoClient(creds[0], creds[1], settings.isMirrorConnect());
                HashMap<String, String> params = new HashMap<>();
                // The edited order's id is carried in its close time field and sent as order_id.
                params.put("order_id", String.valueOf(order.getCloseTime()));
                String answer = client.call("order_cancel", params);
                if (answer != null) {
                    try {
                        JSONObject jsonData = new JSONObject(answer);
                        // cancelFailed starts true, so only a true "result" clears it.
                        if (jsonData.getBoolean("result")) {
                            cancelFailed = false;
                        } else {
                            cancelFailed = true;
                            errorMessage = jsonData.getString("error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param){
            super.onPostExecute(param);
            // The spinner is hidden before the activity check, unlike in CreateOrderTask.
            progressBar.setVisibility(View.GONE);
            if (cancelFailed) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            if (getActivity() == null) return;
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // The old order is gone, so the form now places the new one as a fresh order.
            if (!cancelFailed) {
                // Clearing the flag before the click sends save down the deferred-order or
                // place-order path instead of cancelling again.
                isOrderEdit = false;
                saveButton.performClick();
            }
        }

        /**
         * Blocks touches on the activity window during the cancel; onPostExecute clears the flag.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

}
