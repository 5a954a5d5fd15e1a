/*
 * Shows one downloaded logo image in a LogoLayout, anchored at its bottom-right corner, and
 * forwards clicks on it to a replaceable listener. updateLogos hides the logo view and cancels any
 * pending download. Then, for each entry where isVelbedexLogo is false, it sets alignment and
 * margin and starts an AsyncTask that fetches the image over HTTP. The view becomes visible only
 * after a bitmap is decoded; the bitmap, the click handler and the visibility are then applied on
 * the UI thread. The layout and the current task are state shared across calls.
 */
package tv.velbedex.player.android.internal.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.MoreObjects;
import quince.Optional;

import tv.velbedex.player.R;
import tv.velbedex.player.api.LogoClickListener;
import tv.velbedex.ums.InboundUmsMessage.Logo;

public class LogoHandler {
	private static final Logger logger = LoggerFactory.getLogger(LogoHandler.class);
	private static final int LOGO_READ_TIMEOUT_MILLIS = 3000;
	private static final int LOGO_CONNECT_TIMEOUT_MILLIS = 5000;
	private static final int LOGO_MARGIN_UNITS_PER_SCREEN_HEIGHT = 200;

	private LogoLayout layout;

	/**
	 * Starts as a no-op so clicks never reach a null listener; the click handler reads this field
	 * at click time, so a later replacement also applies to a logo already shown.
	 */
	private LogoClickListener logoClickListener = new NoOpLogoClickListener();

	/**
	 * Holds only the most recent download; null until the first logo with a URL arrives.
	 */
	private AsyncTask<Void, Void, Optional<Bitmap>> downloadLogoTask;

	public LogoHandler(LogoLayout layout) {
		this.layout = layout;
	}

	/**
	 * The view is hidden first, so an absent or empty list leaves it hidden. Every non-velbedex
	 * logo targets the same view, and each new download cancels an unfinished earlier one, so the
	 * last logo wins.
	 */
	public void updateLogos(Optional<List<Logo>> newLogoList) {
		hideAllLogos();
		cancelUnfinishedDownload();
		if(newLogoList.isPresent()) {
			for(Logo logo : newLogoList.get()) {
				if(logo.isVelbedexLogo()) {
					continue;
				}
				final int viewId = R.id.custom_logo;

				alignLogo(viewId, logo);
				setLogoImageFromUrl(viewId, logo);
			}
		}
	}

	public void setLogoClickListener(LogoClickListener somelogoClickListener) {
		// Passing null restores the no-op listener.
		logoClickListener = MoreObjects.firstNonNull(somelogoClickListener, new NoOpLogoClickListener());
	}

	private void alignLogo(int viewId, Logo logo) {
		int convertedMargin = convertMargin(logo.margin);
		layout.alignLogo(viewId, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM, convertedMargin);
	}

	/**
	 * The margin is in units where the longer screen side, in dp, spans 200: a 1920-pixel side at
	 * density 2 is 960 dp, so a margin of 10 becomes 48, which LogoLayout then scales again by
	 * view size.
	 */
	private int convertMargin(int margin) {
		final DisplayMetrics dm = layout.getContext().getResources().getDisplayMetrics();
		final int pixelWidth = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		final float dpWidth = pixelWidth / dm.density;
		return (int) ((dpWidth * margin) / ((float) LOGO_MARGIN_UNITS_PER_SCREEN_HEIGHT));
	}

	private void setLogoImageFromUrl(final int viewId, final Logo logo) {
		if (logo.url.isPresent()) {
			// Cancelling here too means a later logo in the same list replaces an earlier logo's
			// download.
			cancelUnfinishedDownload();

			downloadLogoTask = new AsyncTask<Void, Void, Optional<Bitmap>>() {
				@Override
				protected Optional<Bitmap> doInBackground(Void... nothing) {
					return downloadBitmap(logo.url.get());
				}
				@Override
				protected void onPostExecute(Optional<Bitmap> logoImage) {
					// Runs on the UI thread, and a cancelled AsyncTask never reaches
					// onPostExecute, so a superseded download cannot show its image; an absent
					// result leaves the view hidden.
					if (logoImage.isPresent()) {
						applyBitmap(viewId, logoImage.get());
						applyClickUrl(viewId, logo);
						showLogo(viewId);
					}
				}
			}.execute();
		}
	}

	private void cancelUnfinishedDownload() {
		// cancel(true) also interrupts the worker thread if it is blocked in I/O.
		if (downloadLogoTask != null && downloadLogoTask.getStatus() != AsyncTask.Status.FINISHED)
			downloadLogoTask.cancel(true);
	}

	private Optional<Bitmap> downloadBitmap(URI logoUrl) {
		Optional<Bitmap> logoImage;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) logoUrl.toURL().openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setReadTimeout(LOGO_READ_TIMEOUT_MILLIS);
			connection.setConnectTimeout(LOGO_CONNECT_TIMEOUT_MILLIS);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.connect();
			final int responseCode = connection.getResponseCode();
			// A body that cannot be decoded makes decodeStream return null, which becomes absent;
			// an HTTP error status makes getInputStream throw, and the catch also turns that into
			// absent.
			logoImage = Optional.fromNullable(BitmapFactory.decodeStream(connection.getInputStream()));
		}
		catch (IOException e) {
			logger.warn("Logo download failed :(", e);
			logoImage = Optional.absent();
		}
		finally {
			// The connection is released on both the success and the failure path.
			if (connection != null)
				connection.disconnect();
		}
		return logoImage;
	}

	private void applyBitmap(final int viewId, Bitmap bitmap) {
		DisplayMetrics dm = layout.getContext().getResources().getDisplayMetrics();
		// Bitmap pixels are treated as dp, so a 100x50 image at density 2 is scaled to 200x100
		// before the layout applies its own scaling by view size.
		final int targetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap.getWidth(), dm);
		final int targetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap.getHeight(), dm);
		bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
		layout.setLogoImage(viewId, bitmap);
	}

	private void applyClickUrl(int viewId, final Logo logo) {
		if (!logo.clickUrl.isPresent()) {
			if(!logo.isVelbedexLogo())
				logger.warn("logo.clickurl == null");
			// Clearing the listener keeps a click handler from an earlier logo off the reused
			// view.
			layout.setOnLogoClickListener(viewId, null);
			return;
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoClickListener.onLogoClick(logo.clickUrl.get());
			}
		};
		layout.setOnLogoClickListener(viewId, listener);
	}

	private void hideAllLogos() {
		layout.toggleLogo(R.id.custom_logo, false);
	}

	private void showLogo(int logoId) {
		layout.toggleLogo(logoId, true);
	}
	
	/**
	 * Default listener used when none is set or null is passed.
	 */
	static final class NoOpLogoClickListener implements LogoClickListener {
		private NoOpLogoClickListener() {}

		@Override
		public final void onLogoClick(URI logoClickUrl) {}
	}
}
