/*
 * Chat row view that shows one message: a relative time, linkified text, and a profile picture
 * placed in either the owner or the user image slot. The owner flag must be set before
 * setProfilePic, because the slot is chosen from it. Pictures come through an ImageRequester bound
 * to this view. A cached bitmap returned by getImage is shown at once, and a bitmap delivered
 * later to onImageLoaded is posted to the UI thread.
 */
package tv.velbedex.velbedex.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.util.Util;
import tv.velbedex.utils.image.ImageRequester;

public class ChatListItemView extends LinearLayout {
	private static final Logger logger = LoggerFactory.getLogger(ChatListItemView.class);

	private boolean mIsOwner = false;

	private final ImageRequester imageLoader = new ImageRequester(this) {

		@Override
		public void onImageLoaded(final String url, final Bitmap bitmap) {

			// A null bitmap is ignored, leaving the default icon in place. post() queues the
			// update on this view's UI thread, and the slot is looked up only when the runnable
			// runs, so it follows the owner flag in effect at that moment.
			if( bitmap != null) {
				post( new Runnable() {

					@Override
					public void run() {
						ImageView imageView = getProfilePicView();
						imageView.setImageBitmap(bitmap);
					}

				});
			}
		}
	};

	public ChatListItemView(Context context) {
		super(context);
	}

	public ChatListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ChatListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageView getProfilePicView() {

		return (mIsOwner) ? (ImageView)findViewById(R.id.profile_pic_owner) : (ImageView)findViewById(R.id.profile_pic_user);

	}

	public void setIsOwner(boolean isOwner) {
		mIsOwner = isOwner;
	}

	public void setTimeStamp(String timeStamp) {

		String strTimeAgo = "";
		String strTimeStamp = timeStamp;

		try {
			// The timestamp must be decimal text that parses as a long. Null or non-numeric text
			// such as "abc" throws NumberFormatException, which is logged, and the time label is
			// set to empty.
			Long lTimeMs = Long.parseLong(strTimeStamp);
			strTimeAgo = Util.getFriendlyTimeForChat(lTimeMs, getContext());

		} catch (NumberFormatException ex) {
			strTimeAgo = "";
			logger.error("can't parse: {}", strTimeStamp, ex);

		}
		TextView view = (TextView) findViewById(R.id.chat_timestamp);
		view.setText(strTimeAgo);
	}

	public void setProfilePic(String profilePicUrl) {
		ImageView imageView;

		// After this branch exactly one of the two image slots is visible, chosen by mIsOwner.
		if(mIsOwner) {
			imageView = (ImageView) findViewById(R.id.profile_pic_owner);
			findViewById(R.id.profile_pic_owner).setVisibility(View.VISIBLE);
			findViewById(R.id.profile_pic_user).setVisibility(View.GONE);
		} else {
			imageView = (ImageView) findViewById(R.id.profile_pic_user);
			findViewById(R.id.profile_pic_user).setVisibility(View.VISIBLE);
			findViewById(R.id.profile_pic_owner).setVisibility(View.GONE);
		}

		// The view is reset to the default icon with no background first, so a reused row never
		// keeps the previous message's picture when this URL is empty or not cached.
		imageView.setImageDrawable( getContext().getResources().getDrawable( R.drawable.ic_chat_default) );
		imageView.setBackgroundResource(0);

		if (!Strings.isNullOrEmpty(profilePicUrl)) {
			imageView.setImageDrawable( getContext().getResources().getDrawable( R.drawable.ic_chat_default) );

			Bitmap cachedBitmap = imageLoader.getImage(profilePicUrl);
			if (cachedBitmap != null) {
				imageView.setImageBitmap(cachedBitmap);
			}
		}
	}

	public void setMessage(String message) {
		// Linkify runs after setText because it scans the text already in the view. With
		// Linkify.ALL it turns web URLs, e-mail addresses, phone numbers and map addresses into
		// clickable spans.
		TextView view = (TextView) findViewById(R.id.chat_msg);
		view.setLinksClickable(true);
		view.setText(message);
		android.text.util.Linkify.addLinks(view, android.text.util.Linkify.ALL);
	}
}
