package com.dranoto.sdk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.BackStackEntry;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dranoto.sdk.PangSdk;

import java.lang.ref.WeakReference;

public final class FragmentHelper {
	/**
	 * Return the BaseSdkFragment instance that has a fixed tag.
	 * If there isn't, This method creates new instance and return it.
	 *
	 * @param key fragment tag
	 * @return instance
	 * @throws ClassCastException
	 *             if the fragment found by the tag is not an instance of the given class
	 *
	 * @see Fragment#instantiate(Context, String)
	 */
	public static <T extends BaseSdkFragment> T getOrCreateFragment(Activity a, Class<T> key) {
		// The class name is the tag, the same one BaseSdkFragment uses by default, so an already
		// added fragment is reused. Fragment.instantiate needs a public no-argument constructor.
		FragmentManager manager = a.getFragmentManager();
		final String tag = key.getName();
		Fragment f = manager.findFragmentByTag(tag);
		if (f == null) {
			f = Fragment.instantiate(a, tag);
		}
		return key.cast(f);
	}

	/**
	 * Passes a back press to the topmost {@link BaseSdkFragment}.
	 *
	 * @return true if the fragment handled it.
	 */
	public static synchronized boolean hasVisibleFragment(Activity a) {
		FragmentManager manager = a.getFragmentManager();
		// Only the top back stack entry counts. Its name must be the tag of an SDK fragment that
		// already has a view, because entries are pushed with addToBackStack(tag).
		int count = manager.getBackStackEntryCount();
		if (count > 0) {
			BackStackEntry entry = manager.getBackStackEntryAt(count - 1);
			if (entry == null) {
				return false;
			}

			final String tag = entry.getName();
			if (TextUtils.isEmpty(tag)) {
				return false;
			}

			Fragment f = manager.findFragmentByTag(tag);
			if (!(f instanceof BaseSdkFragment)) {
				return false;
			}
			// the fragment is created, but not yet view
			if (f.getView() == null) {
				return false;
			}
			BaseSdkFragment sdkFragment = (BaseSdkFragment) f;
			return sdkFragment.handleBackPressed();
		} else {
			return false;
		}
	}

	/**
	 * Dispatch {@link KeyEvent} to the last {@link BaseSdkFragment}.
	 *
	 * @param a the activity
	 * @param ev the key event
	 * @param gameFinish if this parameter value is true and,
	 * 		the fragment stack does not have fragments, {@link KeyEvent#KEYCODE_BACK} shows the game finish dialog.
	 *
	 * @return true if the back key is consumed.
	 *
	 * @see PangSdk#showGameFinishDialog
	 */
	public static boolean dispatchBackKey(Activity a, KeyEvent ev, boolean gameFinish) {
		int keyCode = ev.getKeyCode();
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		FragmentManager manager = a.getFragmentManager();
		BaseSdkFragment fragment;
		Fragment top;

		// The down event only starts tracking on the top fragment's view. The fragment acts on the
		// matching up event, so an up event whose down was not tracked here is not handled.
		if (ev.getAction() == KeyEvent.ACTION_DOWN && manager.getBackStackEntryCount() > 0) {
			// The host's own fragment on top is not an SDK screen; the key is left to the host.
			top = manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
			fragment = top instanceof BaseSdkFragment ? (BaseSdkFragment) top : null;
			if (fragment != null && fragment.getView() != null) {
				KeyEvent.DispatcherState state = fragment.getView().getKeyDispatcherState();
				state.startTracking(ev, fragment);
				return true;
			}
		} else if (ev.getAction() == KeyEvent.ACTION_UP && !ev.isCanceled()) {
			if (manager.getBackStackEntryCount() > 0) {
				top = manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
				fragment = top instanceof BaseSdkFragment ? (BaseSdkFragment) top : null;
				return fragment != null
						&& fragment.getView() != null
						&& fragment.getView().getKeyDispatcherState() != null
						&& fragment.getView().getKeyDispatcherState().isTracking(ev)
						&& fragment.handleBackPressed();
			} else if (gameFinish) {
				PangSdk.getInstance().showGameFinishDialog(a, null);
				return true;
			}
		}

		return false;
	}

	/**
	 * Handling to show or hide SDK ui for {@link BaseSdkFragment}.
	 *
	 * @see android.app.FragmentManager.OnBackStackChangedListener
	 */
	public static abstract class OnSdkUICallback implements FragmentManager.OnBackStackChangedListener {
		private boolean isShowing;
		private WeakReference<FragmentManager> mWeakFragmentMgr;

		public OnSdkUICallback(Activity a) {
			// Held weakly so the listener does not keep the fragment manager alive; once it is
			// collected, changes are ignored.
			mWeakFragmentMgr = new WeakReference<FragmentManager>(a.getFragmentManager());
		}

		/**
		 * Return the visibility of SDK UI
		 *
		 * @see android.view.View#isShown()
		 */
		public boolean isShowing() {
			return isShowing;
		}

		/**
		 * Handling to show or hide SDK ui for each back stack change.
		 *
		 * @see FragmentManager.OnBackStackChangedListener#onBackStackChanged()
		 */
		@Override
		public void onBackStackChanged() {
			if (mWeakFragmentMgr == null || mWeakFragmentMgr.get() == null) {
				return;
			}

			FragmentManager fragmentMgr = mWeakFragmentMgr.get();
			Fragment fragment;

			int backStackCount = fragmentMgr.getBackStackEntryCount();
			// An SDK fragment with a view anywhere in the stack counts as showing, not only the
			// top one.
			for (int i = 0; i < backStackCount; ++i) {
				BackStackEntry entry = fragmentMgr.getBackStackEntryAt(i);
				if (entry == null) {
					continue;
				}

				final String fragmentTag = entry.getName();
				if (TextUtils.isEmpty(fragmentTag)) {
					continue;
				}

				fragment = fragmentMgr.findFragmentByTag(fragmentTag);
				if (!(fragment instanceof BaseSdkFragment)) {
					continue;
				}

				if (fragment.getView() != null) {
					if (!isShowing) {
						isShowing = true;
						onShow();
					}
					return;
				}
			}

			if (isShowing) {
				isShowing = false;
				onHide();
			}
		}

		/**
		 * SDK UI was displayed.
		 */
		public abstract void onShow();

		/**
		 * All fragments were removed or hidden.
		 */
		public abstract void onHide();
	}
}
