package tv.velbedex.velbedex;

import android.content.Context;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.data.PlaybackError;

/**
 * The title and description shown for a PlaybackError of the native player, with the same texts
 * as the tablet's PlayerWarning.
 */
public enum PlaybackErrorResource {
  UnsupportedFormat(R.string.tbl_player_unsupported_format, R.string.tbl_player_unsupported_format_details),
  ServerError(R.string.tbl_player_server_error, R.string.tbl_player_server_error_details),
  ConnectionError(R.string.tbl_player_connection_error, R.string.tbl_player_connection_error_details),
  EndOfPlayback(R.string.end_of_playback_title, R.string.end_of_playback),
  VideoNotFound(R.string.tbl_player_video_not_found, R.string.tbl_player_video_not_found_details);

  private final int titleResId;
  private final int descriptionResId;

  PlaybackErrorResource(int titleResId, int descriptionResId) {
    this.titleResId = titleResId;
    this.descriptionResId = descriptionResId;
  }

  public static PlaybackErrorResource get(PlaybackError error) {
    switch (error) {
      case GatewayError:
        return ServerError;
      case ConnectionError:
        return ConnectionError;
      case ChannelOffline:
        return EndOfPlayback;
      case MissingVideo:
        return VideoNotFound;
      case UnknownCodec:
      case FileFormatError:
      case OutOfMemory:
      default:
        return UnsupportedFormat;
    }
  }

  public String getTitleString(Context context) {
    return context.getString(titleResId);
  }

  public String getDescriptionString(Context context) {
    return context.getString(descriptionResId);
  }
}
