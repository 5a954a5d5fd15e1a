/*
 * Base class for the job run behind ProgressDialogFragment. Subclasses implement runJob and call
 * setResult; run then marks the job finished and reports to the attached fragment. If no fragment
 * is attached at that moment, the result waits until setFragment attaches one. Both paths lock on
 * the thread, so a finish and an attach cannot miss each other.
 */
package tv.velbedex.velbedex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProgressDialogFragmentThread extends Thread {

	private final static Logger logger = LoggerFactory
			.getLogger(ProgressDialogFragmentThread.class);

	protected ProgressDialogFragment fragment = null;

	private volatile boolean finished = false;

	/**
	 * If the job never calls setResult, it reports RESULT_CANCELED with null data.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	private Intent resultData;
	private Bundle arguments;

	public final void setArguments(Bundle arguments) {
		this.arguments = arguments;
	}

	protected abstract void runJob(Bundle arguments);

	protected final void setResult(int resultCode) {
		this.resultCode = resultCode;
	}

	protected final void setResult(int resultCode, Intent resultData) {
		this.resultCode = resultCode;
		this.resultData = resultData;
	}

	@Override
	public void run() {
		runJob(arguments);
		onFinished();
	}

	private void iAmFinished() {
		synchronized (this) {
			if (fragment != null) {
				fragment.onJobFinished(resultCode, resultData);
			}
		}
	}

	private void onFinished() {
		synchronized (this) {
			finished = true;
			iAmFinished();
		}
	}

	public void setFragment(ProgressDialogFragment fragment) {
		synchronized (this) {
			this.fragment = fragment;

			if ((finished) && (fragment != null)) {
				iAmFinished();
			}
		}
	}

}
