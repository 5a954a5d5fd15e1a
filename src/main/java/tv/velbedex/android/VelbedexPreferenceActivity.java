/*
 * Base PreferenceActivity that shares the IActivity.Impl helper with the other activity base and
 * gets an AppCompat action bar through an AppCompatDelegate. The delegate is created in onCreate
 * and receives the content view, the title and the post-create, stop and destroy calls, so
 * onCreate must run before any of those. Subclasses that implement OnLoginStatusChangedListener
 * are registered with the session only while resumed. Only fragments from the settings package may
 * be loaded.
 */
package tv.velbedex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.VelbedexApp;

public abstract class VelbedexPreferenceActivity extends PreferenceActivity implements IActivity
{
  private final Impl<VelbedexPreferenceActivity> impl = new IActivity.Impl<VelbedexPreferenceActivity>(this);
  Logger logger = LoggerFactory.getLogger(VelbedexPreferenceActivity.class);
  private AppCompatDelegate delegate;

  @Override
  public VelbedexApp getVelbedexApplication()
  {
    return impl.getVelbedexApplication();
  }
  
  @Override
  public final void onActivityResultForwarder(int requestCode, int resultCode, Intent data)
  {
    onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public BroadcasterSession getSession()
  {
    return impl.getSession();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The delegate is created and given onCreate before super.onCreate, as AppCompatDelegate
    // requires; passing null means no AppCompatCallback is used.
    delegate = AppCompatDelegate.create(this, null);
    delegate.onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);

    impl.onCreate(savedInstanceState);
    // Preference screens always show the up button.
    impl.enableUpButton(true);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    delegate.onPostCreate(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    impl.onSaveInstanceState(outState);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    impl.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    impl.onResume();
    // Registered here and removed in onPause, so a paused screen gets no login status changes and
    // is not left registered.
    if (this instanceof OnLoginStatusChangedListener)
      getSession().addOnLoginStatusChangedListener((OnLoginStatusChangedListener) this);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    impl.onPause();
    if (this instanceof OnLoginStatusChangedListener)
      getSession().removeOnLoginStatusChangedListener((OnLoginStatusChangedListener) this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    impl.onWindowFocusChanged(hasFocus);
  }

  
  @Override
  public void onResumeAndFocus()
  {
    impl.onResumeAndFocus();
  }
  
  @Override
  public void onPauseAndFocus()
  {
    impl.onPauseAndFocus();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    impl.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    impl.onStop();
    delegate.onStop();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result = super.onCreateOptionsMenu(menu);
    result |= impl.onCreateOptionsMenu(menu);
    // Removes the broadcast item so preference screens do not offer it; the removal comes after
    // impl has filled the menu.
    menu.removeItem(R.id.menu_broadcast);
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Unlike the other activity base, items go to impl first and reach super only when impl
    // returns false.
    boolean result = impl.onOptionsItemSelected(item);
    if (!result)
      result = super.onOptionsItemSelected(item);
    return result;
  }

  @Override
  public boolean isActivityResumed()
  {
    return impl.isActivityResumed();
  }

  @Override
  public void setContentView(int layoutResID)
  {
    // Content goes through the delegate, so it is placed inside the layout the delegate manages.
    delegate.setContentView(layoutResID);
  }
  
  @Override
  public void setContentView(View view)
  {
    delegate.setContentView(view);
  }
  
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    delegate.setContentView(view, params);
  }

  @Override
  public Context getContext()
  {
    return impl.getContext();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    impl.onDestroy();
    delegate.onDestroy();
  }

  @Override
  public void setProgress(boolean inProgress)
  {
    impl.setProgress(inProgress);
  }

  public void inject(Object object)
  {
    DI.inject(object);
  }

  /**
   * Preference screens get their AppCompat action bar from a delegate.
   */
  @Override
  public ActionBar getSupportActionBar()
  {
    return delegate.getSupportActionBar();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
    // Keeps the delegate's title in step with the activity title.
    delegate.setTitle(title);
  }
  
  @Override
  protected boolean isValidFragment(String fragmentName)
  {
    logger.debug("PreferenceActivity loading fragment: {}", fragmentName);
    // Accepts a fragment only by its class name prefix: a class in tv.velbedex.velbedex.settings
    // loads, while one from tv.velbedex.android is refused.
    return fragmentName.startsWith("tv.velbedex.velbedex.settings");
  }
}
