/*
 * Feeds a ViewPager its pages from descriptors kept in the order they are added, each holding a
 * title and a Supplier that makes the page's fragment on request. The pager asks getCount,
 * getPageTitle and getItem for pages, and calls setPrimaryItem with the fragment it shows. The
 * adapter remembers that fragment, tells the old and new fragments of hiding and showing when they
 * implement OnVisibilityChangedListener, and then passes the change to the optional listener.
 * Adding a descriptor calls notifyDataSetChanged, so the pager picks up the new count.
 */
package tv.velbedex.velbedex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import quince.Supplier;

/**
 * Pager adapter over a list of fragment descriptors, one page each, in the order they are added.
 * It reports the page the pager shows: the listener learns of each new visible fragment, and pages
 * that implement OnVisibilityChangedListener hear when they become visible or hidden.
 */
public class UFragPagerAdapter extends FragmentPagerAdapter {

    /**
     * A page: its title and how its fragment is made.
     */
    public static class FragmentDescriptor<T extends Fragment> {
        public final String title;
        private final Supplier<T> supplier;

        /**
         * The class is made through its no-argument constructor by reflection. A class without an
         * accessible one fails only when its page is first created, as an IllegalStateException
         * that keeps the cause.
         */
        public FragmentDescriptor(String title, final Class<T> fragmentClass) {
            this(title, new Supplier<T>() {
                @Override
                public T get() {
                    try {
                        return fragmentClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new IllegalStateException("Cannot create " + fragmentClass.getName(), e);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot create " + fragmentClass.getName(), e);
                    }
                }
            });
        }

        public FragmentDescriptor(String title, Supplier<T> supplier) {
            this.title = title;
            this.supplier = supplier;
        }

        /**
         * Each call makes a new fragment. FragmentPagerAdapter calls getItem only when the
         * fragment manager holds no fragment for that position yet.
         */
        T createFragment() {
            return supplier.get();
        }
    }

    public interface OnVisibleFragmentChangedListener {
        void onVisibleFragmentChanged(int position, FragmentDescriptor<? extends Fragment> descriptor, Fragment fragment);
    }

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * The list index is the page position. Nothing is ever removed, so a page keeps its position
     * once it is added.
     */
    private final List<FragmentDescriptor<? extends Fragment>> descriptors = new ArrayList<FragmentDescriptor<? extends Fragment>>();
    private final OnVisibleFragmentChangedListener listener;
    /**
     * Null until the first setPrimaryItem, so on the first call there is no old page to hide.
     */
    private Fragment visibleFragment;

    public UFragPagerAdapter(FragmentManager fragmentManager, OnVisibleFragmentChangedListener listener) {
        super(fragmentManager);
        this.listener = listener;
    }

    public void addFragmentDescriptor(FragmentDescriptor<? extends Fragment> descriptor) {
        descriptors.add(descriptor);
        notifyDataSetChanged();
    }

    /**
     * Here the title comes second, unlike in the FragmentDescriptor constructors.
     */
    public <T extends Fragment> void addFragmentDescriptor(Supplier<T> supplier, String title) {
        addFragmentDescriptor(new FragmentDescriptor<T>(title, supplier));
    }

    public String getTitle(int position) {
        return descriptors.get(position).title;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    @Override
    public Fragment getItem(int position) {
        return descriptors.get(position).createFragment();
    }

    @Override
    public int getCount() {
        return descriptors.size();
    }

    /**
     * The pager calls this with the page it shows; only a change of fragment is reported.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Fragment fragment = (Fragment) object;
        // The pager calls this again and again for the same page, so comparing by identity keeps
        // the calls down to real changes. For example, a swipe from page 0 to page 1 sends false
        // to fragment 0 and true to fragment 1, then calls the listener with position 1,
        // descriptor 1 and fragment 1.
        if (fragment != visibleFragment) {
            if (visibleFragment instanceof OnVisibilityChangedListener) {
                ((OnVisibilityChangedListener) visibleFragment).onVisibilityChanged(false);
            }
            visibleFragment = fragment;
            if (fragment instanceof OnVisibilityChangedListener) {
                ((OnVisibilityChangedListener) fragment).onVisibilityChanged(true);
            }
            // The listener may be null; the visibility calls still happen.
            if (listener != null) {
                listener.onVisibleFragmentChanged(position, descriptors.get(position), fragment);
            }
        }
    }
}
