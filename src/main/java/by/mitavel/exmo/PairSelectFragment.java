/*
 * Lets the user tick trading pairs as favourites from a filterable list. onViewCreated creates an
 * empty pairs list, and initPairList fills it from the stored pair names, or starts
 * PairSettingsTask to download them when none are stored. The adapter holds that same list, so
 * items the task adds later appear after notifyDataSetChanged. A search box and a radio group both
 * filter through the adapter's filter. onPause merges the ticked state of the listed pairs into
 * the stored favourites, and the action bar stays hidden from onCreateView until onDestroy.
 */
package by.mitavel.exmo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import by.mitavel.exmo.adapters.AddDialogAdapter;
import by.mitavel.exmo.data.SelectableItem;
import by.mitavel.exmo.storage.PreferencesStore;

public class PairSelectFragment extends Fragment {

    private RecyclerView recyclerView;
    SearchView searchView;
    private AddDialogAdapter adapter;
    private ArrayList<SelectableItem> pairs;
    private ArrayList<String> savedPairs;
    private RadioGroup filterGroup;
    private RadioButton allRadio, btcRadio, ethRadio, usdRadio, eurRadio, rubRadio;

    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Filled by PairSettingsTask. Being a set, it keeps a name seen twice only once. As a field,
     * it also keeps the names from earlier downloads on each refresh.
     */
    HashSet<String> pairNames = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_pair_dialog,container,false);

        return dialogView;
    }

    /**
     * Undoes the hide in onCreateView. getActivity() is still set here, since onDestroy runs
     * before onDetach.
     */
    @Override
    public void onDestroy() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // pairs is null only before onViewCreated has run, so nothing is saved then.
        if (pairs != null){
            // save current state of selected custom pairs
            ArrayList<SelectableItem> favPairs;
            // The stored favourites are the starting point, so favourites for pairs not in the
            // current list stay unchanged.
            if (PreferencesStore.getInstance(getActivity()).loadFavoritePairs() != null){
                favPairs = new ArrayList<>(PreferencesStore.getInstance(getActivity()).loadFavoritePairs());
            }
            else {
                favPairs = new ArrayList<>();
            }
            // A listed pair is added when it is ticked and absent, and removed when it is unticked
            // and present; contains and remove rely on SelectableItem's equals. For example,
            // stored {A} with A unticked and B ticked in the list gives {B}.
            for (int index = 0; index < pairs.size(); index++){
                if (pairs.get(index).isSelected() && !favPairs.contains(pairs.get(index))){
                    favPairs.add(pairs.get(index));
                }
                if (!pairs.get(index).isSelected() && favPairs.contains(pairs.get(index))){
                    favPairs.remove(pairs.get(index));
                }
            }
            PreferencesStore.getInstance(getActivity()).saveFavoritePairs(favPairs);

        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get the views and attach the listener
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerViewAddDialog);
        searchView = view.findViewById(R.id.searchView);
        filterGroup = view.findViewById(R.id.filterRadioGroup);

        refreshLayout =  view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh downloads the names again. onPostExecute adds only pairs not yet listed,
        // so existing items keep their ticks.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This method performs the actual data-refresh operation. The task's
                // onPostExecute shows the new pairs and calls setRefreshing(false).
                new PairSettingsTask().execute();
            }
        });

        allRadio = view.findViewById(R.id.allRB);
        btcRadio = view.findViewById(R.id.btcRB);
        ethRadio = view.findViewById(R.id.ethRB);
        usdRadio = view.findViewById(R.id.usdRB);
        eurRadio = view.findViewById(R.id.eurRB);
        rubRadio = view.findViewById(R.id.rubRB);

        progressBar = view.findViewById(R.id.addCoinsProgressBar);

        // Must exist before initPairList, which fills it and hands it to the adapter.
        pairs = new ArrayList<SelectableItem>();

        // dialog init
        initPairList();
        // end of dialog init

    }

    private void initPairList(){

        //init pairs list
        savedPairs = new ArrayList<>(PreferencesStore.getInstance(getActivity()).getAllPairs());

        // With no stored list, pairs are downloaded first, and PairSettingsTask's onPostExecute
        // adds them.
        if (savedPairs != null && !savedPairs.isEmpty()) {
            // Pairs built here are not checked against the stored favourites, unlike those added
            // in onPostExecute.
            for (String pairName : savedPairs) {
                SelectableItem pair = new SelectableItem(pairName);
                pairs.add(pair);
            }
        }else {
            // Runs asynchronously, so the adapter below is first given the still-empty list.
            new PairSettingsTask().execute();
        }

        if (adapter == null) {
            System.out.println("INIT ADAPTER");
            // The adapter keeps this pairs list, so later additions to it need only
            // notifyDataSetChanged.
            adapter = new AddDialogAdapter(getActivity(), pairs);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }

        // set layoutManger
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // id of first radio checked
        allRadio.setChecked(true);
        // allRadio is checked before this listener and the group listener are set, so that first
        // check triggers no filtering.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                //apply filter
                allRadio.setChecked(true); // to reset to "all" if coin not exist in selected config
                // Runs after setChecked, whose group listener may have requested filter(""). The
                // typed text is requested last, so it decides the shown list.
                adapter.getFilter().filter(s);
                return false;
            }
        });

        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int btnId) {
                // Each button filters by a fixed text, with an empty text for all; the adapter's
                // filter decides how that text is matched. Unlisted ids do nothing.
                switch (btnId){
                    case R.id.allRB:
                        adapter.getFilter().filter("");
                        break;
                    case R.id.btcRB:
                        adapter.getFilter().filter("btc");
                        break;
                    case R.id.ethRB:
                        adapter.getFilter().filter("eth");
                        break;
                    case R.id.usdRB:
                        adapter.getFilter().filter("USD");
                        break;
                    case R.id.eurRB:
                        adapter.getFilter().filter("eur");
                        break;
                    case R.id.rubRB:
                        adapter.getFilter().filter("rub");
                        break;
                }
            }
        });
    }

    /**
     * Downloads every pair name from the public pair_settings endpoint, stores the names, then
     * adds any new ones to the list. It is started from initPairList when no names are stored, and
     * from pull-to-refresh.
     */
    private class PairSettingsTask extends AsyncTask<Void,Void, Void> {

        private Request request;
        private OkHttpClient client = new OkHttpClient();
        JSONObject response;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("GET ALL PAIR");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new Request.Builder()
                    .url("https://api.exmo.me/v1/pair_settings/")
                    .build();
            try {
                // execute blocks, which is allowed because doInBackground runs off the UI thread.
                Response response = client.newCall(request).execute();
                try {
                    this.response = new JSONObject(response.body().string());

                    // Only the top-level keys are used, as pair names; the settings under each key
                    // are ignored.
                    Iterator<String> keys = this.response.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        pairNames.add(key);
                    }
                    // An empty set, for example after a failed or empty download, leaves the
                    // stored list as it was.
                    if (!pairNames.isEmpty()){
                        PreferencesStore.getInstance(getActivity()).saveAllPairs(pairNames);
                    }

                } catch (JSONException e) {
                    // Failures are only printed. The task still finishes, onPostExecute still
                    // hides the bar and stops refreshing, and the list gains only names that were
                    // already stored.
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen may have been left while the download ran.
            if (getActivity() == null) return;
            // Hides the bar shown in onPreExecute.
            progressBar.setVisibility(View.GONE);
            // Stored pairs not shown yet are added, ticked when they are favourites, as the
            // adapter ticks the pairs it is given.
            ArrayList<SelectableItem> favorites = PreferencesStore.getInstance(getActivity()).loadFavoritePairs();
            // Reads the stored list rather than pairNames, so it behaves the same whether or not
            // this download succeeded.
            for (String pairName : PreferencesStore.getInstance(getActivity()).getAllPairs()) {
                SelectableItem pair = new SelectableItem(pairName);
                // A pair is ticked when the stored favourites contain an equal item; none are
                // ticked when there are no favourites.
                pair.setSelected(favorites != null && favorites.contains(pair));
                // Pairs already listed are skipped, so they keep their current ticks.
                if (!pairs.contains(pair)) pairs.add(pair);
            }
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }
}
