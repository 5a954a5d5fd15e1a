package tv.velbedex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * General utilities.
 */
public class Util {
  private Util() {
  }

  /** We keep an MD5 encoder for each thread, to avoid creating unneeded objects. */
  private static final ThreadLocal<MD5> md5 = new ThreadLocal<MD5>() {
    @Override
    protected MD5 initialValue() {
      return new MD5();
    }
  };

  /**
   * Creates the MD5 hash of the String passed.
   * @param toHashed
   * @return String that's made with MD5
   */
  public static String md5(final String toHashed) {
    final MD5 md5 = Util.md5.get();
    md5.init();
    final char[] toHashedArray = toHashed.toCharArray();
    md5.update(toHashedArray, toHashedArray.length);
    md5.md5final();
    return md5.toHexString().toString();
  }

  /**
   * Shows a popup dialog with a message, "Yes" and "No" buttons to choose from.
   * Calls the event if user chooses "Yes".
   */
  public static void showPopupDialog(Context context, int messageID, int yesID, int noID, final Runnable event) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder
        .setMessage(messageID)
        .setCancelable(true)
        .setPositiveButton(yesID, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            event.run();
          }
        })
        .setNegativeButton(noID, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Opens the passed URL in an internet browser.
   */
  public static void openUrlInBrowser(Context context, String url) {
    Uri uri = Uri.parse(url);
    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse((uri.getScheme() != null ? uri.getScheme() : "http") + ":" + uri.getEncodedSchemeSpecificPart()));
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(browserIntent);
  }

  public static Either<IOException, InputStream> openAsset(Context context, String fileName) {
    try {
      return Success.create(context.getAssets().open(fileName));
    } catch (IOException e) {
      return Error.create(e);
    }
  }

  public static Either<IOException, String> toString(InputStream inputStream) {
    InputStreamReader reader = null;
    try {
      reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
      return Success.create(CharStreams.toString(reader));
    } catch (IOException e) {
      return Error.create(e);
    } finally {
      if (reader != null) try {
        reader.close();
      } catch (IOException ignored) { }
    }
  }

}
