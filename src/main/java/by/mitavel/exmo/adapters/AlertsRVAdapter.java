/*
 * Binds Alert objects to rows that show the pair name, the price and the trend, plus an order line
 * for alerts that carry params. Each row has a background layout and a foreground layout, and both
 * are public so that SwipeCallback can slide the foreground alone while the background stays in
 * place. The adapter keeps a reference to the list it is given and shows that list as it stands.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.R;
import by.mitavel.exmo.data.Alert;

import java.util.ArrayList;

public class AlertsRVAdapter extends RecyclerView.Adapter<AlertsRVAdapter.AlertViewHolder> {

    ArrayList<Alert> alerts;
    Context context;

    public AlertsRVAdapter(Context context, ArrayList<Alert> items) {
        this.context = context;
        this.alerts = items;
    }

    public void removeItem(int position) {
        notifyDataSetChanged();
    }

    public void restoreItem(Alert item, int position) {
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return alerts.size();
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView priceView;
        TextView trendView;
        TextView orderView;
        /**
         * Read by SwipeCallback, which moves only foregroundLayout during a swipe and leaves
         * backgroundLayout uncovered behind it.
         */
        public RelativeLayout backgroundLayout;
        public RelativeLayout foregroundLayout;

        public AlertViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.nameTextView);
            priceView = view.findViewById(R.id.priceTextView);
            trendView = view.findViewById(R.id.trendTextView);
            backgroundLayout = view.findViewById(R.id.view_background);
            foregroundLayout = view.findViewById(R.id.view_foreground);
            orderView = view.findViewById(R.id.orderTV);
        }
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        final Alert alert = alerts.get(position);
        holder.nameView.setText(alert.getPairName());
        // The price is shown through String.valueOf, with no rounding or locale formatting.
        holder.priceView.setText(String.valueOf(alert.getPrice()));
        holder.trendView.setText(alert.getTrend());

        // The order line is made visible only for alerts that carry params, and hidden again on
        // a recycled row for one without.
        if(alert.getParams()!=null) {
            holder.orderView.setVisibility(View.VISIBLE);
            holder.orderView.setText(alert.getOrderString());
        } else holder.orderView.setVisibility(View.GONE);
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, and attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alert_rv_item, parent, false);
        return new AlertViewHolder(view);
    }
}
