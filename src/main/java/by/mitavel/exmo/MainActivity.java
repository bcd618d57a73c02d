/*
 * Shows the market list as the home screen inside the drawer layout that the base activity builds,
 * replacing whatever was in the content frame, and marks the first drawer entry as current on
 * every resume.
 */
package by.mitavel.exmo;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends NavigationDrawerBaseActivity {

    FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketListFragment marketListFragment = new MarketListFragment();
        transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, marketListFragment);
        transaction.commit();
    }

    protected void onResume() {
        super.onResume();
        navigationView.getMenu().getItem(0).setChecked(true);
    }
}
