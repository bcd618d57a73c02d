/*
 * Builds one button per SKU in subscriptionSkus, a list inherited from the base activity, and
 * starts that subscription's purchase through billingClient when the button is tapped. The result
 * comes back later to a listener that shows a toast. onActivityResult must hand every activity
 * result to billingClient so the purchase flow started from this screen can complete.
 */
package by.mitavel.exmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

/**
 * Donate screen. Each subscription of subscriptionSkus gets a button that starts its purchase
 * through the base activity's checkout.
 */
public class DonateActivity extends NavigationDrawerBaseActivity {

    private LinearLayout buttonsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_donate, contentFrame);
        getSupportActionBar().setTitle("Отключить рекламу");

        buttonsLayout = findViewById(R.id.donateButtons);
        // The loop variable is final so each click listener captures its own SKU; the button's tag
        // holds the same SKU.
        for (final String sku : subscriptionSkus) {
            Button button = new Button(this);
            button.setText("Подписка " + sku);
            button.setTag(sku);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchase(sku);
                }
            });
            // Buttons fill the layout's width and stack in the same order as subscriptionSkus.
            buttonsLayout.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The outcome arrives in the listener once billing answers. Without the Play billing service
     * it is an error and nothing is bought.
     */
    private void purchase(final String sku) {
        billingClient.startPurchaseFlow(ProductTypes.SUBSCRIPTION, sku, null, new RequestListener<Purchase>() {
            @Override
            public void onSuccess(Purchase purchase) {
                Toast.makeText(DonateActivity.this, "Спасибо! Подписка оформлена", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int response, Exception e) {
                // response is the billing response code, and it is shown in the toast as it comes.
                Toast.makeText(DonateActivity.this, "Покупка не выполнена (код " + response + ")", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase flow answers through this activity result, so the listener above gets its
        // outcome only because of this forwarding.
        billingClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the donate item in the drawer each time this screen comes back to the front.
        navigationView.getMenu().findItem(R.id.nav_donate).setChecked(true);
    }
}
