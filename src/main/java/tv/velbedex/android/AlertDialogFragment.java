package tv.velbedex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Alert dialog described by resource ids. Its result goes to the target fragment's
 * onActivityResult, under the request code given to the Builder.
 */
public final class AlertDialogFragment extends DialogFragment
{
  public static final int RESULT_POSITIVE = 1;
  public static final int RESULT_NEGATIVE = 2;
  private static final String KEY_PARAMS = "PARAMS";
  private boolean resultReported;


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Arguments are set only by Builder.show, so an instance created any other way has no Params
    // here.
    Params params = (Params)getArguments().getSerializable(KEY_PARAMS);
    AlertDialog.Builder b = builderFromParams(params);
    return b.create();
  }
  
  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
    // This runs on every dismissal; a result already reported by a button click is not reported
    // again.
    if(!resultReported)
    {
      reportResult(RESULT_NEGATIVE);
    }
  }

  void reportResult(int resultCode)
  {
    // A target fragment is required. The result Intent is always null, so only the request and
    // result codes carry information.
    resultReported = true;
    getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
  }

  private AlertDialog.Builder builderFromParams(Params params) {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    // Ids of zero or less count as unset. Params fields default to 0, so anything not set on the
    // Builder is left out of the dialog.
    if(needsParam(params.titleResId))
    {
      b.setTitle(params.titleResId);
    }
    if(needsParam(params.iconResId))
    {
      b.setIcon(params.iconResId);
    }
    if(needsParam(params.messageResId))
    {
      b.setMessage(params.messageResId);
    }
    // This defaults to false when the Builder never calls setCancelable.
    b.setCancelable(params.cancelable);
    if(needsParam(params.positiveButtonTextResId))
    {
      b.setPositiveButton(params.positiveButtonTextResId, new Dialog.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          reportResult(RESULT_POSITIVE);
          dismiss();
        }
      });
    }
    if(needsParam(params.negativeButtonTextResId))
    {
      b.setNegativeButton(params.negativeButtonTextResId, new Dialog.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          reportResult(RESULT_NEGATIVE);
          dismiss();
        }
      });
    }
    return b;
  }

  private boolean needsParam(int param)
  {
    return param > 0;
  }
  /**
   * Dialog configuration, set with the builder methods, then passed to the Fragment through its
   * arguments by {@link AlertDialogFragment.Builder#show()}.
   */
  static class Params implements Serializable
  {
    int messageResId;
    boolean cancelable;
    int positiveButtonTextResId;
    int negativeButtonTextResId;
    int titleResId;
    int iconResId;
  }

  public final static class Builder
  {
    /**
     * Passed as the request code when the receiver ignores it. The target still gets the callback.
     */
    public static final int DONT_CARE_REQUEST_CODE = -1;
    private final Params params = new Params();
    private final Fragment targetFragment;
    private final int requestCode;
    private final String tag;

    /**
     * Can be created with any Fragment that can call getFragmentManager, like a normal UI
     * Fragment, or a Retained Fragment.
     * @param targetFragment can be on any level of the hierarchy
     * @param requestCode will be passed back to the target Fragment's callback when the dialog is dismissed, you can give any
     * arbitrary number if you don't care and can pass {@link #DONT_CARE_REQUEST_CODE}
     */
    public Builder(Fragment targetFragment, int requestCode, String tag)
    {
      this.targetFragment = targetFragment;
      this.requestCode = requestCode;
      this.tag = tag;
    }

    public Builder setMessage(int messageResId)
    {
      params.messageResId = messageResId;
      return this;
    }

    public Builder setCancelable(boolean cancelable)
    {
      params.cancelable = cancelable;
      return this;
    }

    public Builder setPositiveButton(int textResId)
    {
      params.positiveButtonTextResId = textResId;
      return this;
    }

    public Builder setNegativeButton(int textResId)
    {
      params.negativeButtonTextResId = textResId;
      return this;
    }

    public Builder setTitle(int textResId)
    {
      params.titleResId = textResId;
      return this;
    }

    public Builder setIcon(int textResId) {
      params.iconResId = textResId;
      return this;
    }

    public AlertDialogFragment show()
    {
      AlertDialogFragment fragment = new AlertDialogFragment();
      Bundle args = new Bundle();
      // Params travels by serialization in the arguments bundle, so the dialog can be rebuilt from
      // it after the fragment is recreated.
      args.putSerializable(AlertDialogFragment.KEY_PARAMS, params);
      fragment.setArguments(args);
      fragment.setTargetFragment(targetFragment, requestCode);
      // Uses the target's FragmentManager, so the target fragment must be attached when show is
      // called.
      fragment.show(targetFragment.getFragmentManager(), tag);
      return fragment;
    }
  }
}
