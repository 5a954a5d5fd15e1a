/*
 * Callbacks a player uses to report progress, video geometry, decoder health, buffering, viewer
 * counts, errors, age locks, resumption and rejections to its host.
 */
package tv.velbedex.library.player;

import android.view.SurfaceView;

import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.UMSRejectReason;

public interface IPlayerListener {
  void timeCounterChanged(int position, int duration);

  void setMovieGeometry(int videoWidth, int videoHeight, SurfaceView surface);

  /**
   * Both decoder statuses arrive together in one call, along with the boolean flag.
   */
  void onDecoderStatus(boolean audio, DecoderStatus audioStatus, DecoderStatus videoStatus);

  void bufferingProgress(int percent);

  void onBufferUnderrun();

  void onVideoEnded();

  void onViewerCountChanged(boolean nonflash, int viewerNumbers);
  
  void onPlaybackError(PlaybackError playbackError);
  
  void onAgeLockChanged(int age);
  
  void onResumePlayback();
  
  void onUMSReject(UMSRejectReason reason);
}
