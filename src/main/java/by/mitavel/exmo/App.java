package by.mitavel.exmo;

import android.app.Application;
import android.content.Context;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. It holds the one Billing that every drawer screen hands to
 * Checkout.forActivity.
 */
public class App extends Application {

    private Billing billing;

    /**
     * The running App, reached through any context's application context.
     */
    public static App from(Context context) {
        return (App) context.getApplicationContext();
    }

    /**
     * Created on the first call and shared afterwards.
     */
    public Billing getHelper() {
        if (billing == null) {
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                /**
                 * The app has no public key. Billing refuses an empty string here, so this
                 * placeholder only fills the field; it is never used to verify anything, because
                 * getPurchaseVerifier below replaces the verifier that would read it.
                 */
                @Override
                public String getPublicKey() {
                    return "none";
                }

                /**
                 * Without a key no purchase can be verified, so every purchase is dropped and
                 * none is ever taken as paid.
                 */
                @Override
                public PurchaseVerifier getPurchaseVerifier() {
                    return new PurchaseVerifier() {
                        @Override
                        public void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener) {
                            listener.onSuccess(new ArrayList<Purchase>());
                        }
                    };
                }
            });
        }
        return billing;
    }
}
