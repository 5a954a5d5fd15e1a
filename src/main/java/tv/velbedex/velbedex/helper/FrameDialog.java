/*
 * Presents a ViewGroup that is already in the owner activity's layout as a dialog. show makes it
 * visible with an entry animation, and dismiss plays an exit animation and then hides it;
 * implementing DialogInterface lets platform click listeners be attached to its buttons. Buttons
 * are filled in from the layout's button container in call order. An optional auto-close timer
 * starts after the entry animation and dismisses the frame unless the user types in or touches a
 * chosen EditText. setAnimations must be called before show or dismiss, because both load the
 * stored ids as animation resources.
 */
package tv.velbedex.velbedex.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import tv.velbedex.velbedex.R;

public class FrameDialog implements DialogInterface {

	public static final String TAG = "FrameDialog";

	/**
	 * Set by show and cleared on the UI thread by dismiss; isVisible() also checks the attached
	 * animation.
	 */
	boolean isVisible;
	Activity ownerActivity = null;
	ViewGroup viewGroup = null;
	private ViewGroup buttonGroup = null;
	private ArrayList<Button> buttons = null;
	private int buttonWidth = 80;
	int resourceId = 0;
	Thread closeThread = null;
	int autoCloseTime = 0;
	Runnable onDismissRunnable = null;
	/**
	 * Set by a key or touch on autoCloseView while a timer thread exists, checked by that thread
	 * after its sleep, and reset at the end of dismiss.
	 */
	boolean isAutoCloseCancelled = false;
	View autoCloseView;
	private int inAnim;
	int outAnim = 0;

	public FrameDialog(int resId, Activity ownerActivity) {
		this.ownerActivity = ownerActivity;
		resourceId = resId;
		// resId is the id of a view in the activity's current layout, not a layout resource; that
		// view must contain the button container or construction throws.
		viewGroup = (ViewGroup)ownerActivity.findViewById(resId);
		buttonGroup = (ViewGroup)viewGroup.findViewById(R.id.frame_dialog_button_container);
		if (buttonGroup == null) {
			throw new RuntimeException("Frame dialog layout must contain 'R.id.frame_dialog_button_container' tag!");
		}
		buttons = new ArrayList<Button>();
		isVisible = false;
	}

	/**
	 * Wires a button found anywhere in the frame by id; a click dismisses first and then calls l
	 * with the button id as the which argument. A null listener leaves the button untouched.
	 */
	public void setCustomButton(final int buttonId, final DialogInterface.OnClickListener l) {
		Button b = (Button) viewGroup.findViewById(buttonId);
		if (l != null) {
			b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dismiss();
					l.onClick(FrameDialog.this, buttonId);
				}
			});
		}
	}
	
	public void setButton(final int buttonType, String label, final DialogInterface.OnClickListener l) {
		// Each call takes the next unused child of the container, so the nth call labels the nth
		// child; the container needs at least as many Button children as calls, and buttonType is
		// only passed back to the listener.
		Button b = (Button)buttonGroup.getChildAt(buttons.size());
		
		b.setVisibility(View.VISIBLE);
		b.setText(label);

		if (l != null) {
			b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dismiss();
					l.onClick(FrameDialog.this, buttonType);
				}
			});
		}
		buttons.add(b);
	}
	
	/**
	 * Resizes only the buttons added so far; buttons added later keep their layout width.
	 */
	public void setButtonWidth(int newWidth) {
		buttonWidth = newWidth;
		for (Button b : buttons) {
			b.setWidth(buttonWidth);
		}
	}
	
	/**
	 * time is in milliseconds, as passed to Thread.sleep, and 0 or less disables the timer. Key
	 * and touch events on view cancel a pending close but return false, so the view still handles
	 * them.
	 */
	public void setAutoCloseTime(int time, EditText view) {
		autoCloseView = view;
		autoCloseTime = time;
		if (view != null) {
			view.setOnKeyListener(new View.OnKeyListener() {
				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (closeThread != null) {
						isAutoCloseCancelled = true;
					}
					return false;
				}
			});
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (closeThread != null) {
						isAutoCloseCancelled = true;
					}
					return false;
				}
			});
		}
	}

	public void setAnimations(int inAnim, int outAnim) {
		this.inAnim = inAnim;
		this.outAnim = outAnim;
	}
	
	public void runOnDismiss(Runnable runnable) {
		onDismissRunnable  = runnable;
	}
	
	public void show() {
		viewGroup.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(ownerActivity, inAnim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {  }
			
			public void onAnimationRepeat(Animation animation) {   }
			
			public void onAnimationEnd(Animation animation) {
				if (autoCloseTime > 0) {
					if (autoCloseView != null) {
						autoCloseView.clearFocus();
					}
					// The timer runs off the UI thread, which is why dismiss posts its view work
					// to the UI thread. For example, autoCloseTime 3000 closes the frame 3 s after
					// the entry animation ends unless it is cancelled.
					closeThread = new Thread("FrameDialog-closeThread") {
						@Override
						public void run() {
							try {
								Thread.sleep(autoCloseTime);
								if (!isAutoCloseCancelled) {
									dismiss();
								}
							} catch (InterruptedException ex) {
								Log.d(TAG, "Sleep interrupted", ex);
							}
						}
					};
					closeThread.start();
				}
			}
		});
		viewGroup.startAnimation(anim);
		isVisible = true;
	}
	
	public void dismiss() {
		// Interrupting wakes a pending timer, so it logs and exits without dismissing again.
		if (closeThread != null) {
			closeThread.interrupt();
			closeThread = null;
		}
		ownerActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(ownerActivity, outAnim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {   }
					
					public void onAnimationRepeat(Animation animation) {  }
					
					public void onAnimationEnd(Animation animation) {
						viewGroup.setVisibility(View.GONE);
					}
				});
				viewGroup.startAnimation(anim);
				// Cleared on the UI thread, so right after dismiss returns the flag may still be
				// true until the posted work runs.
				isVisible = false;
			}
		});
		if (onDismissRunnable != null) {
			ownerActivity.runOnUiThread(onDismissRunnable);
		}
		// Reset so that the next show starts with a live timer.
		isAutoCloseCancelled  = false;
	}
	
	public boolean isVisible() {
		// True only once the flag is set and any attached animation has ended, so it reports false
		// while the entry animation is still running.
		return viewGroup.getAnimation() != null ? (isVisible && viewGroup.getAnimation().hasEnded()) : isVisible;
	}
	
	/**
	 * Same as dismiss, so cancelling also runs the dismiss runnable.
	 */
	public void cancel() {
		dismiss();
	}
}
