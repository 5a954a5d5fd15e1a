/*
 * Draws a two-bar yes/no vote result inside a layout whose children carry the voteYes, voteNo and
 * count ids. Construction reads the screen density and two format strings, and each setVotes call
 * sizes both bars as shares of a fixed maximum width, then writes the percentages and the total.
 */
package tv.velbedex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.velbedex.kombajn.core.R;

public class VoteDisplay extends RelativeLayout {

	private LinearLayout voteYes = null;
	
	/**
	 * Full bar width in density-independent units, multiplied by the density before it becomes
	 * pixels.
	 */
	private int voteMaxSize = 210;
	
	private LinearLayout voteNo = null;
	
	private TextView voteYesCount = null;
	
	private TextView voteNoCount = null;
	
	private TextView voteAllCount = null;
	
	private String voteCountFormat;
	
	private String voteTotalCountFormat;
	
	private double dpi = 1.0;
	
	private int voteYesSize = 0;
	
	private int voteNoSize = 0;
	
	private LinearLayout.LayoutParams yesParams;
	
	private LinearLayout.LayoutParams noParams;
	
	
	public VoteDisplay(Context context) {
		
		super(context);
		init();
		
	}

	public VoteDisplay(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		init();
	}
	
	private void init() {
		
		dpi = getResources().getDisplayMetrics().density;
		
		voteCountFormat = getResources().getString(R.string.vote_count_format);
		voteTotalCountFormat = getResources().getString(R.string.poll_votes_total);
		
	}
	
	public void setVotes(int yesCount, int noCount) {
		
		// Child views are looked up on the first call only, so the layout must already hold them
		// by then.
		if (voteYes == null) {
			voteYes = (LinearLayout)findViewById(R.id.voteYes);
			voteYesCount = (TextView)findViewById(R.id.voteYesCount);
			voteNo = (LinearLayout)findViewById(R.id.voteNo);
			voteNoCount = (TextView)findViewById(R.id.voteNoCount);
			voteAllCount = (TextView)findViewById(R.id.voteAllCount);
		}
		
		float votesYesPercent, votesNoPercent, votesSum=0;

		// Example: 3 yes and 1 no give a sum of 4 and shares of 0.75 and 0.25; at density 2.0 the
		// bars get 315 and 105 pixels and the texts show 75 and 25.
		votesSum = yesCount + noCount;
		
		votesYesPercent = yesCount / votesSum;
		votesNoPercent = noCount / votesSum;
		
		// With both counts zero the divisions give NaN; these branches then set zero widths, and
		// the int casts below turn NaN into 0.
		if (yesCount > 0) {
			voteYesSize = (int)(voteMaxSize * dpi * votesYesPercent);
		} else {
			voteYesSize = 0;
		}
		
		if (noCount > 0) {
			voteNoSize = (int)(voteMaxSize * dpi * votesNoPercent);
		} else {
			voteNoSize = 0;
		}
		
		yesParams = new LinearLayout.LayoutParams(voteYesSize, LinearLayout.LayoutParams.MATCH_PARENT);
		noParams = new LinearLayout.LayoutParams(voteNoSize, LinearLayout.LayoutParams.MATCH_PARENT);
		
		voteYes.setLayoutParams(yesParams);
		// Percentages are truncated, so 1 yes and 2 no show 33 and 66.
		voteYesCount.setText(String.format(voteCountFormat, (int)(votesYesPercent * 100)));
		
		voteNo.setLayoutParams(noParams);
		voteNoCount.setText(String.format(voteCountFormat, (int)(votesNoPercent * 100)));
		
		voteAllCount.setText(String.format(voteTotalCountFormat, (int)(votesSum)));
	}
}
