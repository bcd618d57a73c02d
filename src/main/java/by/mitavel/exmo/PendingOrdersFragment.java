/*
 * Shows the pending alerts held by its host, which must be AllOrdersActivity because every call to
 * the host casts to it. The alert list is read from the host once the view exists and wrapped in
 * one adapter that is refreshed on resume. Deletions made through the adapter go back to the host.
 */
package by.mitavel.exmo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.adapters.PendingOrdersRVAdapter;
import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.storage.PendingOrdersListener;

import java.util.ArrayList;

public class PendingOrdersFragment extends Fragment implements PendingOrdersListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ArrayList<Alert> orders = new ArrayList<>();
    private PendingOrdersRVAdapter adapter;

    public static PendingOrdersFragment newInstance() {
        return new PendingOrdersFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.exchange_trades, container, false);
    }

    @Override
    public void deletePendingOrders(ArrayList<Alert> list) {
        ((AllOrdersActivity)getActivity()).deletePendingOrders(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("PendingOrdersFragment onREsume");
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * If the host returns null, the current list (empty at first) is kept. The adapter is created
     * only on the first call; later calls just notify it.
     */
    public void getPendingOrders(){
        if(((AllOrdersActivity)getActivity()).getAlerts()!=null) {
                orders = ((AllOrdersActivity) getActivity()).getAlerts();
        }

        if(adapter!=null)
            adapter.notifyDataSetChanged();
        else {
            adapter = new PendingOrdersRVAdapter(getActivity(), orders, this, getFragmentManager());
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the RecyclerView setup so the adapter exists when it is attached below.
        getPendingOrders();

        // The layout's progress bar is hidden because the data is already in memory.
        progressBar = view.findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.exchangeTradesRV);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
   }
}
