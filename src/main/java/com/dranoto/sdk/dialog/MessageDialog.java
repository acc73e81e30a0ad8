/*
 * A fragment-backed dialog configured through chained setters that only store values; nothing is
 * drawn until createView inflates the default frame, adds the content view and binds title,
 * message and up to three buttons. Each text has a String and a resource-id form, and a non-null
 * String wins over the id. Button clicks, back presses and background touches all lead to dismiss
 * followed by at most one buttonListener call. The show and dismiss listeners are driven by the
 * fragment's onResume and onDestroyView.
 */
package com.dranoto.sdk.dialog;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.BaseSdkFragment;

import java.util.UUID;

public class MessageDialog extends BaseSdkFragment implements DialogInterface, View.OnClickListener {

    private int customViewRes;
    private View customView;

    private int titleRes;
    private String title;

    private int messageRes;
    private String message;

    private DialogInterface.OnShowListener showListener;
    private DialogInterface.OnDismissListener dismissListener;
    private OnClickListener buttonListener;

    private String positiveText;
    private int positiveRes;

    private String negativeText;
    private int negativeRes;

    private String neutralText;
    private int neutralRes;

    private boolean cancelable;

    /**
     * Random per instance, so each dialog gets its own fragment tag; WebDialog replaces it with a
     * fixed one.
     */
    private final String tag = UUID.randomUUID().toString();

    public MessageDialog() {
    }

    /**
     * The click listener is attached even without a label; text and visibility change only when
     * text or res is set, otherwise the layout's own visibility stands.
     */
    private void bindButton(View view, int id, String text, int res) {
        TextView button = (TextView) view.findViewById(id);
        if (button == null) return;
        button.setOnClickListener(this);
        if (text != null || res != 0) applyText(button, text, res);
    }

    private void applyText(TextView view, String text, int res) {
        if (text != null) view.setText(text);
        else view.setText(res);
        view.setVisibility(View.VISIBLE);
    }

    private void bindText(View view, int id, String text, int res) {
        // Checked before the lookup so an unset part never touches its view, e.g. title null and
        // titleRes 0 leaves the title view as inflated.
        if (text == null && res == 0) return;

        TextView textView = (TextView) view.findViewById(id);
        if (textView == null) return;
        applyText(textView, text, res);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.dialog_default_layout, container, false);

        if (customView != null) {
            rootView.addView(customView);
        } else if (customViewRes != 0) {
            // The inflated view is kept in customView so the touch blocker below covers it too.
            rootView.addView(customView = inflater.inflate(customViewRes, rootView, false));
        } else {
            rootView.addView(customView = inflater.inflate(R.layout.dialog_msg, rootView, false));
            // The default OK is only added for the built-in message layout; a supplied view or
            // layout with no buttons gets none.
            if (negativeText == null && neutralText == null && positiveText == null &&
                    negativeRes == 0 && neutralRes == 0 && positiveRes == 0) {
                positiveRes = android.R.string.ok; // no button set: fall back to OK
            }
        }

        bindText(rootView, R.id.title, title, titleRes);
        bindText(rootView, R.id.message, message, messageRes);
        bindButton(rootView, R.id.buttonPositive, positiveText, positiveRes);
        bindButton(rootView, R.id.buttonNegative, negativeText, negativeRes);
        bindButton(rootView, R.id.buttonNeutral, neutralText, neutralRes);

        // keep touches on the content from reaching the cancelling background
        // Only needed when cancelable, since onTouch cancels only in that case.
        if (customView != null && cancelable) {
            customView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // to block touches to texts, inputs, ...
                    return true;
                }
            });
        }
        return rootView;
    }

    @Override
    protected void commitTransaction(FragmentTransaction transaction) {
        // commitAllowingStateLoss lets show and dismiss run after the Activity has saved its
        // state, where commit would throw IllegalStateException; the change may then be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    public void notifyDismiss(DialogInterface dialog) {
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }

    public MessageDialog setButtonListener(OnClickListener listener) {
        this.buttonListener = listener;
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MessageDialog setCustomLayout(int res) {
        this.customViewRes = res;
        return this;
    }

    public MessageDialog setMessage(int messageRes) {
        this.message = null;
        this.messageRes = messageRes;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.messageRes = 0;
        this.message = message;
        return this;
    }

    public MessageDialog setNegativeButton(int button) {
        this.negativeRes = button;
        return this;
    }

    public MessageDialog setNegativeButton(String button) {
        this.negativeRes = 0;
        this.negativeText = button;
        return this;
    }

    public MessageDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public MessageDialog setOnShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
        return this;
    }

    public MessageDialog setPositiveButton(int button) {
        this.positiveText = null;
        this.positiveRes = button;
        return this;
    }

    public MessageDialog setPositiveButton(String button) {
        this.positiveRes = 0;
        this.positiveText = button;
        return this;
    }

    public MessageDialog setTitle(int titleRes) {
        this.title = null;
        this.titleRes = titleRes;
        return this;
    }

    public MessageDialog setTitle(String title) {
        this.titleRes = 0;
        this.title = title;
        return this;
    }

    public MessageDialog setView(View customView) {
        this.customView = customView;
        return this;
    }

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Reports which 0, which matches none of BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or
        // BUTTON_NEUTRAL (-3), so a listener can tell a cancel from a button press.
        dismiss();
        if (buttonListener == null) return;
        buttonListener.onClick(this, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so onShow can fire again when the Activity returns to the
        // foreground.
        if (showListener != null) showListener.onShow(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialog is dismissed before the id is checked, so a click from any other view still
        // closes it, just without a callback.
        dismiss();
        if (buttonListener == null) return;
        final int which;
        if (R.id.buttonPositive == id) which = BUTTON_POSITIVE;
        else if (R.id.buttonNeutral == id) which = BUTTON_NEUTRAL;
        else if (R.id.buttonNegative == id) which = BUTTON_NEGATIVE;
        else return;
        buttonListener.onClick(this, which);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dismiss listener fires whenever the view is torn down, not only after an explicit
        // dismiss.
        notifyDismiss(this);
    }

    @Override
    public boolean handleBackPressed() {
        // Back always cancels, even when cancelable is false, and returning true consumes the
        // press.
        cancel();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches dismiss only when cancelable, but the event is consumed either way.
        if (cancelable) cancel();
        return true;
    }

}
