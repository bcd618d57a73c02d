/*
 * Builds the five pages for one pair on demand and keeps weak references to the fragments that are
 * actually instantiated, so a page can be reached from outside by its index. FragmentPagerAdapter
 * calls getItem only when the FragmentManager holds no fragment for the position. instantiateItem
 * runs in both cases, which is why the reference is recorded there.
 */
package by.mitavel.exmo.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import by.mitavel.exmo.CandleChartFragment;
import by.mitavel.exmo.OpenOrdersFragment;
import by.mitavel.exmo.OrderBookFragment;
import by.mitavel.exmo.TradesFragment;
import by.mitavel.exmo.TradesFragment2;

import java.lang.ref.WeakReference;

/**
 * Five tabs, each created for the same pair.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private String pairName;
    /**
     * Must match the number of cases in getItem(int).
     */
    private int pageCount = 5;
    /**
     * Weak references let a fragment the FragmentManager has dropped be collected; its entry then
     * reads as null.
     */
    private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();


    public TabsPagerAdapter(FragmentManager fm, String pairName) {
        super(fm);
        this.pairName = pairName;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return CandleChartFragment.newInstance(pairName);
            case 1:
                return OrderBookFragment.newInstance(pairName);
            case 2:
                return TradesFragment.newInstance(pairName);
            case 3:
                return OpenOrdersFragment.newInstance(pairName);
            case 4:
                return TradesFragment2.newInstance(pairName);

        }
        // Positions outside 0 to 4 yield null; getCount keeps the pager within that range.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Returns null for a page that was never instantiated or has already been collected, so
     * callers must check before use.
     */
    public Fragment getCachedFragment(int index) {
        WeakReference<Fragment> ref = fragmentRefs.get(index);
        return ref != null ? ref.get() : null;
    }

}
