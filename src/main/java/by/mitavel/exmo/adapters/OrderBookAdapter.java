/*
 * Shows an order book as rows that pair the sell entry and the buy entry at the same index. The
 * adapter keeps the two Candle lists it was given, not copies, and reads them on each bind. A
 * caller that changes the lists must therefore notify the adapter itself. Each Candle is reused as
 * an order record: open is shown as price, high as amount, low as total, and count sets the row
 * background level.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.R;
import by.mitavel.exmo.data.Candle;

import java.util.List;

public class OrderBookAdapter extends RecyclerView.Adapter<OrderBookAdapter.OrderBookViewHolder> {

    /**
     * The row count follows sellOrders, so buyOrders must hold at least as many entries or
     * onBindViewHolder throws IndexOutOfBoundsException.
     */
    List<Candle> sellOrders;
    List<Candle> buyOrders;

    Context context;

    public OrderBookAdapter(Context context, List<Candle> sellOrders, List<Candle> buyOrders) {
        this.context     = context;
        this.sellOrders  = sellOrders;
        this.buyOrders   = buyOrders;
    }

    class OrderBookViewHolder extends RecyclerView.ViewHolder {

        TextView sellPriceText;
        TextView sellAmountText;
        TextView sellTotalText;
        TextView buyPriceText;
        TextView buyAmountText;
        TextView buyTotalText;
        LinearLayout buyLayout;
        LinearLayout sellLayout;


        public OrderBookViewHolder(View itemView) {
            super(itemView);

            sellPriceText  =  itemView.findViewById(R.id.sellPriceTxt);
            sellAmountText =  itemView.findViewById(R.id.sellAmountTxt);
            sellTotalText  =  itemView.findViewById(R.id.sellTotalTxt);
            buyPriceText   =  itemView.findViewById(R.id.byuPriceTxt);
            buyAmountText  =  itemView.findViewById(R.id.buyAmountTxt);
            buyTotalText   =  itemView.findViewById(R.id.buyTotalTxt);
            buyLayout      =  itemView.findViewById(R.id.buyLA);
            sellLayout     =  itemView.findViewById(R.id.sellLA);

        }
    }


    @Override
    public OrderBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater  = LayoutInflater.from(context);
        View view                = inflater.inflate(R.layout.order_book_list_item, parent, false);
        return new OrderBookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderBookViewHolder holder, int position) {

        Candle sellOrder    = sellOrders.get(position);
        Candle buyOrder     = buyOrders.get(position);

        holder.sellPriceText.setText(sellOrder.getOpenText());
        holder.sellAmountText.setText(sellOrder.getHighText());
        holder.sellTotalText.setText(sellOrder.getLowText());


        holder.buyPriceText.setText(buyOrder.getOpenText());
        holder.buyAmountText.setText(buyOrder.getHighText());
        holder.buyTotalText.setText(buyOrder.getLowText());

        // The count goes into Drawable.setLevel on each side's background. What that shows depends
        // on the drawable used in order_book_list_item; level-aware drawables such as ClipDrawable
        // read levels from 0 to 10000.
        holder.buyLayout.getBackground().setLevel(buyOrder.getCount());
        holder.sellLayout.getBackground().setLevel(sellOrder.getCount());

    }



    @Override
    public int getItemCount() {
        return sellOrders.size();
    }
}
