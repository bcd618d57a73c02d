/*
 * Lists finished orders as expandable groups, each a TradeGroup whose children are the single
 * trades, shown as Candle records. Before anything is bound, the constructor replays the groups
 * from the end of the list to the start. It tracks the cost and quantity held from buys, and
 * stores on each sell group the percent gain of its average price over the average entry price.
 * Group rows show that figure; their holder colors itself on expand and resets on collapse and on
 * each bind. formatPrice picks the decimal places for every amount on both row kinds.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.mitavel.exmo.R;
import by.mitavel.exmo.data.Candle;
import by.mitavel.exmo.data.TradeGroup;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class OrderHistoryAdapter extends ExpandableRecyclerViewAdapter {


    private Context context;

    /**
     * Every group must be a TradeGroup with a non-null title, since each is cast and its title
     * compared with equals. The scale values are written into the groups themselves, so they are
     * set before the first bind and stay with the groups.
     */
    public OrderHistoryAdapter(List<? extends ExpandableGroup> groups, Context context) {
        super(groups);
        this.context = context;

        // Running state of the replay: the cost and fee-reduced quantity of what is held, the
        // entry price fixed at the last sell, and the quantity left over after a partial sell.
        double heldCost = 0;
        double heldQuantity = 0;
        double entryPrice = 0;
        double restQuantity = 0;
        double scale =0;


        boolean startSellOrders = false;
        // Walks from the last group to the first; the percent figures depend on that order,
        // because each sell is measured against the buys met earlier in the walk.
        for (int i=groups.size()-1 ; i>=0; i-- ) {

            System.out.println("Order №"+i + " price= "+((TradeGroup) groups.get(i)).getAveragePrice()+
                    " quantity= "+((TradeGroup) groups.get(i)).getTotalVolume()+
                    " total = "+((TradeGroup) groups.get(i)).getTotalValue()
            );

            if (((TradeGroup) groups.get(i)).getTitle().equals("buy")) {
                heldCost += ((TradeGroup) groups.get(i)).getTotalValue();
                // The held quantity is cut by 0.2 percent of the bought volume, so a buy of 1.0
                // adds 0.998 while its full total value is added to the cost.
                heldQuantity += (((TradeGroup) groups.get(i)).getTotalVolume() - ((TradeGroup) groups.get(i)).getTotalVolume()*0.2/100);
                // Sells are scored only after at least one buy has been met since the last full
                // exit.
                startSellOrders = true;
            }

            // Example with one buy of volume 1.0 for a total of 100 and a sell at average 110:
            // heldQuantity is 0.998, entryPrice is 100 / 0.998 ≈ 100.20, and scale is (110 −
            // 100.20) / 100.20 × 100 ≈ 9.78 percent.
            if (startSellOrders && ((TradeGroup) groups.get(i)).getTitle().equals("sell") ){
                // добавляем стоимость остатка после частичной продажи
                if (entryPrice != 0)
                    heldCost += entryPrice * restQuantity;

                // After a partial sell, entryPrice becomes the weighted average of any buys since
                // then plus the carried remainder at the old entry price. restQuantity is not
                // cleared on a full exit, but entryPrice is, so the carry above is skipped after
                // one.
                entryPrice = heldCost/heldQuantity; // средняя цена входа

                scale = (((TradeGroup) groups.get(i)).getAveragePrice() - entryPrice) / entryPrice * 100;
                ((TradeGroup) groups.get(i)).setScale(scale);

                // Continuing the example, a sell of 0.5 leaves 0.498 held. The else branch then
                // keeps 0.498 as restQuantity, and entryPrice stays 100.20 for the next sell.
                heldQuantity -= ((TradeGroup) groups.get(i)).getTotalVolume();
                // A held quantity below 1e-8, or below zero, counts as fully sold; the state is
                // cleared so the next buy starts fresh, and sells before it get no scale, as
                // before the first buy.
                if (heldQuantity < 0.00000001) {
                    heldCost = 0;
                    heldQuantity = 0;
                    entryPrice = 0;
                    startSellOrders = false;
                } else {
                    restQuantity = heldQuantity;
                    // heldQuantity already holds the remainder. Its value comes back through
                    // entryPrice * restQuantity at the next sell, so the total is cleared here.
                    heldCost = 0;
                }


            }

            // Prints each group's figures and the running state after it to standard output.
            System.out.println("heldCost="+heldCost+" heldQuantity="+heldQuantity+" entryPrice="+entryPrice);

        }

    }

    /**
     * Chooses a fixed number of decimals from the magnitude, ignoring the sign of value but
     * printing it: 10000 and above get one, 1000 up to 10000 two, 100 up to 1000 three, above 1 up
     * to 100 four, below 1 eight. Exactly 1 and NaN match none of the ranges and come back from
     * String.valueOf as "1.0" and "NaN". For example, 12345.678 gives "12345.7" and -0.5 gives
     * "-0.50000000", with the separator taken from the default locale.
     */
    public String formatPrice(double value){
        double val    = Math.abs(value);
        DecimalFormat format;
        if (val >= 10000) format = new DecimalFormat("#0.0");
        else if ((val >= 1000) && (val <= 10000)) format = new DecimalFormat("#0.00");
        else if ((val >= 100) && (val <= 1000) ) format = new DecimalFormat("#0.000");
        else if ((val >   1) && (val <= 100)   ) format = new DecimalFormat("#0.0000");
        else if (val < 1) format = new DecimalFormat("#0.00000000");
        else return String.valueOf(value);

        return format.format(value);
    }


    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup viewGroup, int i) {
        return createOrderHolder(viewGroup, i);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup, int i) {
        return createTradeHolder(viewGroup, i);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        bindOrder((OrderViewHolder) holder, flatPosition, group);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, ExpandableGroup group, int childPosition) {
        bindTrade((TradeViewHolder) holder, flatPosition, group, childPosition);

    }


    public class OrderViewHolder  extends GroupViewHolder{

        /**
         * Keeps the bound order type so expand() can color the row without the group.
         */
        String note = "";

        public OrderViewHolder(View itemView) {
            super(itemView);
            priceText  = itemView.findViewById(R.id.priceTxt);
            amountText = itemView.findViewById(R.id.amountTxt);
            totalText  = itemView.findViewById(R.id.totalTxt);
            dateText   = itemView.findViewById(R.id.dateTxt);
            typeText   = itemView.findViewById(R.id.tupeTxt);
            arrowImage = itemView.findViewById(R.id.arrow);
            profitText = itemView.findViewById(R.id.tmpTextView);

        }

        private TextView     priceText, amountText, totalText, dateText, typeText, profitText;
        private ImageView   arrowImage;



        /**
         * Colors the four value texts by the type kept in note at the last bind; a title other
         * than buy or sell leaves them as they were.
         */
        @Override
        public void expand() {
            super.expand();
            arrowImage.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_up));
            itemView.setBackgroundColor(context.getResources().getColor(R.color.lightGray));

            if(note.equals("buy")){
                priceText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                amountText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                totalText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                dateText.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            } else if(note.equals("sell")) {
                priceText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                amountText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                totalText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                dateText.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }
        }

        @Override
        public void collapse() {
            super.collapse();
            arrowImage.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_down));
            itemView.setBackgroundColor(context.getResources().getColor(R.color.defaultBackground));
            priceText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            amountText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            totalText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            dateText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
        }



        /**
         * Fills the row from the group's averages and totals, records the title in note for
         * expand, and shows the scale set by the constructor only on sell rows.
         */
        public void bind(final TradeGroup group){

            DecimalFormat percentFormat = new DecimalFormat("#0.00");

            priceText.setText(formatPrice(group.getAveragePrice()));
            amountText.setText(formatPrice(group.getTotalVolume()));
            totalText.setText(formatPrice(group.getTotalValue()));

            DateFormat df = new SimpleDateFormat("MM.dd HH:mm");

            Calendar cal = Calendar.getInstance();
            // startTime is in seconds, so it is scaled to milliseconds; the date is printed in the
            // device's default time zone.
            cal.setTimeInMillis(group.getStartTime()*1000L);
            dateText.setText(df.format(cal.getTime()));

            note = group.getTitle();

            // Same reset as collapse(), so a holder bound again does not keep colors from its earlier
            // state.
            arrowImage.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_down));
            itemView.setBackgroundColor(context.getResources().getColor(R.color.defaultBackground));
            priceText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            amountText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            totalText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            dateText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));

            if(note.equals("buy")){
                typeText.setText(note);
                typeText.setBackground(context.getResources().getDrawable(R.drawable.buy_backgroud));
                // Buy rows never carry a scale, so the profit text is hidden.
                profitText.setVisibility(View.GONE);
            } else if(note.equals("sell")) {
                typeText.setText(note);
                typeText.setBackground(context.getResources().getDrawable(R.drawable.sell_background));
                profitText.setVisibility(View.VISIBLE);
                profitText.setText(percentFormat.format(group.getScale())+"%");


               // Zero counts as a gain and gets a plus sign. A loss already prints its own minus
               // sign from the format, so -3.456 shows as -3.46%.
               if (group.getScale() >=0) {
                    profitText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    profitText.setText("+"+ percentFormat.format(group.getScale())+"%");
               } else {
                    profitText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    profitText.setText(percentFormat.format(group.getScale())+"%");
               }

            }

        }
    }

     public class TradeViewHolder  extends ChildViewHolder{

            public TradeViewHolder(View itemView) {
                super(itemView);
                priceText  = itemView.findViewById(R.id.priceTxt);
                amountText = itemView.findViewById(R.id.amountTxt);
                totalText  = itemView.findViewById(R.id.totalTxt);
                dateText   = itemView.findViewById(R.id.dateTxt);
                typeText   = itemView.findViewById(R.id.tupeTxt);
                colorLayout   = itemView.findViewById(R.id.colorLO);
            }

         private TextView priceText, amountText, totalText, dateText, typeText;
         private LinearLayout colorLayout;

            /**
             * Reads a Candle whose open, high and low hold the trade's price, amount and total,
             * whose time holds seconds and whose period holds the side.
             */
            public void bind (final Candle candle){
                priceText.setText(formatPrice((candle.getOpen())));
                amountText.setText(formatPrice(candle.getHigh()));
                totalText.setText(formatPrice(candle.getLow()));

                DateFormat df = new SimpleDateFormat("MM.dd HH:mm");

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(candle.getTime()*1000L);
                dateText.setText(df.format(cal.getTime()));

                // period must not be null, since switching on a null string throws
                // NullPointerException; other values leave the type text and color bar unchanged.
                String note = candle.getPeriod();
                switch (note){
                    case "buy":
                        typeText.setText(note);
                        typeText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        colorLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                        break;
                    case "sell":
                        typeText.setText(note);
                        typeText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                        colorLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                        break;
                    default: break;
                }

            }


        }

        /**
         * Both factories inflate with the parent for layout parameters but without attaching, so
         * RecyclerView can add the view itself.
         */
        public TradeViewHolder createTradeHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater  = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.my_complite_traids, viewGroup, false);
            return new TradeViewHolder(view);
        }

        public OrderViewHolder createOrderHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater  = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.my_complite_order, viewGroup, false);
            return new OrderViewHolder(view);
        }


        public void bindOrder(OrderViewHolder holder, int flatPosition, ExpandableGroup group) {
            holder.bind((TradeGroup) group);
        }

        /**
         * childPosition indexes the group's own item list, so it counts from 0 within that group,
         * not across the flat list.
         */
        public void bindTrade(TradeViewHolder holder, int flatPosition, ExpandableGroup group, int childPosition){
            holder.bind(((TradeGroup) group).getItems().get(childPosition));
        }



}
