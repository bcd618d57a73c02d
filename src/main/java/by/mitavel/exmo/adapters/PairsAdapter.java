/*
 * Feeds a RecyclerView with one card per TickerInfo, showing the pair name, buy price, change and
 * percent change coloured by direction, plus an optional minichart, or a progress bar while chart
 * data is absent. A long press starts a support action mode. While that mode runs, taps and long
 * presses add cards to or remove them from the shared selectedPairs list instead of opening
 * PairActivity. The action item deletes the selected pairs from both the shown list and the saved
 * favourites. Ending the mode clears the selection, tells the SelectionListener and redraws the
 * list.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.PairActivity;
import by.mitavel.exmo.R;
import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.data.TickerInfo;
import by.mitavel.exmo.storage.PreferencesStore;
import by.mitavel.exmo.storage.SelectionListener;

import com.github.mikephil.charting.charts.LineChart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PairsAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TickerInfo> pairs;
    private TransitionDrawable upDrawable;
    private TransitionDrawable downDrawable;
    private PreferencesStore preferences;
    private FragmentManager fragmentManager;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; the click handlers and
     * toggleSelection branch on it.
     */
    private boolean selectionMode=false;
    /**
     * Pairs picked in the current action mode, matched with contains and remove, so by TickerInfo
     * equality; bind reads it to repaint reused cards.
     */
    private ArrayList<TickerInfo> selectedPairs=new ArrayList<TickerInfo>();
    private SelectionListener selectionListener;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            selectionMode=true;
            selectionListener.onSelectionStarted();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.in_main_action_menu, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false reports that the menu was not changed, so the one inflated in
            // onCreateActionMode stays as is.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Favourites are reloaded here rather than cached, so the edit starts from what is
            // currently saved.
            ArrayList<SelectableItem> favorites=preferences.loadFavoritePairs();
            System.out.println("pref list size = "+favorites.size());
            // For each selected pair, favourites with the same name are dropped, then the pair is
            // removed from pairs, which is the very list object handed to the constructor.
            for(TickerInfo erasedPair: selectedPairs){
                for (int i =0;i <favorites.size();i++){
                    // saved favorites are matched by pair name
                    if (favorites.get(i).getName().equals(erasedPair.getName())){


                        favorites.remove(i);
                    }

                }
                    pairs.remove(erasedPair);



            }

            // All removals are written in one save after the loop.
            preferences.saveFavoritePairs(favorites);
            // Finishing the mode runs onDestroyActionMode, whose notifyDataSetChanged makes the
            // removed cards disappear.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including by the back button, so the selection is reset
            // here and the cards are rebound with their default background.
            selectionMode=false;
            selectedPairs.clear();
            selectionListener.onSelectionEnded();
            notifyDataSetChanged();
        }
    };

    public PairsAdapter(Context context, List<TickerInfo> pairs, SelectionListener selectionListener, FragmentManager fragmentManager) {
        this.preferences=PreferencesStore.getInstance(context);
        this.context = context;
        this.pairs = pairs;
        this.selectionListener=selectionListener;
        this.fragmentManager=fragmentManager;
    }

    /**
     * Holds one card's views; the selection state it reads and writes lives in the outer adapter
     * and is shared by all holders.
     */
    class PairViewHolder extends RecyclerView.ViewHolder {
        TextView coinName;
        TextView priceText;
        TextView diffText;
        TextView percentText;
        View cardLayout;
        ProgressBar progressBar;
        LineChart chart;

        /**
         * The chart is set up once per holder as a bare line: no description, grid, borders, axes
         * or legend, zero offsets so the line fills the view, and touch disabled.
         */
        public PairViewHolder(View itemView) {
            super(itemView);
            coinName = itemView.findViewById(R.id.coin_name);
            priceText = itemView.findViewById(R.id.priceTextView);
            percentText=itemView.findViewById(R.id.percentTextView);
            diffText=itemView.findViewById(R.id.diffTextView);
            cardLayout=itemView.findViewById(R.id.allCardLO);


            chart=itemView.findViewById(R.id.lineChart);
            progressBar=itemView.findViewById(R.id.chartProgressBar);

            chart.setDescription(null);
            chart.setDrawGridBackground(false);
            chart.setDrawBorders(false);
            chart.setViewPortOffsets(0f,0f,0f,0f);
            chart.setTouchEnabled(false);
            chart.getXAxis().setEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(false);
            chart.getLegend().setEnabled(false);

        }
        /**
         * Does nothing outside selection mode; otherwise flips the pair's membership and paints
         * the card at once, so no rebind is needed.
         */
        void toggleSelection(TickerInfo currentPair){

            if (selectionMode){
                if (selectedPairs.contains(currentPair)) {
                    selectedPairs.remove(currentPair);
                    cardLayout.setBackgroundColor(context.getResources().getColor(R.color.defaultBackground));
                } else {
                    selectedPairs.add(currentPair);
                    cardLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAccentLight));
                }
            }

        }

        /**
         * Binding is driven entirely by the ticker at elementPosition; each varying visual
         * property is set in every branch because the holder may still show another pair.
         */
        public void bind(final int elementPosition) {
            final DecimalFormat decimalFormat = new DecimalFormat("#0.##");
            final TickerInfo ticker = pairs.get(elementPosition);

            // With minichart on, a ticker with no chart yet shows the progress bar in its place;
            // with it off, both are hidden.
            if (preferences.isShowMinichart()) {

            if (ticker.getChart()==null){
                chart.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

            }else {
                progressBar.setVisibility(View.GONE);
                chart.setVisibility(View.VISIBLE);
                chart.setData(ticker.getChart());
                chart.invalidate();
            }
            }else {
                chart.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                }

            double prevPrice = ticker.getPrevBuyPrice();
            double diff=ticker.getPriceDelta();
            // Percent change is the delta over the previous buy price, e.g. a delta of 5 on a
            // previous price of 200 gives 2.5, shown as 2.5% since the format keeps at most two
            // decimals (0.333 becomes 0.33).
            double percent=(diff/ticker.getPrevBuyPrice())*100;
            // Pair names use an underscore separator, shown as a slash, so BTC_USD reads BTC/USD.
            coinName.setText(ticker.getName().replace("_","/"));
            priceText.setText(ticker.getBuyPriceText());
            diffText.setText(ticker.formatPrice(diff));
            percentText.setText(decimalFormat.format(percent)+"%");

            // Rising prices colour the change and percent colorPrimary, falling ones colorAccent.
            if (prevPrice<ticker.getBuyPrice()){
                percentText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                diffText.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            }
            if (prevPrice>ticker.getBuyPrice()){
                percentText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                diffText.setTextColor(context.getResources().getColor(R.color.colorAccent));

            }
            // An unchanged price takes the card's own text colour, not one a recycled card kept.
            if (prevPrice==ticker.getBuyPrice()){
                percentText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
                diffText.setTextColor(context.getResources().getColor(R.color.textDarkPrimary));
            }
            // The background comes from selectedPairs on every bind, so a reused card does not
            // keep another pair's selection highlight.
            if (selectedPairs.contains(ticker)){
                cardLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAccentLight));
            } else cardLayout.setBackgroundColor(context.getResources().getColor(R.color.defaultBackground));

            // Listeners are set anew on each bind so they act on this bind's ticker; the cast
            // needs the view's context to be an AppCompatActivity.
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A new action mode would end the running one and clear its selection.
                    if (!selectionMode) ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallback);
                    toggleSelection(ticker);
                    return true;
                }
            });

                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionMode) {
                            toggleSelection(ticker);
                        } else{
                            // Outside selection mode a tap opens PairActivity, passing the raw
                            // underscore name under the pairName extra.
                            Intent intent = new Intent(context, PairActivity.class);
                            intent.putExtra("pairName", ticker.getName());
                            context.startActivity(intent);
                        }

                    }
                });
        }
    }

    /**
     * Builds a holder from the card layout and reloads both transition drawables into the adapter
     * fields.
     */
    public PairViewHolder createPairViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.alternativ_pair_card, null);
        upDrawable=(TransitionDrawable)context.getResources().getDrawable(R.drawable.up_transaction);
        downDrawable=(TransitionDrawable)context.getResources().getDrawable(R.drawable.down_transaction);
        return new PairViewHolder(v);
    }

    public void bindPairViewHolder(PairViewHolder holder, int i) {
        holder.bind(i);
    }

    @Override
    public int getItemCount() {
        return pairs.size();
    }




    /**
     * The cast holds because onCreateViewHolder only ever creates PairViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindPairViewHolder((PairViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPairViewHolder(viewGroup, i);
    }
}
