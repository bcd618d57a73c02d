/*
 * Lists the pending orders kept by AlertService and lets the user delete one with a left swipe,
 * with an undo action on a snackbar. The list view is built in onCreate, but its adapter is set
 * only once the service connection completes, using the service's own order list. The activity
 * binds on every resume and unbinds in onStop, and each new connection builds a fresh adapter.
 */
package by.mitavel.exmo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.adapters.AlertsRVAdapter;
import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.service.AlertService;
import by.mitavel.exmo.swipe.SwipeCallback;

import com.google.android.material.snackbar.Snackbar;

public class PendingOrdersActivity extends NavigationDrawerBaseActivity implements SwipeCallback.OnSwipeListener {

    private RecyclerView recyclerView;
    private AlertsRVAdapter adapter;
    CoordinatorLayout coordinatorLayout;
    private boolean isBound = false;
    /**
     * Null until onServiceConnected; the swipe handler and the undo action use it.
     */
    private AlertService alertService;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlertService.LocalBinder localBinder = (AlertService.LocalBinder) binder;
            alertService = localBinder.getService();
            isBound = true;
            setupAdapter();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService, so isBound does too.
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void setupAdapter(){
        // The adapter is built from the service's list, so a swipe must remove the entry from both
        // the service and the adapter to keep positions aligned.
        adapter = new AlertsRVAdapter(this, alertService.getOrders());
        recyclerView.setAdapter(adapter);
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_alert, contentFrame);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setTitle("Отложенные ордера");
        coordinatorLayout = findViewById(R.id.coord_layout);
        recyclerView = findViewById(R.id.alertsRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // No drag directions and only left swipes; this activity receives the callback.
        SwipeCallback swipeCallback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if(viewHolder instanceof AlertsRVAdapter.AlertViewHolder) {
            // Remove the swiped order and offer to restore it
            final Alert orderToDelete = alertService.getOrders().get(viewHolder.getAdapterPosition());
            final int deletedIndex = viewHolder.getAdapterPosition();
            // Removes one entry from the service starting at that position, then the same row from
            // the adapter.
            alertService.removeItem(viewHolder.getAdapterPosition(), 1);
            adapter.removeItem(viewHolder.getAdapterPosition());
            Snackbar snackbar = Snackbar.make(coordinatorLayout, "Отложенный ордер удален", Snackbar.LENGTH_LONG);
            snackbar.setAction("UNDO", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo re-adds the alert through the service and reinserts it in the adapter
                    // at its old position.
                    alertService.addAlert(orderToDelete);
                    adapter.restoreItem(orderToDelete, deletedIndex);
                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        navigationView.getMenu().findItem(R.id.nav_alert).setChecked(true);
        Intent intent = new Intent(PendingOrdersActivity.this, AlertService.class);
        // Each resume makes a new binding, which triggers onServiceConnected and rebuilds the
        // adapter with the current orders.
        isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {

    // unbind from the service
    if (isBound) {
        unbindService(connection);
        isBound = false;
    }
       super.onStop();
    }

}
