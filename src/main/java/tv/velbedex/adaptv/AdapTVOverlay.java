/*
 * Shows the ad's remaining time as an overlay bar. When premium membership is enabled in the app
 * config, it also shows a go-premium button that opens the purchase screen: an activity on phones,
 * a fragment on tablets.
 */
package tv.velbedex.adaptv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import javax.inject.Inject;

import tv.velbedex.android.Assert;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.market.MarketPurchaseActivity;
import tv.velbedex.market.MarketPurchaseFragmentCompat;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.configurations.AppConfig;

@TargetApi(11)
public class AdapTVOverlay
		extends
			FrameLayout
		implements
			AdapTVHelper.UpdatableAdBar {

	/**
	 * Only used on tablets; it must be set through setFragmentManager before the button is clicked
	 * there, or the assertion fails.
	 */
	private FragmentManager fragmentManager = null;
	private Intent goPremiumIntent;

	private TextView textRemaining;
	private Button buttonGoPremium;

	@Inject AppConfig appConfig;
	
	public AdapTVOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DI.inject(this);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so the layout's root becomes a child of this
		// frame.
		addView(inflater.inflate(R.layout.adaptv_overlay, null));

		goPremiumIntent = MarketPurchaseActivity.createIntent(context);

		textRemaining = (TextView)findViewById(R.id.textViewMainLine);
		
		buttonGoPremium = (Button)findViewById(R.id.buttonGoPremium);

		// appConfig is read here, so DI.inject must have run before this check.
		if (appConfig.premiumMembershipEnabled())
		{
			buttonGoPremium.setVisibility(View.VISIBLE);
			buttonGoPremium.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						// User interface types other than Phone and Tablet leave the click without
						// effect.
						switch(HWDep.getUserInterface())
						{
							case Phone:
								v.getContext().startActivity(goPremiumIntent);
								break;
							case Tablet:
								Assert.assertTrue("if used on tablet, a fragmentManager has to be provided", fragmentManager != null);
								MarketPurchaseFragmentCompat.showInstance(fragmentManager);
								break;
						}
					}
				}
			);
		}
		else
		{
			buttonGoPremium.setVisibility(View.GONE);
		}
		
	}

    public AdapTVOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdapTVOverlay(Context context) {
		this(context, null);
	}

	public void setFragmentManager(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void setRemainingTime(int milisec) {
		// Integer division truncates: 18999 ms shows as 18, and anything under 1000 shows as 0.
		textRemaining.setText(String.format(getContext().getString(R.string.adap_resuming), milisec/1000));
	}

}
