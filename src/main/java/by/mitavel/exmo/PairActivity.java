/*
 * Shows one currency pair as five swipeable tabs (chart, order book, exchange trades, own open
 * orders, own trades) under a bottom navigation bar. The two are kept in step both ways: a bar tap
 * moves the pager, and a swipe checks the matching bar item. The pair name comes from the
 * launching intent and is passed to the pager adapter and to the order and alert dialogs opened
 * from the toolbar menu. While started, the activity is bound to AlertService, and the alert
 * dialog callbacks hand alerts to that service. Closing any dialog reloads the own-orders tab if
 * it is showing.
 */
package by.mitavel.exmo;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import by.mitavel.exmo.adapters.TabsPagerAdapter;
import by.mitavel.exmo.data.Alert;
import by.mitavel.exmo.service.AlertService;
import by.mitavel.exmo.storage.AddAlertDialogFragment;
import by.mitavel.exmo.storage.PreferencesStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class PairActivity extends NavigationDrawerBaseActivity implements DialogInterface.OnDismissListener, AddAlertDialogFragment.AlertListener {
    private ViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    /**
     * Bar item checked last; null until the first page change.
     */
    private MenuItem selectedMenuItem;
    private TabsPagerAdapter pagerAdapter;
    /**
     * Set only in onServiceConnected, so it stays null until the binding made in onStart
     * completes.
     */
    private AlertService alertService;
    private boolean isBound = false;
    private String pairName;


    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AlertService.LocalBinder binder = (AlertService.LocalBinder) service;
            alertService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays until unbindService, so isBound does too.
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Refresh the open orders tab after a dialog is closed
        if(viewPager.getCurrentItem()==3) {
            OpenOrdersFragment openOrdersFragment = (OpenOrdersFragment) pagerAdapter.getCachedFragment(3);
            openOrdersFragment.loadOrders();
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
        System.out.println("ADD ALERT");
        alertService.addAlert(alert);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // contentFrame was found by the base onCreate, so this has to follow super.onCreate.
        getLayoutInflater().inflate(R.layout.pair_tab, contentFrame);
        // The launching intent must carry a "pairName" extra; a name such as "btc_usd" is shown in
        // the title as "btc/usd".
        pairName = getIntent().getExtras().getString("pairName");
        getSupportActionBar().setTitle(pairName.replace("_", "/"));
        viewPager = findViewById(R.id.pair_inside_viewpager);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setSelectedItemId(R.id.action_chart);
        // Bar item ids map to pager positions 0 to 4. The menu order must match the adapter's page
        // order, because onPageSelected indexes the menu by position.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();

                if (itemId == R.id.action_chart) {
                    viewPager.setCurrentItem(0);
                } else if (itemId == R.id.action_order_book) {
                    viewPager.setCurrentItem(1);
                } else if (itemId == R.id.action_exchange_trades) {
                    viewPager.setCurrentItem(2);
                } else if (itemId == R.id.action_my_order_book) {
                    viewPager.setCurrentItem(3);
                } else if (itemId == R.id.action_my_exchange_trades) {
                    viewPager.setCurrentItem(4);
                }
                return true;
            }
        });
        pagerAdapter = new TabsPagerAdapter(this.getSupportFragmentManager(), pairName);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            public void onPageSelected(int position) {
                // Before the first page change no item is remembered, so item 0, checked by
                // setSelectedItemId above, is unchecked instead.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                } else {
                    bottomNavigation.getMenu().getItem(0).setChecked(false);
                }
                bottomNavigation.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNavigation.getMenu().getItem(position);
                pagerAdapter.getItem(position).isVisible();
            }

            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
                return;
            }

            public  void onPageScrollStateChanged(int state) {
                return;
            }
        });



    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both dialogs get the pair name: the cart opens the order form, and addAlert opens the
        // alert form with type "alert".
        if (item.getItemId() == R.id.cart){
        CreateOrderFragment cartFragment = CreateOrderFragment.newInstance(pairName);
        cartFragment.show(getSupportFragmentManager(), "cart");
        }
        if (item.getItemId() == R.id.addAlert){
            AddAlertDialogFragment addAlertFragment = AddAlertDialogFragment.newInstance(pairName, "alert");
            addAlertFragment.show(getSupportFragmentManager(), "dialog");
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.inside_pair_menu, menu);
        // Without stored credentials the menu item at index 1 is hidden.
        if(PreferencesStore.getInstance(this).loadCredentials()==null){
            menu.getItem(1).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }


    protected void onResume() {
        super.onResume();
        navigationView.getMenu().getItem(0).setChecked(true);
    }


    @Override
    protected void onStart() {
        // bind to the service
        Intent intent = new Intent(this, AlertService.class);
        // bindService returns whether binding started; onStop unbinds only in that case.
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
