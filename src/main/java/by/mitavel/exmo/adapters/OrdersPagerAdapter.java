/*
 * Supplies the two pages of the orders pager, OpenOrdersFragment with "all" and
 * PendingOrdersFragment, along with their tab titles. It remembers each page's fragment by
 * position through a weak reference, so callers can reach a live page without keeping it in
 * memory.
 */
package by.mitavel.exmo.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import by.mitavel.exmo.OpenOrdersFragment;
import by.mitavel.exmo.PendingOrdersFragment;

import java.lang.ref.WeakReference;

public class OrdersPagerAdapter extends FragmentPagerAdapter {

    /**
     * Weak references let a destroyed page be garbage-collected even while its entry is still in
     * the array.
     */
    private final SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

    public OrdersPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return OpenOrdersFragment.newInstance("all");
            case 1:
                return PendingOrdersFragment.newInstance();
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // super.instantiateItem may return a fragment that the FragmentManager already holds
        // instead of calling getItem. Recording the fragment here covers both cases.
        fragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Обычные";
            case 1:
                return "Отложенные";
            default:
                return null;
        }
    }

    public Fragment getCachedFragment(int index) {
        WeakReference<Fragment> ref = fragments.get(index);
        // Returns null if the page was never instantiated or its fragment has been collected.
        return (ref != null) ? ref.get() : null;
    }
}
