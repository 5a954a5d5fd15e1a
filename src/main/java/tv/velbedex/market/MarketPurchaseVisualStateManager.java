/*
 * Drives which status panel a purchase screen shows and whether its buy button can be pressed.
 * Each public setState method only posts a message to a StateChangeHandler. The message's what is
 * a VisualState ordinal, and it may carry a Bundle of date texts or an error String. handleMessage
 * decodes it and calls setVisualState, so view changes run on the Looper the handler was bound to.
 * setVisualState writes the fragment's shared visualState field, toggles five panels and the
 * progress indicator, then calls the fragment back. Once the state is ERROR, later transitions are
 * dropped. A terms checkbox gates the buy button.
 */
package tv.velbedex.market;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.DialogUtils;
import tv.velbedex.android.Utils;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.velbedex.helper.VisualStateManagerBase;

public class MarketPurchaseVisualStateManager extends VisualStateManagerBase {

	/**
	 * Bundle keys that carry the formatted subscription texts from setStateSubscribed to the
	 * handler; both sides must use these same constants.
	 */
	public final static String START_DATE 			= "start_date",
							   DUE_DATE 			= "due_date",
							   DUE_TEXT 			= "due_text";
	/**
	 * Each constant's ordinal is used as the Message.what code and is decoded again by indexing
	 * visualStateArray.
	 */
	public enum VisualState { BASIC, INPROGRESS, WAITING_FOR_GATEWAY, SUBSCRIBED, ERROR }
	
	private static final Logger logger = LoggerFactory.getLogger(MarketPurchaseVisualStateManager.class);
	private static String TOS_URL = "www.velbedex.tv/terms-pm-popup";

	/**
	 * Cached values() array, indexed by msg.what to turn a message code back into its VisualState.
	 */
	protected static VisualState[]  visualStateArray = VisualState.values();
	/**
	 * Holds the visualState field that this class reads and writes, and supplies the context,
	 * progress indicator, product dialog and state-change callback.
	 */
	protected final MarketPurchaseFragmentImpl.Impl purchaseFragment;
	/**
	 * Built with Handler's no-argument constructor, so it binds to the Looper of the thread
	 * running this constructor; that thread must have one.
	 */
	private StateChangeHandler handler;
	
	private 
	View	rootView, viewDescription, viewProcessingTakesTime, viewOrderInProgress,
			viewErrorMessage, viewAlreadySubscribed;
	
	private
	TextView textViewStartDate, textViewDueDate, textViewDueText, textViewErrorMessage;
			
	private
	Button buttonGoPremium;
	
	private
	CheckBox TOScehckBox;
	
	private
	LinearLayout buttonGoPremiumToast;
	
	/**
	 * Wiring is eager: view must already contain every id looked up in gatherUiReferences, and the
	 * fragment must already have a context because its resources are read there.
	 */
	public MarketPurchaseVisualStateManager(MarketPurchaseFragmentImpl.Impl fragment, View view) {
		purchaseFragment = fragment;
		handler = new StateChangeHandler();
		rootView = view;
		
		gatherUiReferences();
	}
	
