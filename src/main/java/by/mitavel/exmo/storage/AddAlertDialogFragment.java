/*
 * Shows a dialog for entering a target price and a trend for one pair, then hands the result on as
 * an Alert. The pair name and a mode string travel in the fragment arguments and are read in
 * onCreate. The mode picks which dialog onCreateDialog builds: alert sends the Alert with its mode
 * to the host activity's AlertListener, and order sends it to the target fragment's OrderListener.
 * Both listeners are bound in onAttach, before the dialog exists.
 */
package by.mitavel.exmo.storage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

import by.mitavel.exmo.R;
import by.mitavel.exmo.data.Alert;

public class AddAlertDialogFragment extends DialogFragment {


    private String pairName;
    private String alertType;

    AlertListener listener;
    OrderListener orderListener;

    /**
     * Keeps name and type in the arguments bundle, which the framework restores with the fragment,
     * rather than in fields.
     */
    public static AddAlertDialogFragment newInstance(String name,String type) {
       Bundle args = new Bundle();
       args.putString("name",name);
        args.putString("type",type);
       AddAlertDialogFragment fragment = new AddAlertDialogFragment();
       fragment.setArguments(args);
       return fragment;
    }

    /**
     * A null bundle leaves pairName and alertType unset.
     */
    private void readArguments(Bundle args){
        if (args!=null) {
            pairName = args.getString("name");
            alertType = args.getString("type");
        }
    }

    public interface AlertListener {
        void onAlertCreated(Alert alert);
        void onAlertCreatedWithType(Alert alert,String typeOfNotification);
    }

    public interface OrderListener {
        void onOrderRequested(Alert alert);
    }

    /**
     * Attaching to an activity that does not implement AlertListener fails at once with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity=(Activity) context;
        }
        if (activity!=null){
            try {
                listener = (AlertListener) activity;
            } catch (ClassCastException e) {

                throw new ClassCastException(activity.toString()
                        + " must implement AlertListener");
            }
        }
            // The target fragment is cast separately; a fragment with no target gets a null
            // orderListener, while one whose target lacks OrderListener fails here.
            try {
                orderListener = (OrderListener) getTargetFragment();
            } catch (ClassCastException e) {

                throw new ClassCastException(activity.toString()
                        + " must implement OrderListener");
            }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before the dialog is built, since onCreateDialog runs after onCreate
        // and uses both fields.
        readArguments(getArguments());
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder mBuilder = new Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.add_alert_dialog, null);
        final EditText priceField = view.findViewById(R.id.alertPriceET);
        final Spinner trendSpinner = view.findViewById(R.id.trendSpinner);
        // Any type other than alert or order leaves the builder without view, title or buttons.
        if (alertType.equals("alert")) {
        mBuilder.setView(view)
                .setTitle(getString(R.string.create_notification))
                .setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty price field creates no Alert.
                        if (priceField.getText().length() != 0) {
                            Alert alert = new Alert();
                            alert.setPairName(pairName);
                            try {
                                // Unparseable text is logged and, as an empty field, creates
                                // nothing.
                                alert.setPrice(Double.parseDouble(priceField.getText().toString()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Spinner position 0 maps to TREND_UP and 1 to TREND_DOWN; any other
                            // position leaves the Alert's own trend value.
                            if (trendSpinner.getSelectedItemPosition() == 0)
                                alert.setTrendId(Alert.TREND_UP);
                            if (trendSpinner.getSelectedItemPosition() == 1)
                                alert.setTrendId(Alert.TREND_DOWN);
                            // The mode string, here alert, is passed along with the Alert.
                            listener.onAlertCreatedWithType(alert,alertType);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the dialog without calling either listener.
                        AddAlertDialogFragment.this.getDialog().cancel();
                    }
                });
        }
        // Same input handling as the alert branch, differing only in the title and in the listener
        // that receives the Alert.
        if (alertType.equals("order")) {
            mBuilder.setView(view)
                    .setTitle(getString(R.string.create_order_if))
                    .setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (priceField.getText().length() != 0) {
                                Alert alert = new Alert();
                                alert.setPairName(pairName);
                                try {
                                    alert.setPrice(Double.parseDouble(priceField.getText().toString()));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                if (trendSpinner.getSelectedItemPosition() == 0)
                                    alert.setTrendId(Alert.TREND_UP);
                                if (trendSpinner.getSelectedItemPosition() == 1)
                                    alert.setTrendId(Alert.TREND_DOWN);
                                // Orders go to the target fragment, not to the host activity.
                                orderListener.onOrderRequested(alert);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AddAlertDialogFragment.this.getDialog().cancel();
                        }
                    });
        }

        // The pair name is shown but made unfocusable, so the keyboard cannot edit it; the pair
        // always comes from the arguments.
        final EditText pairNameField = view.findViewById(R.id.pairNameET);
        pairNameField.setFocusable(false);
        pairNameField.setText(pairName);
        return mBuilder.create();
    }

        @Override
        public void onDestroy () {

            super.onDestroy();

        }
    }
