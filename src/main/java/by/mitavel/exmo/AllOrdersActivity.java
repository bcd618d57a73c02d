package by.mitavel.exmo;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import by.mitavel.exmo.adapters.OrdersPagerAdapter;
import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.service.AlertService;
import by.mitavel.exmo.storage.AddAlertDialogFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * All orders screen. Page 0 lists the open orders of every pair, page 1 the pending orders kept
 * in the bound AlertService.
 */
public class AllOrdersActivity extends NavigationDrawerBaseActivity implements DialogInterface.OnDismissListener, AddAlertDialogFragment.AlertListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OrdersPagerAdapter pagerAdapter;
    private AlertService alertService;
    private boolean isBound = false;

    /**
     * PendingOrdersFragment builds its list from getAlerts() once, so the pages are created only
     * after the first connection, when alertService is set.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AlertService.LocalBinder binder = (AlertService.LocalBinder) service;
            alertService = binder.getService();
            isBound = true;
            if (pagerAdapter == null) {
                pagerAdapter = new OrdersPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                // Tab titles come from the adapter's getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays until unbindService, so isBound does too.
        }
    };

    /**
     * The service's own list of pending orders, or null before the service is bound.
     */
    public ArrayList<Alert> getAlerts() {
        if (alertService == null)
            return null;
        return alertService.getOrders();
    }

    public void deletePendingOrders(ArrayList<Alert> list) {
        alertService.deleteOrders(list);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reload the shown tab after an order was edited
        if (pagerAdapter == null)
            return;
        Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment instanceof OpenOrdersFragment) {
            ((OpenOrdersFragment) fragment).loadOrders();
        } else if (fragment instanceof PendingOrdersFragment) {
            ((PendingOrdersFragment) fragment).getPendingOrders();
        }
    }

    @Override
    public void onAlertCreated(Alert alert) {
        ArrayList<Alert> orderList = new ArrayList<Alert>();
        orderList.add(alert);
        alertService.deleteOrders(orderList);
    }

    @Override
    public void onAlertCreatedWithType(Alert alert, String type) {
        alertService.addAlert(alert);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_all_orders, contentFrame);
        getSupportActionBar().setTitle("Все ордера");
        tabLayout = findViewById(R.id.all_orders_tabs);
        viewPager = findViewById(R.id.all_orders_viewpager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationView.getMenu().findItem(R.id.nav_alert_orders).setChecked(true);
    }

    @Override
    protected void onStart() {
        // bind to the service
        Intent intent = new Intent(this, AlertService.class);
        isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        super.onStart();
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
