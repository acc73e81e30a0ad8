/*
 * Base for the SDK's screens, shown as fragments in a container added to the host activity. On
 * attach it builds a context in the SDK's language, and a lazily made themed inflater from that
 * context feeds the subclass's createView. showWithArguments adds the fragment to the back stack
 * under its tag on the UI thread, or shows it again if it is hidden. Closing pops the back stack,
 * waiting for onResume if the fragment is not resumed, and passes the result code to the listener.
 * The root view takes every touch so nothing below it reacts.
 */
package com.dranoto.sdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.resource.ThemeProvider;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.util.SdkGlobals;
import com.dranoto.sdk.view.FragmentContainerView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class BaseSdkFragment extends Fragment implements View.OnTouchListener {
	/**
	 * Weak, so holding it does not keep a detached activity's context alive.
	 */
	private WeakReference<Context> contextRef;
	private FragmentResultListener resultListener;
	/**
	 * Set once a dismiss is asked for; it blocks repeat dismisses and lets onResume do a pop that
	 * could not run while paused.
	 */
	private boolean dismissRequested;
	/**
	 * Built once from the localized context, so it keeps the locale and theme current at its first
	 * use.
	 */
	private LayoutInflater inflater;

	private Context localize(Context context) {
		final Locale locale = PangSdk.getInstance().getLocale();
		// From Android N a separate configured context is made; the older path changes the locale
		// on the activity's own shared Resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return createLocalizedContext(context, locale);
		} else {
			return applyLocaleLegacy(context, locale);
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	private Context createLocalizedContext(Context context, Locale locale) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		return context.createConfigurationContext(config);
	}

	private Context applyLocaleLegacy(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		return context;
	}

	private FragmentTransaction applyAnimation(FragmentTransaction transaction) {
		// Uses the dim animator when the fragment enters and no animation when it leaves.
		return transaction.setCustomAnimations(R.animator.dim_animator, 0);
	}

	public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public BaseSdkFragment setResultListener(FragmentResultListener resultListener) {
		this.resultListener = resultListener;

		return this;
	}

	protected void dismiss() {
		// A second call, or one while the fragment is already being removed, does nothing, so the
		// back stack is popped at most once.
		if (!dismissRequested && !isRemoving()) {
			dismissRequested = true;
			if (isResumed()) {
				getFragmentManager().popBackStack();
			}
		}
	}

	protected void close(int code) {
		closeWithResult(code, null);
	}

	protected void closeWithResult(int code, Bundle data) {
		// The listener is called right away, before the pop has run.
		dismiss();

		if (resultListener != null) {
			resultListener.onResult(code, data);
		}
	}

	public void show(Activity activity) {
		showWithArguments(activity, null);
	}

	public void showWithArguments(final Activity activity, final Bundle arguments) {
		final String tag = getFragmentTag();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a container to hold the fragment nothing is shown.
				if (FragmentContainerView.getOrCreate(activity) == null) {
					return;
				}

				try {
					// Setting arguments can throw on a fragment that is already added; the error
					// is printed so an added but hidden fragment can still be shown again.
					setArguments(arguments);
				} catch (Exception e) {
					e.printStackTrace();
				}

				FragmentTransaction transaction;
				synchronized (this) {
					transaction = applyAnimation(activity.getFragmentManager().beginTransaction());

					// The tag is both the fragment tag and the back-stack entry name;
					// FragmentHelper finds the top SDK screen by that name. An added fragment that
					// is already visible is left as it is.
					if (!isAdded()) {
						transaction.add(R.id.pang_fragment_container, BaseSdkFragment.this, tag)
							.addToBackStack(tag);

						commitTransaction(transaction);
					} else if (isHidden()) {
						transaction.show(BaseSdkFragment.this);
						commitTransaction(transaction);
					}
				}
			}
		});
	}

	protected void commitTransaction(FragmentTransaction transaction) {
		try {
			// Allows the commit after the activity state was saved: commit() would throw then, but
			// only after marking the transaction committed, so no fallback could commit it again.
			transaction.commitAllowingStateLoss();
		} catch (Exception ignored) {
		}
	}

	protected SdkGlobals.SdkState getSdkState() {
		return ComponentsHolder.sdkState();
	}

	protected Preferences getPreferences() {
		return ComponentsHolder.preferences();
	}


	public Context getLocalizedContext() {
		// Falls back to the activity before attach, or after the localized context has been
		// collected.
		if (contextRef != null && contextRef.get() != null) {
			return contextRef.get();
		}
		return getActivity();
	}

	public LayoutInflater getInflater() {
		if (inflater == null) {
			inflater = LayoutInflater.from(new ContextThemeWrapper(getLocalizedContext(), ThemeProvider.getThemeResId()));
		}
		return inflater;
	}

	protected String getFragmentTag() {
		// The class name is the tag, so each class has at most one instance in the manager, the
		// same key FragmentHelper.getOrCreateFragment looks up.
		return getClass().getName();
	}

	protected FragmentResultListener getResultListener() {
		return resultListener;
	}

	public synchronized boolean handleBackPressed() {
		// A back press always closes the screen with RESULT_CANCELED and reports the press as
		// consumed.
		close(Activity.RESULT_CANCELED);
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		// Localizes before calling super, so the context is ready before any view is inflated.
		contextRef = new WeakReference<Context>(localize(activity));
		super.onAttach(activity);
	}

	@Override
	public void onAttach(Context context) {
		contextRef = new WeakReference<Context>(localize(context));
		super.onAttach(context);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Ignores the framework's inflater in favour of the localized, themed one.
		return createView(getInflater(), container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (dismissRequested) {
			// Performs the pop that dismiss put off because the fragment was not resumed.
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Consuming every touch keeps taps from reaching the host's views under the fragment.
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setOnTouchListener(this);
		view.setId(R.id.pang_fragment_root);
	}

	public interface FragmentResultListener {
		void onResult(int code, Bundle data);
	}

	/**
	 * Passes calls through to SdkGlobals' static getters for the state and preferences.
	 */
	private static final class ComponentsHolder extends SdkGlobals {
		private static SdkGlobals.SdkState sdkState() {
			return SdkGlobals.getSdkState();
		}

		private static Preferences preferences() {
			return SdkGlobals.getPreferences();
		}
	}
}
