/*
 * Shows one row per currency balance with its code, the available amount and the amount held in
 * orders. The list is kept by reference, so the caller must notify the adapter after changing it.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.R;
import by.mitavel.exmo.data.Balance;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletViewHolder> {

    /**
     * The empty list from the initializer is replaced by whatever the constructor receives.
     */
    private ArrayList<Balance> items = new ArrayList<>();
    private Context context;



    public WalletAdapter(ArrayList<Balance> items, Context context) {
        this.items = items;
        this.context = context;
    }


    class WalletViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView balanceText;
        TextView inOrderText;

        public WalletViewHolder(View itemView) {
            super(itemView);
            nameText     = itemView.findViewById(R.id.nameTextView);
            balanceText  = itemView.findViewById(R.id.balanceTextView);
            inOrderText  = itemView.findViewById(R.id.inOrderTextView);
        }
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater  = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.wallet_rv_item, parent, false);
        return new WalletViewHolder(view);
    }

    /**
     * Uses the same magnitude ranges as a price formatter but sets only a maximum of fraction
     * digits, so trailing zeros are dropped. The default pattern also groups thousands by locale:
     * 12345.6789 gives 12,345.679 and 0.5 gives 0.5 in an English locale. Exactly 1 and NaN fall
     * through to String.valueOf, giving "1.0" and "NaN".
     */
    public String formatAmount(double value){
        double val    = Math.abs(value);
        DecimalFormat format = new DecimalFormat();
        int digits;
        if (val >= 10000) digits=3;
        else if ((val >= 1000) && (val <= 10000)) digits=4;
        else if ((val >= 100) && (val <= 1000) ) digits=5;
        else if ((val >   1) && (val <= 100)   ) digits=6;
        else if (val < 1) digits=8;
        else return String.valueOf(value);

        format.setMaximumFractionDigits(digits);
        return  format.format(value);
    }

    @Override
    public void onBindViewHolder(WalletViewHolder holder, int position) {
        Balance balance = items.get(position);
        holder.nameText.setText(balance.getCode());

        holder.balanceText.setText(formatAmount(balance.getAvailable()));
        holder.inOrderText.setText(formatAmount(balance.getReserved()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
