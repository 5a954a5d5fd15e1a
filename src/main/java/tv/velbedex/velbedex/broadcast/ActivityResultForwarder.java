package tv.velbedex.velbedex.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import quince.Strings;

import tv.velbedex.android.Assert;
import tv.velbedex.android.VelbedexActivity;

/**
 * Forwards onActivityResult() callbacks to a given fragment.
 *
 */
public final class ActivityResultForwarder {
	private final FragmentManager fragmentManager;
	private final String forwarderFragmentTag;
	private String sourceFragmentTag;

	/**
	 * Headless retained fragment. It receives the result as the source's target fragment and holds
	 * it until an activity is attached to deliver to.
	 */
	public final static class ActivityResultForwarderFragment extends Fragment {
		private boolean gotResult;
		private int requestCode;
		private int resultCode;
		private Intent data;
		private boolean cancelled = false;

		/**
		 * Cancels the forwarding like it never happened.
		 */
		public final void cancel() {
			this.cancelled = true;
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retained across configuration changes, so a result that arrives while the activity
			// is being recreated is kept rather than lost with the instance.
			setRetainInstance(true);
		}

		@Override
		public final void onAttach(Activity activity) {
			super.onAttach(activity);

			// A result that came in while detached is delivered on the next attach.
			if (gotResult) {
				tryForward();
			}
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
			this.gotResult = true;

			tryForward();
		}

		/**
		 * Delivers only while attached, then removes itself, so a result is forwarded at most
		 * once. When cancelled, nothing is delivered.
		 */
		private void tryForward() {
			if (cancelled) {
				return;
			}
			// Assumes the host is a VelbedexActivity. Any other host throws ClassCastException.
			VelbedexActivity activity = (VelbedexActivity) getActivity();
			if (activity != null) {
				activity.onActivityResultForwarder(requestCode, resultCode, data);
				getFragmentManager().beginTransaction()
						.remove(this)
							.commit();
			}
		}
	}

	public ActivityResultForwarder(FragmentManager fragmentManager, String forwarderFragmentTag) {
		this.fragmentManager = fragmentManager;
		this.forwarderFragmentTag = forwarderFragmentTag;
	}

	/**
	 * True if the forwarder fragment added by <code>forward()</code> is still present.
	 */
	public final boolean alive() {
		return fragmentManager.findFragmentByTag(forwarderFragmentTag) != null;
	}

	/**
	 * Registers a given fragment to receive onActivityResult() results.
	 *
	 * Only one fragment can receive results this way.
	 *
	 * Do not pass fragments that have their own target fragment.
	 *
	 * @param fragment Fragment that should receive result.
	 * @param requestCode requestCode to be passed to the activity.
	 * @return Fragment that we started for the purpose of receiving your results. You should
	 * start your activity for result on this fragment so it has a targetFragment that will
	 * receive the result if the activity is destroyed during execution.
	 */
	public final Fragment forward(Fragment fragment, int requestCode) {
		// The source's single target slot is about to be taken by the receiver.
		if (fragment.getTargetFragment() != null) {
			throw new IllegalStateException("A fragment cannot have multiple target fragments");
		}
		// The source tag is kept so cancel() can remove the source fragment. An untagged fragment
		// fails the assertion.
		sourceFragmentTag = fragment.getTag();
		Assert.assertTrue(!Strings.isNullOrEmpty(sourceFragmentTag));
		ActivityResultForwarderFragment receiver = new ActivityResultForwarderFragment();
		fragment.setTargetFragment(receiver, requestCode);
		fragmentManager
				.beginTransaction()
					.add(receiver, forwarderFragmentTag)
						.commit();
		// commit() is asynchronous, so alive() can return false until the transaction has
		// executed.
		return receiver;
	}

	/**
	 * Cancels the forwarding. From a certain point of view, it is like the
	 * forwarding never happened.
	 *
	 * Call if the registered fragment is removed or if it is going to be added again by a
	 * recently restored activity (have to unregister because that fragment instance is now
	 * stale).
	 */
	public final void cancel() {
		// Flushes pending transactions first, so a receiver added by a just-committed forward() is
		// found and removed.
		fragmentManager.executePendingTransactions();
		FragmentTransaction txn = fragmentManager.beginTransaction();
		ActivityResultForwarderFragment receiver =
				(ActivityResultForwarderFragment) fragmentManager.findFragmentByTag(forwarderFragmentTag);
		if (receiver != null) {
			receiver.cancel();
			txn.remove(receiver);
		}
		Fragment source = fragmentManager.findFragmentByTag(sourceFragmentTag);
		if (source != null) {
			// Any failure removing the source is swallowed, so the receiver's removal is still
			// committed.
			try {
				txn.remove(source);
			} catch (Exception e) {
			}
		}
		txn.commit();
	}
}
