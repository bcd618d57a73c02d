/*
 * Base activity for every drawer screen. onCreate sets the shared layout, toolbar, drawer toggle
 * and navigation listener, and starts background services when stored settings call for them. It
 * also asks the billing library for subscription purchases to decide whether the banner ad loads
 * or is hidden. Subclasses call super.onCreate first and then inflate their own views into
 * contentFrame, so that field and navigationView must be set here before it returns. Drawer picks
 * start the matching screen, and most of them close the task's activities first so the new screen
 * stands alone.
 */
package by.mitavel.exmo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import by.mitavel.exmo.service.AlertService;
import by.mitavel.exmo.service.CheckOrderService;
import by.mitavel.exmo.storage.PreferencesStore;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

public class NavigationDrawerBaseActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

   /**
    * Set in onCreate; subclasses use it in onResume to check their own drawer entry.
    */
   NavigationView navigationView;
   DrawerLayout drawerLayout;
   FrameLayout contentFrame;
   PreferencesStore appSettings;

   AdView adView;

   FirebaseAnalytics analytics;


    /**
     * Product ids sent with the inventory request for the "subs" product type.
     */
    final List<String> subscriptionSkus = Arrays.asList("no_ad", "no_ad_year", "no_ad_six_month");

    org.solovyev.android.checkout.ActivityCheckout billingClient;
    /**
     * Set to true once any loaded purchase counts as purchased; nothing shown here sets it back to
     * false.
     */
    private boolean hasSubscription = false;

   @Override
   public boolean onNavigationItemSelected(MenuItem item) {
       int id = item.getItemId();
       // Tapping the entry for the current screen only closes the drawer and returns false, so the
       // selection does not change.
       if (item.isChecked()) {
           drawerLayout.closeDrawer(Gravity.START);
           return false;
       }
       Intent intent;
       if (id == R.id.nav_traids) {
           intent = new Intent(getApplicationContext(), MainActivity.class);
           // finishAffinity closes this task's activities before the new one starts, so Back from
           // the new screen leaves the app instead of coming back here.
           finishAffinity();
       } else if (id == R.id.nav_wallet) {
           intent = new Intent(getApplicationContext(), WalletActivity.class);
           finishAffinity();
       } else if (id == R.id.nav_alert) {
           intent = new Intent(getApplicationContext(), PendingOrdersActivity.class);
           finishAffinity();
       } else if (id == R.id.nav_alert_orders) {
           intent = new Intent(getApplicationContext(), AllOrdersActivity.class);
           finishAffinity();
       } else if (id == R.id.nav_login) {
           // Login and settings leave this screen in place, so Back returns to it.
           intent = new Intent(getApplicationContext(), LoginActivity.class);
       } else if (id == R.id.nav_donate) {
           intent = new Intent(getApplicationContext(), DonateActivity.class);
           finishAffinity();
       } else if (id == R.id.nav_settings) {
           intent = new Intent(getApplicationContext(), SettingsActivity.class);
       } else {
           // Items with no screen of their own land here and return early; only nav_send does
           // extra work.
           if (id == R.id.nav_send) {
               // Open the chat in the Telegram app, falling back to the web link
               try {
                   Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_chat"));
                   startActivity(telegramIntent);
               } catch (Exception e) {
                   Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                   telegramIntent.setData(Uri.parse("https://t.me/example_chat"));
                   startActivity(telegramIntent);
               }
           }
           ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
           return true;
       }
       startActivity(intent);
       ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
       return true;
   }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = PreferencesStore.getInstance(getApplicationContext());
        // The alert service is started only when the stored alert list is non-null and has at
        // least one entry.
        if (appSettings.loadAlerts() != null && !appSettings.loadAlerts().isEmpty()) {
            Intent serviceIntent = new Intent(this, AlertService.class);
            startService(serviceIntent);
        }


       // Has to run before every findViewById call below and before subclasses inflate into
       // content_frame.
       setContentView(R.layout.activity_main);


       RatePrompt.appLaunched(this);

       adView = findViewById(R.id.adView);
       MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

       // The checkout object is tied to this activity and is started before the inventory request
       // is made.
       billingClient = Checkout.forActivity(this, App.from(this).getHelper());
       billingClient.start();

       // Asks for all purchases plus the details of the three subscription ids under the "subs"
       // type.
       Inventory.Request subp = Inventory.Request.create();
       subp.loadAllPurchases();
       subp.loadPurchases("subs");
       subp.loadSkus("subs", subscriptionSkus);
       billingClient.loadInventory(subp, new Inventory.Callback() {
           @Override
           public void onLoaded(Inventory.Products products) {
               // Ads are hidden when any of the subscriptions is purchased
               Inventory.Product purchasesResult = products.get("subs");
               // One purchased subscription is enough to hide the ad. For example, no_ad not
               // purchased and no_ad_year purchased gives hasSubscription true.
               for (Purchase purch : purchasesResult.getPurchases()) {
                   System.out.println("BASE " + purch.sku + " " + purchasesResult.isPurchased(purch.sku));

                   if (purchasesResult.isPurchased(purch.sku))
                       hasSubscription = true;
               }
               if(!hasSubscription) {
                   System.out.println("AD_SHOW " + hasSubscription);
                   AdRequest adRequest = new AdRequest.Builder().build();
                   adView.loadAd(adRequest);
               }else{
                   adView.setVisibility(View.GONE);
               }

           }
       });


       AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
       Toolbar toolbar = findViewById(R.id.toolbar);
       setSupportActionBar(toolbar);
       analytics = FirebaseAnalytics.getInstance(this);

       // The order check service runs only while the order-complete setting is on;
       // SettingsActivity stops it when that switch is turned off.
       if(appSettings.isOrderComplete()){
           Intent serviceIntent = new Intent(this, CheckOrderService.class);
           startService(serviceIntent);
       }

       contentFrame = findViewById(R.id.content_frame);
       drawerLayout = findViewById(R.id.drawer_layout);
       ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
               this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

       drawerLayout.addDrawerListener(mDrawerToggle);
       // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
       mDrawerToggle.syncState();
       navigationView = findViewById(R.id.nav_view);
       navigationView.setNavigationItemSelectedListener(this);
       // When API credentials are stored, the login entry is retitled to offer changing the keys.
       if(appSettings.loadCredentials()!=null)
           navigationView.getMenu().findItem(R.id.nav_login).setTitle("Сменить API ключи");

   }

}
