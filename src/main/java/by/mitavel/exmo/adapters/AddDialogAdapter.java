/*
 * Shows a checkable, searchable list of currency pairs and pre-checks each pair whose name matches
 * a saved favorite. The constructor and the checkbox listener both change the selected flag on the
 * SelectableItem objects the caller passed in, so the caller reads the user's choices from its own
 * list. getFilter builds a narrowed list on a background thread, and publishResults swaps it in as
 * the visible list. The full list is never shortened or reordered by filtering.
 */
package by.mitavel.exmo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.R;
import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.storage.PreferencesStore;

import java.util.ArrayList;

public class AddDialogAdapter extends RecyclerView.Adapter<AddDialogAdapter.AddDialogViewHolder> implements Filterable {

    private ArrayList<SelectableItem> pairs;
    /**
     * Starts as the same list object as pairs. Binding and the item count read only this field, so
     * every adapter position is a position in the current filtered view.
     */
    private ArrayList<SelectableItem> filteredPairs;
    private PreferencesStore favoritesStore;
    private Context context;

    public AddDialogAdapter(Context context, ArrayList<SelectableItem> pairs) {
        favoritesStore = PreferencesStore.getInstance(context);
        this.context = context;
        this.pairs = pairs;
        this.filteredPairs = pairs;
        // Favorites are matched to pairs by name, not by equals, and a null result from the store
        // skips the marking.
        ArrayList<SelectableItem> allFavorite = favoritesStore.loadFavoritePairs();

        // mark the pairs that are already among the favorites
        if (allFavorite != null) {
            // Compares every pair with every favorite, so the cost is pairs × favorites. This loop
            // only sets flags and never clears them, so a pair that was already selected stays
            // selected, and a duplicate favorite only sets the same flag again.
            for (SelectableItem item : pairs) {
                for (SelectableItem favoriteItem : allFavorite) {
                    if (item.getName().equals(favoriteItem.getName())) {
                        item.setSelected(true);
                    }
                }
            }
        }
    }

    @Override
    public AddDialogAdapter.AddDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_of_add_dialog, parent, false);
        return new AddDialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddDialogViewHolder holder, int position) {
        final SelectableItem item = filteredPairs.get(position);
        // Pair names join the two currencies with "_", so "BTC_USD" is shown as "BTC/USD".
        holder.nameView.setText(item.getName().replace("_", "/"));
        // Both branches are needed because a recycled holder keeps the check state of the row it
        // showed before.
        if (item.isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // A new listener is attached on every bind so that it captures this row's item. It flips
        // only the model flag, and the CheckBox changes its own checked look when clicked.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isSelected()) {
                    item.setSelected(false);
                } else {
                    item.setSelected(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredPairs.size();
    }

    public class AddDialogViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        CheckBox checkBox;

        public AddDialogViewHolder(View view){
            super(view);
            nameView = view.findViewById(R.id.itemNameInAddDialog);
            checkBox = view.findViewById(R.id.checkBoxInAddDialog);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String charString = constraint.toString();

                // An empty query restores the full list. This runs on a background thread, so only
                // publishResults, on the main thread, sets the list shown.
                ArrayList<SelectableItem> result;
                if (charString.isEmpty()) {
                    result = pairs;
                } else {
                    ArrayList<SelectableItem> filteredList = new ArrayList<>();
                    for (SelectableItem row : pairs) {

                        // The exact query "USD" matches only on whole tokens: "BTC_USD" and
                        // "USD_RUB" match, but "USDT_BTC" does not. Any other query is a
                        // case-insensitive substring test, so "btc" matches "BTC_USD".
                        if (charString.equals("USD")) {
                            String[] pairTokens = row.getName().split("_");
                            if (pairTokens[0].equals("USD") || pairTokens[1].equals("USD")) {
                                filteredList.add(row);
                            }
                        } else if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList in values.
                // The whole data set is redrawn because the new list may differ at any position.
                filteredPairs = (ArrayList<SelectableItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
