/*
 * Reports each page selection in a ViewPager to the analytics component. onPageSelected casts the
 * pager's adapter to FragmentStatePagerAdapter and takes the title and the fragment returned by
 * getItem at that position. It passes both on, sending a null title as an empty string. Scroll
 * callbacks do nothing.
 */
package tv.velbedex.ve.analytics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import tv.velbedex.ve.di.DI;

public class GAViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {

	private final ViewPager viewPager;
	
	public GAViewPagerPageChangeListener(ViewPager viewPager){
		this.viewPager = viewPager;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
		CharSequence pageTitle = adapter.getPageTitle(position);
		
		Fragment item = adapter.getItem(position);
		
		DI.getComponent().analytics().onPageSelected(item, pageTitle == null ? "" : pageTitle.toString());
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
