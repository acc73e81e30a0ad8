/*
 * A full-window FrameLayout added on top of an activity's content and found again by a fixed id.
 * It hosts the SDK's fragments. It can show a centred spinner that blocks touches until hidden. It
 * routes the back key to the topmost BaseSdkFragment on the fragment back stack, or, when that
 * stack is empty and finishable is set, to the finish dialog. The spinner is created lazily inside
 * posted runnables, and the touchable flag is the state shared between showProgress, hideProgress
 * and onTouchEvent.
 */
package com.dranoto.sdk.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.resource.ThemeProvider;
import com.dranoto.sdk.util.Logger;

import java.lang.ref.WeakReference;

public class FragmentContainerView extends FrameLayout {
	
	private ProgressBar progressBar;
	/**
	 * A WeakReference, so this view does not keep the activity alive; the back-key code returns
	 * false once it has been cleared.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * False from a showProgress call until the next hideProgress; while false, onTouchEvent
	 * consumes touches, and a pending posted show uses it to notice a later hide.
	 */
	private boolean touchable = true;
	/**
	 * When true, back on an empty back stack opens the finish dialog instead of passing the key
	 * on.
	 */
	private boolean finishable;

	public FragmentContainerView(Context context) {
		super(context);
		setId(R.id.pang_fragment_container);
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException.
		activityRef = new WeakReference<>((Activity)context);
	}

	/**
	 * Get window view by activity. If window view is null, create and attach window view for activity.
	 * @param activity a activity to get window view(android.R.id.content)
	 * @return current window view attached to android.R.id.content, or null if the window is not available
	 */
	public static FragmentContainerView getOrCreate(Activity activity) {
		FragmentContainerView containerView;
		try {
			// Because lookup uses a fixed id, repeated calls for the same window return the same
			// container instead of stacking new ones.
			containerView = activity.getWindow().findViewById(R.id.pang_fragment_container);
		}catch (Exception e) {
			Logger.logError("WindowContainerView", "Window is null");
			return null;
		}

		if (containerView == null) {
			containerView = new FragmentContainerView(activity);
			// addContentView layers the container above the existing content, filling the window.
			activity.getWindow().addContentView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}

		return containerView;
	}

    public void hideProgress() {
		// Reset even when no spinner exists yet, so touches resume at once.
		touchable = true;
        if (progressBar == null || progressBar.getVisibility() == View.GONE) {
            return;
        }

        // Posted so it runs on the UI thread after any show runnables that were posted earlier.
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void showProgress(final int index) {
		touchable = false;
        post(new Runnable() {
            @Override
            public void run() {
                // A hideProgress called after this show was posted wins.
                if (touchable) {
                    return;
                }
                if (progressBar == null) {
					// The themed context is used only to resolve the spinner's tint colour.
					Context context = new ContextThemeWrapper(FragmentContainerView.this.getContext(), ThemeProvider.getThemeResId());
                    progressBar = new ProgressBar(getContext());
                    try {
                        TypedValue typedValue = new TypedValue();
						context.getTheme().resolveAttribute(R.attr.progressBarColor, typedValue, true);
						// MULTIPLY tints the indeterminate drawable with the theme's
						// progressBarColor; any failure is printed and the default look is kept.
						progressBar.getIndeterminateDrawable().setColorFilter(typedValue.data, PorterDuff.Mode.MULTIPLY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    // A non-negative index inserts the spinner at that child position; a negative
                    // one appends it as the last child, drawn above the others.
                    if (index >= 0) {
						addView(progressBar, index, params);
                    } else {
						addView(progressBar, params);
                    }
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void showProgress() {
        showProgress(-1);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Activity activity = activityRef.get();
			if (activity == null) {
				return false;
			}


			FragmentManager fm = activity.getFragmentManager();
			// On key down, tracking starts only when the top back-stack entry resolves to a
			// BaseSdkFragment with a view; the key is then consumed.
			if (event.getAction() == KeyEvent.ACTION_DOWN && fm.getBackStackEntryCount() > 0) {
				FragmentManager.BackStackEntry lastEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);

				// The top entry's name is looked up as a fragment tag, so entries must be added
				// with the tag as their name; the host's own fragments are left alone.
				Fragment top = fm.findFragmentByTag(lastEntry.getName());
				BaseSdkFragment fragment = top instanceof BaseSdkFragment ? (BaseSdkFragment) top : null;
				if (fragment != null && fragment.getView() != null) {
					fragment.getView().getKeyDispatcherState().startTracking(event, fragment);
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				if (fm.getBackStackEntryCount() > 0) {
					Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
					BaseSdkFragment fragment = top instanceof BaseSdkFragment ? (BaseSdkFragment) top : null;
					// The tracking check ensures the matching key down was accepted above before
					// the fragment is asked to handle back.
					if (fragment != null && fragment.getView() != null && fragment.getView().getKeyDispatcherState() != null && fragment.getView().getKeyDispatcherState().isTracking(event)) {
						if (fragment.handleBackPressed()) {
							return true;
						}
					}
					// While entries remain on the stack, an unhandled key up returns false instead
					// of reaching super.
					return false;
				} else if(finishable){
					PangSdk.getInstance().showGameFinishDialog(activity, null);
					return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the container itself are consumed while a spinner is requested, so
		// they do not pass to the views beneath it.
		if (!touchable) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	public void setFinishable(boolean finishable) {
    	this.finishable = finishable;
	}
}
