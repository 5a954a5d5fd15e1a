/*
 * On every page selection in a ViewPager, passes the selected page's item and its adapter title to
 * the injected veAnalytics object.
 */
package tv.velbedex.analytics;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import tv.velbedex.velbedex.DI;

public class GAViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;

    public GAViewPagerPageChangeListener(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // The pager's adapter must be a FragmentStatePagerAdapter; any other adapter type fails
        // this cast.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)viewPager.getAdapter();
        CharSequence pageTitle = adapter.getPageTitle(position);
        // A page with no title is reported with an empty label.
        String title = pageTitle == null ? "" : pageTitle.toString();
        // The item passed on is whatever the adapter's getItem returns for this position.
        DI.getComponent().veAnalytics().trackObjectWithLabel(adapter.getItem(position), title);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }
}
