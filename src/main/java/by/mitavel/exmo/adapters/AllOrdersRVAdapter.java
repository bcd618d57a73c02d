/*
 * Lists Candle objects as order rows: the open, high and low texts fill the price, amount and
 * total columns, the period becomes a buy or sell label, and the time becomes a date. With
 * selection enabled, a long press starts a contextual action mode in which taps toggle rows in
 * selectedOrders. The action item sends the selected ids to the DataLoadListener as maps and drops
 * those orders from the list, and ending the mode clears the selection and redraws. Outside the
 * mode a tap opens CreateOrderFragment for the order. The two-argument constructor leaves
 * selection off, so rows get no click handlers.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.CreateOrderFragment;
import by.mitavel.exmo.R;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.storage.DataLoadListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AllOrdersRVAdapter extends RecyclerView.Adapter {
    private List<Candle> orders;
    private DataLoadListener actionListener;
    private FragmentManager fragmentManager;
    private Context context;
    private ActionMode.Callback actionModeCallback;
    /**
     * Fixed at construction. When it is false, actionModeCallback stays null and bind attaches no
     * listeners, so the callback is only used when it exists.
     */
    private boolean selectionEnabled = false;
    /**
     * Holds references to Candle objects from orders. contains and remove rely on Candle.equals.
     */
    private List<Candle> selectedOrders = new ArrayList<>();
    /**
     * True only between onCreateActionMode and onDestroyActionMode. While it is true, taps toggle
     * selection instead of opening the order dialog.
     */
    private boolean multiSelect = false;

    public AllOrdersRVAdapter(Context context, List<Candle> orders) {
        this.context = context;
        this.orders = orders;
    }

    public AllOrdersRVAdapter(Context context, List<Candle> orders, boolean selectionEnabled, final DataLoadListener listener, FragmentManager fragmentManager) {
        this.context = context;
        this.orders = orders;
        this.selectionEnabled = selectionEnabled;
        this.actionListener = listener;
        this.fragmentManager = fragmentManager;

        if (selectionEnabled) {
            actionModeCallback = new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Set here, before startSupportActionMode returns, so the long press that
                    // starts the mode can select its own row straight away.
                    multiSelect = true;
                    MenuInflater menuInflater = mode.getMenuInflater();
                    menuInflater.inflate(R.menu.my_orders_action_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                    // Returning false tells the framework that the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Each selected order becomes a one-entry map keyed "order_id", with the
                    // order's close time as the value. A close time of 12345 becomes "12345".
                    final ArrayList<HashMap<String, String>> selectedOrdersToDelete = new ArrayList<>();
                    for (final Candle order : selectedOrders) {
                        HashMap<String, String> orderInList = new HashMap<String, String>() {
                            {
                                put("order_id", String.valueOf(order.getCloseTime()));
                            }
                        };
                        selectedOrdersToDelete.add(orderInList);
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).getCloseTime() == order.getCloseTime()) {
                                orders.remove(i);
                            }
                        }
                    }
                    // No redraw is needed here: mode.finish() runs onDestroyActionMode, which
                    // clears the selection and calls notifyDataSetChanged.
                    listener.onDataLoaded(selectedOrdersToDelete);
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    multiSelect = false;
                    selectedOrders.clear();
                    notifyDataSetChanged();
                }

            };
        }
    }

    /**
     * onCreateViewHolder delegates here, so every holder the adapter creates is an
     * AllOrdersViewHolder.
     */
    public AllOrdersViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.all_orders_layout, parent, false);
        return new AllOrdersViewHolder(view);
    }


    class AllOrdersViewHolder extends RecyclerView.ViewHolder {

        TextView priceView;
        TextView amountView;
        TextView totalView;
        TextView dateView;
        TextView typeView;
        TextView pairNameView;
        View itemView;

        public AllOrdersViewHolder(View view) {
            super(view);
                priceView = view.findViewById(R.id.priceTxt);
                amountView = view.findViewById(R.id.amountTxt);
                totalView = view.findViewById(R.id.totalTxt);
                dateView = view.findViewById(R.id.dateTxt);
                typeView = view.findViewById(R.id.tupeTxt);
                pairNameView = view.findViewById(R.id.name);
                this.itemView = view;
        }

        /**
         * Does nothing outside action mode. It colors the row directly, and bind later repaints
         * the same color from selectedOrders when the row is rebound.
         */
        void toggleSelection(Candle item) {
            if (multiSelect) {
                if (selectedOrders.contains(item)) {
                    selectedOrders.remove(item);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.defaultBackground));
                } else {
                    selectedOrders.add(item);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.colorAccentLight));
                }
            }
        }

        public void bind(final int position) {
            final Candle order = orders.get(position);
            // Holders are recycled, so the background is set on every bind, from the selection.
            itemView.setBackgroundColor(context.getResources().getColor(selectedOrders.contains(order) ? R.color.colorAccentLight : R.color.defaultBackground));
            priceView.setText(order.getOpenText());
            amountView.setText(order.getHighText());
            totalView.setText(order.getLowText());
            pairNameView.setText(order.getPairName().replace("_", "/"));
            // Formats in the default locale and time zone. The stored time is in seconds, so a
            // time of 1000 becomes 1,000,000 ms before formatting.
            DateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm");
            Calendar cal = Calendar.getInstance();
            // the time is stored in seconds
            cal.setTimeInMillis(order.getTime() * 1000);
            dateView.setText(dateFormat.format(cal.getTime()));
            // Only "buy" and "sell" set the label. Any other period leaves the text and background
            // that the recycled holder showed before.
            String labelText = order.getPeriod();
            if (labelText.equals("buy")) {
                typeView.setText(labelText);
                typeView.setBackground(context.getResources().getDrawable(R.drawable.buy_backgroud));
            } else if (labelText.equals("sell")) {
                typeView.setText(labelText);
                typeView.setBackground(context.getResources().getDrawable(R.drawable.sell_background));
            }

            // Listeners are attached again on every bind so that they capture this row's order.
            if (selectionEnabled) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A new action mode would end the running one and clear its selection.
                        if (!multiSelect) ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallback);
                        // The toggle only takes effect if multiSelect is already true by this
                        // point. The callback's onCreateActionMode() sets it.
                        toggleSelection(order);
                        return true;
                    }
                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (multiSelect) {
                            toggleSelection(order);
                        } else {
                            // The dialog is shown with the tag "cart".
                            CreateOrderFragment newFragment = CreateOrderFragment.newInstance(order);
                            newFragment.show(fragmentManager, "cart");
                        }
                    }
                });
            }

        }

    }

    /**
     * Holder binding goes through here. The cast in onBindViewHolder holds because createHolder
     * only returns AllOrdersViewHolder.
     */
    public void bindHolder(AllOrdersViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AllOrdersViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
