package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;

import tv.velbedex.channel.Channel;
import tv.velbedex.velbedex.screens.details.VideoDetailsActivity;

/**
 * The phone video details screen: VideoDetailsActivity for one own recorded video.
 */
public class PhoneVideoDetails extends VideoDetailsActivity {

    public static Intent createIntent(final Context context, Channel channel) {
        return VideoDetailsActivity.createIntent(context, channel).setClass(context, PhoneVideoDetails.class);
    }
}
