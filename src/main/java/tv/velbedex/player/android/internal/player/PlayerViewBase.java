/*
 * Player view with a default 16:9 aspect frame. It inflates its layout and fills the
 * player_surface container with a TextureView and a SubtitleView above it. When the texture
 * becomes available, it wraps it in a Surface, stores it and tells the current
 * RenderSurfaceListener. On teardown it notifies that listener and releases the Surface. A newly
 * set listener is told the current state at once, and subtitle cues reach the SubtitleView through
 * the delegate installed when that view is built.
 */
package tv.velbedex.player.android.internal.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.SubtitleView;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.MoreObjects;
import quince.Verify;

import tv.velbedex.player.R;
import tv.velbedex.player.android.internal.mediaplayer.exo.ExoSubtitleHolder;
import tv.velbedex.player.android.internal.ui.AspectFrameLayout;
import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.internal.RenderSurfaceListener;
import tv.velbedex.player.internal.mediaplayer.SubtitleHolder;

public class PlayerViewBase extends AspectFrameLayout implements PlayerView<Surface> {
    private final static Logger logger = LoggerFactory.getLogger(PlayerViewBase.class);

    private final static boolean SURFACE_VIEW = false;
    private final static double ASPECT_RATIO_16_9 = 16d / 9d;
    private static final RenderSurfaceListener<Surface> NOOP_LISTENER = new RenderSurfaceListener.NoOpRenderSurfaceListener<>();

    /**
     * Never null, because a null argument is replaced by NOOP_LISTENER, so callbacks need no
     * checks.
     */
    private RenderSurfaceListener<Surface> renderSurfaceListener = NOOP_LISTENER;
    /**
     * Non-null only between texture availability and destruction.
     */
    @Nullable
    private Surface surface = null;
    private SubtitleOutputDelegate subtitleDelegate = SubtitleOutputDelegate.NoOpDelegate.INSTANCE;

    @SuppressWarnings("WeakerAccess")
    public PlayerViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.playerview, this, true);
        createSurface();
        setAspectRatio(ASPECT_RATIO_16_9);
    }

    private void createSurface() {
        final View surfaceView = createViewSurface();
        final ViewGroup surfaceHolder = (ViewGroup) findViewById(R.id.player_surface);
        // The container first loses any existing children, and the SubtitleView is added after the
        // TextureView so that FrameLayout draws subtitles on top of the video.
        surfaceHolder.removeAllViews();
        surfaceHolder.addView(surfaceView);
        surfaceHolder.addView(createSubtitleView());
    }

    private View createViewSurface() {
        final TextureView textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(new SurfaceTextureListener());
        textureView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return textureView;
    }

    private View createSubtitleView() {
        final SubtitleView subtitleView = new SubtitleView(getContext());
        subtitleView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();
        // Replaces the no-op delegate; only ExoSubtitleHolder input is accepted, and any other
        // type fails verification.
        subtitleDelegate = new SubtitleOutputDelegate() {
            @Override
            public void onSubtitles(SubtitleHolder subtitleHolder) {
                Verify.verify(subtitleHolder instanceof ExoSubtitleHolder);
                subtitleView.onCues(((ExoSubtitleHolder) subtitleHolder).getSubtitles());
            }
        };
        return subtitleView;
    }

    @Override
    public void setRenderSurfaceListener(@Nullable RenderSurfaceListener<Surface> renderSurfaceListener) {
        // The outgoing listener is always told the surface is gone. The new one then replays the
        // current state: with a live surface it gets onSurfaceAvailable(surface), without one
        // onSurfaceDestroyed.
        this.renderSurfaceListener.onSurfaceDestroyed();
        this.renderSurfaceListener = MoreObjects.firstNonNull(renderSurfaceListener, NOOP_LISTENER);
        if (surface != null)
            this.renderSurfaceListener.onSurfaceAvailable(surface);
        else
            this.renderSurfaceListener.onSurfaceDestroyed();
    }

    SubtitleOutputDelegate getSubtitleDelegate() {
        return subtitleDelegate;
    }

    @Override
    public void resetAspectRatio() {
        setAspectRatio(ASPECT_RATIO_16_9);
    }

    class SurfaceHolderListener implements SurfaceHolder.Callback, ListenerBase {
        private SurfaceHolderListener() {}

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surface = holder.getSurface();
            renderSurfaceListener.onSurfaceAvailable(surface);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            renderSurfaceListener.onSurfaceDestroyed();
            surface = null;
        }
    }

    class SurfaceTextureListener implements TextureView.SurfaceTextureListener, ListenerBase {
        private SurfaceTextureListener() {}

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Each time the texture becomes available it is wrapped in a new Surface, which is
            // released in onSurfaceTextureDestroyed.
            PlayerViewBase.this.surface = new Surface(surface);
            renderSurfaceListener.onSurfaceAvailable(PlayerViewBase.this.surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The listener is notified before release so that it stops using the Surface while it
            // is still valid. Returning true lets the TextureView release the SurfaceTexture
            // itself.
            renderSurfaceListener.onSurfaceDestroyed();
            if (PlayerViewBase.this.surface != null)
                PlayerViewBase.this.surface.release();
            PlayerViewBase.this.surface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    interface ListenerBase {}
}
