package by.mitavel.exmo;

import android.os.Bundle;

import androidx.fragment.app.q;

public class MainActivity extends NavigationDrawerBaseActivity {

    q transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketListFragment marketListFragment = new MarketListFragment();
        // The market list goes into the content frame from the base layout, so super.onCreate must
        // run first.
        transaction = this.j().a();
        transaction.b(R.id.content_frame, marketListFragment);
        transaction.c();
    }

    protected void onResume() {
        super.onResume();
        navigationView.getMenu().getItem(0).setChecked(true);
    }
}
