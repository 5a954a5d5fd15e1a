/*
 * Builds a SlidingMenu around an activity and exposes open, close and toggle calls on it. Other
 * code can also drive the menu by posting a MenuControlMessage on the injected Otto bus, which the
 * constructor subscribes to. Whether the menu was open is saved into and restored from the
 * activity's instance-state Bundle. showMenuHint briefly opens the menu to show that it exists.
 */
package tv.velbedex.velbedex.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class FlyInMenuHandler
{
	private static final String FLYINMENUSTATEKEY = "FlyInMenuIsMenuShowingState";
	
	private SlidingMenu slidingMenu;
	@Inject Bus bus;
	/**
	 * Bound to the main looper, so work posted from the hint thread runs on the UI thread, where
	 * the menu's views may be touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
    public static enum MenuControlOptions {
    	HideMainMenu,
    	ShowMainMenu
    }
    
    /**
     * Event carried on the bus; flyInMenuControlMessage reads its fields.
     */
    public static class MenuControlMessage {
    	MenuControlOptions operation;
    	boolean animate;
    	
    	public MenuControlMessage(MenuControlOptions operation, boolean animate) {
    		this.operation = operation;
    		this.animate = animate;
    	}
    }
    
	public FlyInMenuHandler(Activity activity)
	{
		super();
		
        // Injection has to come before bus.register below, since bus stays null until then.
        DI.getComponent().inject(this);
        
		slidingMenu = new SlidingMenu(activity);
		
		slidingMenu.setMode(0);
		slidingMenu.setTouchModeAbove(0);
        slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setBehindWidthRes(R.dimen.fly_in_menu_width);
        slidingMenu.attachToActivity(
                activity,
                1); 
        slidingMenu.setMenu(R.layout.fly_in_menu);
        
        bus.register(this); 
	}
	
	public void showMenuHint() {
        // Opens without animation; a worker thread then waits 2.5 seconds and posts an animated
        // close. If that thread is interrupted, the menu stays open.
        slidingMenu.showMenu(false);

        // Close the menu again after a short delay on the UI thread
        new Thread() {
			
        	public void run() {
        		try {
					sleep(2500);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							slidingMenu.showContent(true);
						}
					});
					
				} catch (InterruptedException e) {
				}        		
        	};
			
		}.start();
	}
	
	public void showMenu(boolean animate) {
        slidingMenu.showMenu(animate);
	}
	
	public void toggleMenu()
	{
		toggleMenu(true);
	}
	
	public void toggleMenu(boolean animate)
	{
		slidingMenu.toggle(animate);
	}
	
	public boolean isMenuShowing() {
		return slidingMenu.isMenuShowing();
	}
	
	public void showContent() {
		slidingMenu.showContent(true);
	}
	
	public void showContent(boolean animate) {
		slidingMenu.showContent(animate);
	}
	
	public void setMenuOnCloseListener(SlidingMenu.OnCloseListener listener) {
		slidingMenu.setOnCloseListener(listener);
	}
	
	public void setMenuOnClosedListener(SlidingMenu.OnClosedListener listener) {
		slidingMenu.setOnClosedListener(listener);
	}
	
	public void setMenuOnOpenListener(SlidingMenu.OnOpenListener listener) {
		slidingMenu.setOnOpenListener(listener);
	}
	
	public void setMenuOnOpenedListener(SlidingMenu.OnOpenedListener listener) {
		slidingMenu.setOnOpenedListener(listener);
	}
	
	public void loadMenuState(Bundle savedInstanceState) {
		// The Bundle is null on a fresh start, when there is nothing to restore.
		if (savedInstanceState != null) {
			// A missing key reads as false, so the menu stays closed.
			boolean isMenuShowing = savedInstanceState.getBoolean(FLYINMENUSTATEKEY);
			if (isMenuShowing) {
				// Reopened without animation so the screen comes back as it was left.
				slidingMenu.showMenu(false);
				slidingMenu.getBehindOffset();
			}
		}
	}
	
	public void saveMenuState(Bundle outState) {
		boolean isMenuShowing = isMenuShowing();
		// Written under the key that loadMenuState reads.
		outState.putBoolean(FLYINMENUSTATEKEY, isMenuShowing);
	}
	
	@Subscribe
	public void flyInMenuControlMessage(MenuControlMessage m) {
		switch (m.operation) {
		case HideMainMenu:
			slidingMenu.showContent(m.animate);
			break;
		case ShowMainMenu:
			slidingMenu.showMenu(m.animate);
			break;
		}
	}
}
