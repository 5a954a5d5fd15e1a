/*
 * Receives subtitle data for output. NoOpDelegate ignores it and serves as the shared default
 * until a real subtitle view exists.
 */
package tv.velbedex.player.android.internal.player;

import tv.velbedex.player.internal.mediaplayer.SubtitleHolder;

interface SubtitleOutputDelegate {
    void onSubtitles(SubtitleHolder subtitleHolder);

    final class NoOpDelegate implements SubtitleOutputDelegate {
        static final SubtitleOutputDelegate INSTANCE = new NoOpDelegate();

        @Override
        public final void onSubtitles(SubtitleHolder subtitleHolder) {
            // no op
        }
    }
}
