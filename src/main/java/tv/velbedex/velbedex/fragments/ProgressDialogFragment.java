/*
 * Shows a progress dialog while a background job runs, then hands the job's result to a target
 * fragment. newInstance records the label, the job class name and the job arguments. On each
 * onResume, startJob either creates and starts the job by reflection or reattaches the one held in
 * the static sThread; onPause detaches it. When the job ends it calls onJobFinished, which drops
 * sThread and then, on the UI thread, sends the result to the target fragment's onActivityResult
 * and dismisses.
 */
package tv.velbedex.velbedex.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogFragment extends DialogFragment {

	private static final String ARGKEY_THREADCLASSNAME = "ProgressDialogFragment_arg_threadclassname";
	private static final String ARGKEY_LABELRESID = "ProgressDialogFragment_arg_labelresid";
	private static final String ARGKEY_THREAD_ARGUMENTS = "ProgressDialogFragment_arg_thread_arguments";

	private static final Logger logger = LoggerFactory.getLogger(ProgressDialogFragment.class);

	/**
	 * Static so the running job outlives recreation of the fragment. Only one job is held at a
	 * time, across all instances; a cancelled one is let go and runs on unheard.
	 */
	static ProgressDialogFragmentThread sThread;
	
	public static ProgressDialogFragment newInstance(
			int labelResId,
			Class<? extends ProgressDialogFragmentThread> threadClass) {
		return newInstance(labelResId, threadClass, null);
	}
	
	public static ProgressDialogFragment newInstance(
			int labelResId, 
			Class<? extends ProgressDialogFragmentThread> threadClass,
			Bundle threadArguments) {
		ProgressDialogFragment result = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARGKEY_LABELRESID, labelResId);
		// Only the class name is stored because arguments must fit in a Bundle. The class needs a
		// no-argument constructor that Class.newInstance can reach.
		args.putString(ARGKEY_THREADCLASSNAME, threadClass.getName());
		// This may be null, as the two-argument overload passes; the job then receives null in
		// runJob.
		args.putBundle(ARGKEY_THREAD_ARGUMENTS, threadArguments);
		result.setArguments(args);
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		int labelResId = args.getInt(ARGKEY_LABELRESID);
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(labelResId));

		return progressDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		startJob();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A job the user cancelled is dropped, so the next dialog starts its own job.
		super.onCancel(dialog);

		if (sThread != null) {
			sThread.setFragment(null);
			sThread = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (sThread != null) {
			// While detached, a job that ends only marks itself finished. Its result waits in the
			// thread until onResume calls setFragment again.
			sThread.setFragment(null);
		}
	}

    public void show(FragmentManager manager, String tag, Fragment targetFrag, int requestCode) {
        // The target and request code must be set before showing, because onJobFinished reads them
        // to route the result. With no target, the result is dropped and the dialog just closes.
        setTargetFragment(targetFrag, requestCode);
        logger.info("show, target fragment: {}", targetFrag);
		super.show(manager, tag);
	}

    public int show(FragmentTransaction transaction, String tag, Fragment targetFrag, int requestCode) {
        setTargetFragment(targetFrag, requestCode);
        logger.info("show, target fragment: {}", targetFrag);
        return super.show(transaction, tag);
    }

	private void startJob() {

		// A null sThread means no job is running, or the last one finished or was cancelled, so a
		// new one is made from the stored class name.
		if (sThread == null) {
			Bundle args = getArguments();

			String threadClassName = args.getString(ARGKEY_THREADCLASSNAME);
			try {
				sThread = ((Class<? extends ProgressDialogFragmentThread>) Class
						.forName(threadClassName)).newInstance();
			} catch (java.lang.InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}

			// The fragment is attached before start so that a job which finishes at once still has
			// a fragment to report to.
			sThread.setFragment(this);
			sThread.setArguments(args.getBundle(ARGKEY_THREAD_ARGUMENTS));
			sThread.start();
		} else {
			// Reattaching a finished job makes setFragment deliver its stored result right away.
			sThread.setFragment(this);
		}
	}

	public void onJobFinished(final int resultCode, final Intent resultData) {
		// Clearing sThread first lets the next dialog start a fresh job instead of reattaching
		// this finished one.
		if (sThread != null) {
			sThread.setFragment(null);
			sThread = null;
		}

		// This method is called on the job's thread, or on the main thread through onResume.
		// runOnUiThread covers both, so the target call and dismiss run on the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
                Fragment targetFrag = getTargetFragment();
                if(targetFrag != null) {
                    targetFrag.onActivityResult(getTargetRequestCode(), resultCode, resultData);
                }
				dismiss();
			}
		});
	}
}
