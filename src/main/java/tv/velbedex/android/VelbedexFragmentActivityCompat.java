/*
 * Base AppCompat activity that forwards its lifecycle, menu and session calls to a shared
 * IActivity.Impl helper and adds app-wide behaviour on top. After creation it prompts for the SLA
 * and the data usage warning when they are needed. Its menu adds a settings entry and a broadcast
 * entry that is shown only when a camera is usable. Each lifecycle override calls super before
 * impl, so the helper sees the activity already in its new state.
 */
package tv.velbedex.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.SLADialog;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.fragments.DataUsageWarningDialog;
import tv.velbedex.velbedex.settings.SettingsActivity;

/**
 * Common {@link AppCompatActivity} used in Velbedex application
 */
public abstract class VelbedexFragmentActivityCompat extends AppCompatActivity implements IActivity
{
  private final Impl<VelbedexFragmentActivityCompat> impl;

  /**
   * Defaults to a clickable logo with neither a refresh nor a search menu item.
   */
  protected VelbedexFragmentActivityCompat() {
    this(true);
  }

  protected VelbedexFragmentActivityCompat(boolean enableLogoOnClick) {
    this(enableLogoOnClick, false, false);
  }

  protected VelbedexFragmentActivityCompat(boolean enableLogoOnClick, boolean useRefreshMenuItem, boolean useSearchMenuItem)
  {
    this.impl = new Impl<VelbedexFragmentActivityCompat>(this, enableLogoOnClick, useRefreshMenuItem, useSearchMenuItem);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    
    // The two checks are independent, so a new user can get the SLA dialog and the data usage
    // warning at the same time.
    if(SLADialog.Impl.userMustAcceptSLA(this))
      SLADialog.Impl.showDialog(this);

    if(!DataUsageWarningDialog.userAcceptedDataUsageDialog(this))
      DataUsageWarningDialog.showDialog(getSupportFragmentManager());
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // id of the SLA dialog
    if (id == 3806036)
      return SLADialog.Impl.createSLADialog(this);
    else
      return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Must use the same id as onCreateDialog, so the dialog built there is prepared here before
    // the framework's own preparation.
    if (id == 3806036)
      SLADialog.Impl.prepareOptionsDialog(this, dialog, true);
    super.onPrepareDialog(id, dialog);
  }

  private MenuItem goLiveEnabled;

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean retValue = false;
    // The non-short-circuit |= makes impl add its items even when super already returned true; the
    // menu is shown if either call returns true.
    retValue |= super.onCreateOptionsMenu(menu);
    retValue |= impl.onCreateOptionsMenu(menu);
    menu.findItem(R.id.menu_settings).setVisible(true);
    //show the "go live" menu item only when a camera is available
    goLiveEnabled = menu.findItem(R.id.menu_broadcast);
    // The broadcast item may be absent from the inflated menu, so its visibility is set only when
    // it is found.
    if(goLiveEnabled != null) {
      if(HWDep.isCameraUsable(this)) {
        enableGoLiveMenuItem();
      } else {
        disableGoLiveMenuItem();
      }
    }
    return retValue;
  }
  
  private void enableGoLiveMenuItem() {
    goLiveEnabled.setVisible(true);
  }
  
  private void disableGoLiveMenuItem() {
    goLiveEnabled.setVisible(false);
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    int itemId = item.getItemId();
    // Settings and broadcast are handled here and report true; any other item goes to impl, and
    // then to super only if impl declined it.
    if (itemId == R.id.menu_settings) 
    {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (itemId == R.id.menu_broadcast) 
    {
      startActivity(getVelbedexApplication().getActivityDispatchTable().selectBroadcastScreen());
    } else {

      result = impl.onOptionsItemSelected(item);
      if (!result)
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public VelbedexApp getVelbedexApplication()
  {
    return impl.getVelbedexApplication();
  }

  @Override
  public final void onActivityResultForwarder(int requestCode, int resultCode, Intent data)
  {
    // Gives IActivity callers a public route to the protected onActivityResult; it is final, so
    // subclasses override onActivityResult instead.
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
    super.onCreate(savedInstanceState);
    impl.onCreate(savedInstanceState);
  }

  protected void enableUpButton(boolean enable)
  {
    impl.enableUpButton(enable);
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
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    impl.onPause();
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
    // Only impl handles these two callbacks, since they come from IActivity and have no framework
    // method to call first.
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
  }

  @Override
  public boolean isActivityResumed()
  {
    return impl.isActivityResumed();
  }

  @Override
  public void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view)
  {
    super.setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    super.setContentView(view, params);
  }

  @Override
  public Context getContext()
  {
    return impl.getContext();
  }

  @Override
  protected void onDestroy() {
    // impl is torn down after the framework's onDestroy.
    super.onDestroy();
    impl.onDestroy();
  }

  @Override
  public void setProgress(boolean inProgress)
  {
    impl.setProgress(inProgress);
  }

  public void inject(Object object)
  {
    // Injection goes through the global DI entry point, not through impl.
    DI.inject(object);
  }
}
