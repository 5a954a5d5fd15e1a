/*
 * Drives a pair of join and leave crowd buttons for one channel and acts as the freshness checker
 * for cached joined-status data. A click checks the network (and, for join, the login state), then
 * runs the gateway join or leave call off the UI thread with both buttons disabled, and on success
 * records the new joined state through JoiningController. isUpToDate treats entries older than
 * five minutes as stale, starts a background gateway query for that channel and returns false;
 * that query's result is recorded through JoiningController too. The enabled flag and the buttons'
 * enabled state change together only through setEnabled.
 */
package tv.velbedex.controller;

import android.os.AsyncTask;
import android.view.View;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.contentcache.JoiningController;
import tv.velbedex.contentcache.VisibilityAlternatingAdapterBase;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.TabletVelbedexActivity;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.NetworkChecker;

public class CrowdController implements VisibilityAlternatingAdapterBase.AdapterChecker {
  private static final Logger logger = LoggerFactory.getLogger(CrowdController.class);
    /**
     * 60 * 1000 = 60000 ms per minute, so ATTENDED_INFO_TIMEOUT is 5 * 60000 = 300000 ms.
     */
    private static final int MIN_TO_MILLISEC_MULTIPLIER = 60 * 1000;
    
    /** time after which the attended info get out-of-date */
	private static final int ATTENDED_INFO_TIMEOUT = 5 * MIN_TO_MILLISEC_MULTIPLIER;
	
  /**
   * Gates both click handlers; it is false while a join or leave request runs, so further clicks
   * in that time do nothing.
   */
  protected boolean enabled = false;
  protected VelbedexActivity mActivity;
  protected long channelId;
  /**
   * Filled by DI.inject in the constructor and used by both click handlers, so it must be set
   * before any click arrives.
   */
  @Inject NetworkChecker networkChecker;
  private View btnJoinCrowd;
  private View btnLeaveCrowd;
  boolean isJoined = false;
  
  public CrowdController(TabletVelbedexActivity activity, View btnJoinCrowd, View btnLeaveCrowd) {
    super();
    // Injection runs before the listeners are attached, so networkChecker is already set when a
    // click can fire.
    DI.inject(this);
      
    setCrowdButtons(activity, btnJoinCrowd, btnLeaveCrowd);
    
    setEnabled(true);
  }
  
  /**
   * Listeners are removed from the previous views so they no longer call into this controller;
   * addClickListeners then dereferences both new views, so neither may be null.
   */
  public void setCrowdButtons(VelbedexActivity activity, View btnJoinCrowd, View btnLeaveCrowd) {
    setActivity(activity);
      
    if (this.btnJoinCrowd != null) {
      this.btnJoinCrowd.setOnClickListener(null);
    }
    
    if (this.btnLeaveCrowd != null) {
      this.btnLeaveCrowd.setOnClickListener(null);
    }
    
    this.btnJoinCrowd = btnJoinCrowd;
    this.btnLeaveCrowd = btnLeaveCrowd;
    
      addClickListeners();
  }
  
  
  public void setActivity(VelbedexActivity activity) {
      this.mActivity = activity;
  }
  
  private void addClickListeners() {
      btnJoinCrowd.setOnClickListener(new View.OnClickListener() {
      
          @Override
          public void onClick(View v) {
          // A click while disabled is silently ignored.
          if(enabled) {
              if (!networkChecker.hasNetwork()) {
                  Utils.displayToast(mActivity, R.string.tbl_enable_internet);
                  return;
                }
    
                // When not logged in, only the login dialog is shown and no gateway request is
                // sent.
                if(mActivity.getSession().getLoginStatus() != LoginStatus.LoggedIn){
                    LoginFragment.showInstance(mActivity.getSupportFragmentManager(), mActivity.getString(R.string.tbl_logindlg_usermessage_sign_in_to_join_crowd));
                    
                } else {
                    // onPreExecute runs on the UI thread before doInBackground, so the buttons are
                    // disabled before the request starts.
                    new AsyncTask<Channel, Void, Boolean>() {
                      
                      @Override
                      protected void onPreExecute() {
                        setEnabled(false);
                      }
      
                      // Captured when the task is created, so a later setChannel call does not change it.
                      final long mChannelId = channelId;

                      @Override
                      protected Boolean doInBackground(Channel... params) {
                        logger.debug("Join crowd {}", mChannelId);
                        // mChannelId is read here and again in onPostExecute, so the cache update
                        // applies to the channel that was joined.
                        return Gateway.joinOrLeaveCrowd(true, mActivity.getSession().getUsername(), mActivity.getSession().getSessionIdNonBlocking(), mChannelId);
                      }
                      
                      @Override
                      protected void onPostExecute(Boolean result) {
                        logger.debug("Join crowd: {}", result);
                        
                        // Buttons are re-enabled whether the request succeeded or failed.
                        setEnabled(true);
                        
                        if (result) {
                          Utils.displayToast(mActivity, mActivity.getString(R.string.tbl_event_you_have_joined));
                          // Uses the captured id, so the joined channel is the one recorded even
                          // if setChannel ran meanwhile.
                          JoiningController.setChannelJoined(mChannelId, true);
                        } else {
                          Utils.displayToast(mActivity, R.string.msg_network_error);
                        }
                      }
                      
                    }.execute();
                    
                }
        
          }
      }
        });
          

          btnLeaveCrowd.setOnClickListener(new View.OnClickListener() {
              
              @Override
              public void onClick(View v) {
                  if(enabled) {
                if (!networkChecker.hasNetwork()) {
                    Utils.displayToast(mActivity, R.string.tbl_enable_internet);
                    return;
                  }
            
                    // Same flow as the join task, sending false to the gateway and recording the
                    // channel as not joined on success.
                    new AsyncTask<Channel, Void, Boolean>() {
                      
                      @Override
                      protected void onPreExecute() {
                        setEnabled(false);
                      }
      
                      // Captured when the task is created, so a later setChannel call does not change it.
                      final long mChannelId = channelId;

                      @Override
                      protected Boolean doInBackground(Channel... params) {
                        logger.debug("Leave crowd {} ", mChannelId);
                        return Gateway.joinOrLeaveCrowd(false, mActivity.getSession().getUsername(), mActivity.getSession().getSessionIdNonBlocking(), mChannelId);
                      }
                      
                      @Override
                      protected void onPostExecute(Boolean result) {
                        logger.debug("Leave crowd: {}", result);
                        
                        setEnabled(true);
                        
                        if (result) {
                          Utils.displayToast(mActivity, mActivity.getString(R.string.tbl_event_you_have_left));
                          JoiningController.setChannelJoined(mChannelId, false);
                        } else {
                          Utils.displayToast(mActivity, R.string.msg_network_error);
                        }
                      }
                      
                    }.execute();
                  }
              }
          });
  }
  
