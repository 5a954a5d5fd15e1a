/*
 * Builds one featured upcoming-broadcast banner inside a given RelativeLayout and shows the
 * channel title, a friendly start time and an image. It wires remind and cancel buttons through a
 * RemindController and a VisibilityAlternatingAdapter. Image taps report this banner's position
 * and channel to the listener. The image comes from the loader's cache at once when available, or
 * later through a Handler post. dismiss hides the banner and releases the adapter, pending loads
 * and bitmap.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.contentcache.VisibilityAlternatingAdapter;
import tv.velbedex.controller.RemindController;
import tv.velbedex.controller.RemindControllerParent;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.velbedex.fragments.FUCTouchHandler;
import tv.velbedex.velbedex.util.Util;
import tv.velbedex.utils.cache.ImageLoaderClient;

public class ImageBanner implements View.OnClickListener
{

	/**
	 * onImageLoaded may arrive off the UI thread, so the bitmap is posted through handler to the
	 * thread that built the banner.
	 */
	private final ImageLoaderClient imageLoader = new ImageLoaderClient(this)
	{

		@Override
		public void onImageLoaded(String url, final Bitmap bm)
		{
			if (handler != null)
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						if (image != null)
						{
							image.setImageBitmap(bm);
						}
					}

				});
			}
		}
	};

	private Context context;
	private Channel channel;
	private RemindController remindController;
	private InfiniteViewPagerListener listener;
	private VisibilityAlternatingAdapter vaa;
	private int position;
	private Handler handler;

	private View view;
	private ImageView image;

	public ImageBanner(RemindControllerParent parent, int position, Channel channel, InfiniteViewPagerListener listener, RelativeLayout root)
	{
		this.context = parent.getContext();
		this.channel = channel;
		this.listener = listener;
		this.position = position;

		// Bound to the constructing thread's Looper, so the constructor must run on a thread that
		// has one, normally the UI thread.
		handler = new Handler();

		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a root attaches the layout and returns the root, so view is the passed
		// RelativeLayout and later lookups search all of it.
		view = vi.inflate(R.layout.featured_upcoming_banner, root);

		TextView title = (TextView)view.findViewById(R.id.textview_title);
		image = (ImageView)view.findViewById(R.id.image);

		View details = view.findViewById(R.id.videoActionBanner);
		TextView second = (TextView)view.findViewById(R.id.textview_second_line);

		if (details != null)
		{
			details.setBackgroundResource(R.drawable.bg_feat_overlay);
		}

		if (title != null)
		{
			title.setText(channel.getTitle());
		}

		if (second != null)
		{
			second.setText(Util.getFriendlyTimeForUpcomingBroadcast(channel.getDate(), view.getContext()));
		}

		if (image != null)
		{
			// Casts without a check; any Channel that is not an UpcomingChannel throws
			// ClassCastException here.
			String url = ((UpcomingChannel)channel).getFeaturedChannelImageUrl();
			// On a null result the image stays empty until onImageLoaded delivers a bitmap.
			Bitmap bm = imageLoader.getImage(url);
			if (bm != null)
			{
				image.setImageBitmap(bm);
			}
			image.setOnClickListener(this);
		}

		// Unlike the views above, these buttons are used without null checks, so the layout must
		// contain both.
		Button remindMeButton = (Button)view.findViewById(R.id.button_remind_me);
		Button cancelButton = (Button)view.findViewById(R.id.button_cancel_remind_me);
		remindMeButton.setBackgroundResource(R.color.btn_bg_featured_upcoming_banner);
		cancelButton.setBackgroundResource(R.color.btn_bg_featured_upcoming_banner);
		remindController = new RemindController(parent, remindMeButton, cancelButton);
		remindController.setEvent(channel);

		// One handler is shared by both buttons and tied to the parent's auto-advancer.
		FUCTouchHandler touchHandler = new FUCTouchHandler(parent.getAutoAdvancer());
		remindMeButton.setOnTouchListener(touchHandler);
		cancelButton.setOnTouchListener(touchHandler);
		// Takes both buttons, the channel id and the remind controller; dismiss clears it.
		vaa = new VisibilityAlternatingAdapter(ProviderConsts.CONTENT_URI, ProviderConsts.ContentType.attended, view.getContext(), cancelButton, remindMeButton, channel.getId(), remindController);
	}

	@Override
	public void onClick(View v)
	{
		if (listener != null)
		{
			listener.onPageSelected(position, channel);
		}
	}

	/**
	 * Hides the whole root view passed to the constructor, stops outstanding image requests and
	 * drops the shown bitmap.
	 */
	public void dismiss()
	{
		if (vaa != null)
		{
			vaa.clear();
		}
		view.setVisibility(View.GONE);
		imageLoader.removeAllRequests();
		image.setImageBitmap(null);
	}

}