	private void gatherUiReferences() {
		viewDescription 			= rootView.findViewById(R.id.textview_iaporder_description);
		viewErrorMessage 			= rootView.findViewById(R.id.textview_iaporder_error);
		viewAlreadySubscribed 		= rootView.findViewById(R.id.textview_iaporder_already_subscribed);
		viewProcessingTakesTime 	= rootView.findViewById(R.id.textview_iaporder_processing_takes_time);
		viewOrderInProgress 		= rootView.findViewById(R.id.textview_iaporder_subscribe_in_progress);
		
		textViewStartDate   = (TextView)rootView.findViewById(R.id.textview_iaporder_startdate);
        textViewDueDate     = (TextView)rootView.findViewById(R.id.textview_iaporder_duedate);
        // Same id as viewErrorMessage, so the panel toggled for ERROR is the text view that
        // receives the message.
        textViewErrorMessage= (TextView)rootView.findViewById(R.id.textview_iaporder_error);
        textViewDueText     = (TextView)rootView.findViewById(R.id.textview_iaporder_expires_on);
		
		buttonGoPremium 	= (Button)rootView.findViewById(R.id.button_iaporder_go_premium);
		buttonGoPremiumToast= (LinearLayout)rootView.findViewById(R.id.button_iaporder_go_premium_click);

		TOScehckBox			= (CheckBox)rootView.findViewById(R.id.TOS_checkbox);
		// The terms text is the localized description followed by an anchor whose href adds
		// GWUtil's locale code as a lang query parameter; LinkMovementMethod must be set for taps
		// on the anchor to work.
		Resources r = purchaseFragment.getContext().getResources();
		TextView text_TOS_Link = (TextView)rootView.findViewById(R.id.iap_text_TOS_link);
        text_TOS_Link.setMovementMethod(LinkMovementMethod.getInstance());
        text_TOS_Link.setText(Html.fromHtml(r.getString(R.string.market_tos_desc) +
        		" <a href='http://" + TOS_URL + "?lang=" + GWUtil.getFixedupLocaleURL() + "'>" +
        		r.getString(R.string.market_tos_link) + "</a>"));
        
        // Only clickable while enabled, which setGoPremiumButtonEnabled ties to the terms
        // checkbox.
        buttonGoPremium.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		purchaseFragment.openProductDialog();
        	}
        });
        // Shown in place of the buy button while the box is unchecked, so a tap explains that the
        // terms must be accepted rather than doing nothing.
        buttonGoPremiumToast.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Utils.displayToast(purchaseFragment.getContext(), R.string.market_tos_accept_toast);
			}
		});
        // Each click re-applies the box's new checked state; the initial state is applied only
        // when BASIC is entered.
        TOScehckBox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setGoPremiumButtonEnabled(((CheckBox)v).isChecked());    
			}
		});
	}
	
	/**
	 * Keeps the pair mutually exclusive. true enables the buy button and disables and hides the
	 * toast view; false does the reverse. Example: unchecking the box calls this with false, so
	 * the toast view becomes VISIBLE and takes the taps.
	 */
	public void setGoPremiumButtonEnabled(boolean enable) {
		logger.debug("setGoPremiumButtonEnabled {}", enable);
		if(enable) {
			buttonGoPremium.setEnabled(true);
			buttonGoPremiumToast.setEnabled(false);
			buttonGoPremiumToast.setVisibility(View.GONE);
		} else {
			buttonGoPremium.setEnabled(false);
			buttonGoPremiumToast.setEnabled(true);
			buttonGoPremiumToast.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The ERROR check only logs. The message is still posted, and setVisualState discards it while
	 * the state remains ERROR.
	 */
	public void setStateBasic() {
		if(purchaseFragment.visualState == VisualState.ERROR) 
			logger.debug("[VSM] visual state is changeing from ERROR!");
		
		handler.sendMessage(handler.obtainMessage(VisualState.BASIC.ordinal()));
	}
	
	public void setStateInProgress() {
		if(purchaseFragment.visualState == VisualState.ERROR) 
			logger.debug("[VSM] visual state is changeing from ERROR!");
		
		handler.sendMessage(handler.obtainMessage(VisualState.INPROGRESS.ordinal()));
	}
	
	public void setStateWaitingForGateway() {
		if(purchaseFragment.visualState == VisualState.ERROR) 
			logger.debug("[VSM] visual state is changeing from ERROR!");
		
		handler.sendMessage(handler.obtainMessage(VisualState.WAITING_FOR_GATEWAY.ordinal()));
	}
	
	/**
	 * Formats both dates on the caller's thread in the default locale's SHORT style. A null date
	 * is replaced by the no-date string. The label is next-billing when isSubscription is true,
	 * otherwise expires-on. Example: a null dueDate with isSubscription false shows the no-date
	 * text beside the expires-on label.
	 */
	public void setStateSubscribed(Date startDate, Date dueDate, boolean isSubscription) {
		if(purchaseFragment.visualState == VisualState.ERROR) 
			logger.debug("[VSM] visual state is changeing from ERROR!");
		
		String 	start,
				end,
				dueText;
		
		Resources r = purchaseFragment.getContext().getResources();
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
		start 	= (startDate == null) ? r.getString(R.string.market_textview_no_date_available) : formatter.format(startDate);
		end 	= (dueDate == null) ? (r.getString(R.string.market_textview_no_date_available)) : formatter.format(dueDate);
		dueText	= (isSubscription) ? 
									r.getString(R.string.market_textview_next_billing) :
									r.getString(R.string.market_textview_expires_on);
		// Sent as msg.obj; the handler reads it only if obj is a Bundle.
		Bundle bundle = new Bundle();
		bundle.putString(START_DATE, start);
		bundle.putString(DUE_DATE, end);
		bundle.putString(DUE_TEXT, dueText);
		
		handler.sendMessage(handler.obtainMessage(VisualState.SUBSCRIBED.ordinal(), bundle));
	}
	
	/**
	 * Posts no payload, so the handler passes null texts and the SUBSCRIBED branch leaves the date
	 * views showing whatever they held before.
	 */
	public void setStateSubscribed() {
		if(purchaseFragment.visualState == VisualState.ERROR) 
			logger.debug("[VSM] visual state is changeing from ERROR!");
		
		handler.sendMessage(handler.obtainMessage(VisualState.SUBSCRIBED.ordinal()));
	}
	
	/**
	 * Resolves the resource id to text right away; the ERROR branch then renders that text as HTML
	 * with links enabled.
	 */
	public void setStateError(int stringId) {
		String errorMessage = purchaseFragment.getContext().getResources().getString(stringId);
		handler.sendMessage(handler.obtainMessage(VisualState.ERROR.ordinal(), errorMessage));
	}
	
	/**
	 * Carries no message text, so the error view keeps its previous contents.
	 */
	public void setStateError() {
		handler.sendMessage(handler.obtainMessage(VisualState.ERROR.ordinal()));
	}
	
	/**
	 * Applies a state synchronously; StateChangeHandler is the only caller shown, so it runs on
	 * the handler's thread. errorMessage is used only by ERROR, and the three date texts only by
	 * SUBSCRIBED.
	 */
	protected void setVisualState(VisualState state, String subscriptionStartDate, String subscriptionDueDate, String dueText, String errorMessage) {
		logger.debug(">> setVisualState newVisualState: {}, {} {}", state, (TextUtils.isEmpty(errorMessage) ? "" : "errorMessage:"),errorMessage);
		
		// ERROR is terminal. Every later state, including another ERROR, is ignored, and
		// OnVisualStateChanged is not called.
		if(purchaseFragment.visualState == VisualState.ERROR) { 
			logger.debug("Error exist, breaking, not setting new state.");
			return;
		}
		
		purchaseFragment.visualState = state;
		
		switch(state) {
		case BASIC:
			viewDescription.			setVisibility(View.VISIBLE);
			viewErrorMessage.			setVisibility(View.GONE);
			viewAlreadySubscribed.		setVisibility(View.GONE);
			viewProcessingTakesTime.	setVisibility(View.GONE);
			viewOrderInProgress.		setVisibility(View.GONE);
			
			purchaseFragment.setProgress(false);
			// Re-syncs the buy button with the checkbox each time BASIC is entered.
			setGoPremiumButtonEnabled(TOScehckBox.isChecked());
			break;
		case INPROGRESS:
			viewDescription.			setVisibility(View.GONE);
			viewErrorMessage.			setVisibility(View.GONE);
			viewAlreadySubscribed.		setVisibility(View.GONE);
			// Here the processing panel is shown and the progress indicator is turned off; only
			// WAITING_FOR_GATEWAY turns it on.
			viewProcessingTakesTime.	setVisibility(View.VISIBLE);
			viewOrderInProgress.		setVisibility(View.GONE);
			
			purchaseFragment.setProgress(false);
			break;
		case WAITING_FOR_GATEWAY:
			viewDescription.			setVisibility(View.GONE);
			viewErrorMessage.			setVisibility(View.GONE);
			viewAlreadySubscribed.		setVisibility(View.GONE);
			viewProcessingTakesTime.	setVisibility(View.GONE);
			viewOrderInProgress.		setVisibility(View.VISIBLE);

			purchaseFragment.setProgress(true);
			break;
		case SUBSCRIBED:
			viewDescription.			setVisibility(View.GONE);
			viewErrorMessage.			setVisibility(View.GONE);
			viewAlreadySubscribed.		setVisibility(View.VISIBLE);
			viewProcessingTakesTime.	setVisibility(View.GONE);
			viewOrderInProgress.		setVisibility(View.GONE);

			purchaseFragment.setProgress(false);
			// A null text leaves the previous value in place, which the no-argument
			// setStateSubscribed relies on.
			if(subscriptionStartDate != null) 	textViewStartDate.	setText(subscriptionStartDate);
			if(subscriptionDueDate != null) 	textViewDueDate.	setText(subscriptionDueDate);
			if(dueText != null)					textViewDueText.	setText(dueText);
			break;
		case ERROR:
			viewDescription.			setVisibility(View.GONE);
			viewErrorMessage.			setVisibility(View.VISIBLE);
			viewAlreadySubscribed.		setVisibility(View.GONE);
			viewProcessingTakesTime.	setVisibility(View.GONE);
			viewOrderInProgress.		setVisibility(View.GONE);

			purchaseFragment.setProgress(false);
			if(errorMessage != null)			{
				// Parsed as HTML, then setupTextViewWithLinks is applied so embedded anchors can
				// be used.
				textViewErrorMessage.setText(Html.fromHtml(errorMessage));
				DialogUtils.setupTextViewWithLinks(textViewErrorMessage);
			}
			break;
		}
		
		// Reached only when a state was actually applied.
		purchaseFragment.OnVisualStateChanged(state);
	}
	
	/**
	 * Reads the fragment's field, so it reflects only messages already handled, not ones still
	 * queued.
	 */
	public VisualState getVisualState() {
		return purchaseFragment.visualState;
	}
	
	
	/* internal handler class for state changes */
	final class StateChangeHandler extends Handler {	
		/**
		 * Maps msg.what back to a state and unpacks the payload by type: a Bundle for SUBSCRIBED,
		 * a String for ERROR. A payload of any other type is treated as absent. States other than
		 * ERROR pass an empty error message, which setVisualState only logs.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(visualStateArray[msg.what]) {
				case BASIC: 
					setVisualState(VisualState.BASIC, null, null, null, ""); 
					break;
				case INPROGRESS:
					setVisualState(VisualState.INPROGRESS, null, null, null, ""); 
					break;
				case WAITING_FOR_GATEWAY:
					setVisualState(VisualState.WAITING_FOR_GATEWAY, null, null, null, ""); 
					break;
				case SUBSCRIBED:
					String startDate = null, dueDate = null, dueText = null;
					if(msg.obj instanceof Bundle) { 
						Bundle b = (Bundle)msg.obj;
						startDate = b.getString(START_DATE);
						dueDate = b.getString(DUE_DATE);
						dueText = b.getString(DUE_TEXT);
					}					
					setVisualState(VisualState.SUBSCRIBED, startDate, dueDate, dueText, ""); 
					break;
				case ERROR:
					String errorMessage = null;
					if(msg.obj instanceof String) { 
						errorMessage = (String)msg.obj; 
					}
					setVisualState(VisualState.ERROR, null, null, null, errorMessage); 
					break;
				default:
					break;
				}
			} catch(Exception e) {
			}
		}	
	}
}