    /**
     * Changes the channel used by later clicks and update(); tasks already running keep the id
     * they captured.
     */
    public void setChannel(Channel channel) {
        channelId = channel.getChannelId();
    setEnabled(true);
    }

  /**
   * Null checks let this run when a button view is not set.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if(btnJoinCrowd != null) {
        btnJoinCrowd.setEnabled(enabled);
    }
    
    if(btnLeaveCrowd != null) {
        btnLeaveCrowd.setEnabled(enabled);
    }
    
  }
  
  @Override
    public boolean isUpToDate(long checkedUstvId, String timestampString) {

    // Long.parseLong throws NumberFormatException for a null or non-numeric string. A string of
    // "0" parses to 0, which is always older than five minutes, so an entry unknown to the cache
    // also triggers a gateway query.
    Long now = System.currentTimeMillis();
    Long timestamp = Long.parseLong(timestampString);

    // Example: timestamp 1000000 and now 1400000 give 1000000 + 300000 = 1300000 < 1400000, so the
    // entry is stale.
    if (((timestamp + ATTENDED_INFO_TIMEOUT) < now)) {
        logger.debug("TabletEventScreen:isUpToDate [for Crowd]- initiate Gw request, because outtodate info (now: {} ts: {})", now, timestamp);
        updateChannelJoinedStatusFromGateway(checkedUstvId);
        
        // false tells the calling adapter not to change its UI; the new state arrives once the
        // gateway task records it.
        return false;
    }
    
    return true;
    }

    /**
     * Re-queries the joined status of the current channelId.
     */
    public void update() {
        updateChannelJoinedStatusFromGateway(channelId);
    }
    
    protected void updateChannelJoinedStatusFromGateway(long updateableChannelId) {
        new AsyncTask<Long, Void, Either<GatewayException, Boolean>>() {
            // Assigned inside doInBackground as part of the gateway call's argument and read in
            // onPostExecute; it is only set when a session id exists.
            long mUpdateableChannelId;

            @Override
            protected Either<GatewayException, Boolean> doInBackground(Long... params) {
                logger.debug("updateFromGW doInBackground **** isFollowedChannel: {}", params[0]);
                String userName = mActivity.getSession().getUsername();
                String sessionId = mActivity.getSession().getSessionIdNonBlocking();
                // With no session id the task returns null, so onPostExecute does nothing and the
                // buttons are not re-enabled here.
                return sessionId == null ? null : Gateway.isFollowedChannel(userName, sessionId,
                    mUpdateableChannelId = params[0]);
            }
            
            @Override
            protected void onPostExecute(Either<GatewayException, Boolean> result) {
                if (result != null) {
                    logger.debug("updateFromGW onPostExecute: {}", result);
                    
                    // On a GatewayException result no joined state is recorded, but the buttons
                    // are still re-enabled below.
                    if (result.isSuccess()) {
                        JoiningController.setChannelJoined(mUpdateableChannelId, result.getSuccess());
                    }
                    
                    setEnabled(true);
                }
                
            }
            
            // A cancelled task runs this instead of onPostExecute, so the buttons are re-enabled
            // here as well.
            @Override
            protected void onCancelled(Either<GatewayException, Boolean> result) {
                super.onCancelled(result);
                setEnabled(true);
            }
            
        }.execute(updateableChannelId);
    }
}
