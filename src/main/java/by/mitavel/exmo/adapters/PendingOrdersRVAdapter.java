/*
 * Lists pending orders stored as Alert objects, each with a condition line and with price, amount
 * and total columns filled according to the order type in its params. A long press starts an
 * action mode. While the mode runs, taps toggle rows in selectedOrdersItems, and the action item
 * hands the selection to PendingOrdersListener, removes those alerts from the shared list and
 * finishes the mode. The destroy callback then clears the selection and redraws. Outside the mode
 * a tap opens CreateOrderFragment for the alert. Unlike AllOrdersRVAdapter, selection is always
 * available here.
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
import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.storage.PendingOrdersListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PendingOrdersRVAdapter extends RecyclerView.Adapter<PendingOrdersRVAdapter.PendingOrderViewHolder> {

    /**
     * This is the caller's list, so deleting in action mode also shrinks the list the caller
     * holds.
     */
    private List<Alert> ordersItems;
    private PendingOrdersListener deletePendingOrderInterface;
    private FragmentManager fragmentManager;
    private Context context;
    private ActionMode.Callback actionModeCallbacks;
    /**
     * Set by the callback's onCreateActionMode() and cleared in onDestroyActionMode. While true, taps toggle
     * selection instead of opening the order dialog.
     */
    private boolean multiSelect = false;
    /**
     * Holds references to Alert objects from ordersItems. contains relies on Alert.equals.
     */
    private ArrayList<Alert> selectedOrdersItems = new ArrayList<>();

    public PendingOrdersRVAdapter(Context context, List<Alert> ordersItems, final PendingOrdersListener deletePendingOrderInterface, FragmentManager fragmentManager) {
        this.context = context;
        this.ordersItems = ordersItems;
        this.deletePendingOrderInterface = deletePendingOrderInterface;
        this.fragmentManager = fragmentManager;

        actionModeCallbacks = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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
                // The listener receives the selection before the local list is pruned. This is the
                // same list object that onDestroyActionMode clears afterwards, so a listener that
                // keeps a reference to it will find it empty.
                deletePendingOrderInterface.deletePendingOrders(selectedOrdersItems);
                // ListIterator.remove drops alerts during the scan without skipping the element
                // after each removal.
                for (ListIterator<Alert> iter = ordersItems.listIterator(); iter.hasNext(); ) {
                    Alert alert = iter.next();
                    if (selectedOrdersItems.contains(alert)) {
                        iter.remove();
                    }
                }
                // Finishing runs onDestroyActionMode, which resets multiSelect and redraws the
                // rows without the removed alerts.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                multiSelect = false;
                selectedOrdersItems.clear();
                notifyDataSetChanged();
            }

        };
    }

    @Override
    public PendingOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.pending_orders_rv_item, parent, false);
        return new PendingOrderViewHolder(view);
    }

    class PendingOrderViewHolder extends RecyclerView.ViewHolder {

        TextView priceView;
        TextView amountView;
        TextView totalView;
        TextView dateView;
        TextView typeView;
        TextView pairNameView;
        TextView conditionView;
        View itemView;

        public PendingOrderViewHolder(View view){
            super(view);
            priceView = view.findViewById(R.id.priceTxt);
            amountView = view.findViewById(R.id.amountTxt);
            totalView = view.findViewById(R.id.totalTxt);
            dateView = view.findViewById(R.id.dateTxt);
            typeView = view.findViewById(R.id.tupeTxt);
            pairNameView = view.findViewById(R.id.name);
            conditionView = view.findViewById(R.id.conditionTextView);
            this.itemView = view;
        }

        /**
         * Does nothing outside action mode. It colors the row directly instead of notifying the
         * adapter.
         */
        void toggleSelection(Alert item) {
            if (multiSelect) {
                if (selectedOrdersItems.contains(item)) {
                    selectedOrdersItems.remove(item);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.defaultBackground));
                } else {
                    selectedOrdersItems.add(item);
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.colorAccentLight));
                }
            }
        }

        public void bind(int position){
            final Alert alert = ordersItems.get(position);
            // Holders are recycled, so the background is set on every bind. A row reusing a
            // highlighted holder would otherwise keep the highlight, and a selected row would lose it.
            itemView.setBackgroundColor(context.getResources().getColor(selectedOrdersItems.contains(alert) ? R.color.colorAccentLight : R.color.defaultBackground));
            pairNameView.setText(alert.getPairName().replace("_","/"));
            // Pending orders have no time to show, so the date column always shows a fixed
            // placeholder.
            dateView.setText("--.-- --:--");
            // The condition reads "Если", then the pair with "/", then the alert's trend and its
            // trigger price.
            conditionView.setText("Если "+alert.getPairName().replace("_","/")+" "+alert.getTrend()+" "+alert.getPrice());


            // getParams() must be non-null here. A missing "type" throws NullPointerException in a
            // String switch, and an unknown type leaves the columns showing whatever the recycled
            // holder had.
            switch (alert.getParams().get("type")) {
                case "buy":
                    typeView.setText("buy");
                    typeView.setBackground(context.getResources().getDrawable(R.drawable.buy_backgroud));
                    priceView.setText(alert.getParams().get("price"));
                    amountView.setText(alert.getParams().get("quantity"));
                    // Total is price × quantity, so "0.5" and "4" give 2.0. Both values must parse
                    // as doubles, or NumberFormatException is thrown.
                    double total = Double.parseDouble(alert.getParams().get("price"))*Double.parseDouble(alert.getParams().get("quantity"));
                    totalView.setText(String.valueOf(total));
                    break;
                case "sell":
                    typeView.setText("sell");
                    typeView.setBackground(context.getResources().getDrawable(R.drawable.sell_background));
                    priceView.setText(alert.getParams().get("price"));
                    amountView.setText(alert.getParams().get("quantity"));
                    total = Double.parseDouble(alert.getParams().get("price"))*Double.parseDouble(alert.getParams().get("quantity"));
                    totalView.setText(String.valueOf(total));
                    break;
                case "market_buy":
                    typeView.setText("buy");
                    typeView.setBackground(context.getResources().getDrawable(R.drawable.buy_backgroud));
                    // Market orders have no fixed price, so the price column shows fixed text and
                    // no total is computed.
                    priceView.setText("по рынку");
                    amountView.setText(alert.getParams().get("quantity"));
                    totalView.setText("N/A");
                    break;
                case "market_sell":
                    typeView.setText("sell");
                    typeView.setBackground(context.getResources().getDrawable(R.drawable.sell_background));
                    priceView.setText("по рынку");
                    amountView.setText(alert.getParams().get("quantity"));
                    totalView.setText("N/A");
                    break;
                // for *_total orders the quantity is shown in the total column
                case "market_buy_total":
                    typeView.setText("buy");
                    typeView.setBackground(context.getResources().getDrawable(R.drawable.buy_backgroud));
                    priceView.setText("по рынку");
                    totalView.setText(alert.getParams().get("quantity"));
                    amountView.setText("N/A");
                    break;
                case "market_sell_total":
                    typeView.setText("sell");
                    typeView.setBackground(context.getResources().getDrawable(R.drawable.sell_background));
                    priceView.setText("по рынку");
                    totalView.setText(alert.getParams().get("quantity"));
                    amountView.setText("N/A");
                    break;
            }

            // Listeners are attached again on every bind so that they capture this row's alert.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A new action mode would end the running one and clear its selection.
                    if (!multiSelect) ((AppCompatActivity)v.getContext()).startSupportActionMode(actionModeCallbacks);
                    // The toggle only takes effect if multiSelect is already true by this point.
                    // The callback's onCreateActionMode() sets it.
                    toggleSelection(alert);
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        toggleSelection(alert);
                    } else {
                        CreateOrderFragment newFragment = CreateOrderFragment.newInstance(alert);
                        newFragment.show(fragmentManager, "cart");
                        if(newFragment.isDetached()){
                            System.out.println("DEATACHED");
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(PendingOrderViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return ordersItems.size();
    }
}
