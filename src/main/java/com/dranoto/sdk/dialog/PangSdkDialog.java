/*
 * Public static entry points that forward to DialogHelper or assemble a MessageDialog or WebDialog
 * straight from their arguments and show it on the given Activity.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.dranoto.sdk.fragment.FragmentHelper;

@SuppressWarnings("unused")
public class PangSdkDialog {

    public static void showGameFinishDialog(Activity activity, DialogInterface.OnClickListener callback){
        DialogHelper.showGameFinishDialog(activity, callback);
    }

    public static void showMessageDialog(
            Activity activity, int title, int message, int positive, int negative, DialogInterface.OnClickListener listener) {
        // An id of 0 leaves that part unset: with positive and negative both 0, createView adds
        // its default OK button, and title 0 leaves the title view untouched.
        DialogHelper.createDialog()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive)
                .setNegativeButton(negative)
                .setButtonListener(listener)
                .show(activity);
    }

    public static void showMessageDialog(
            Activity activity, String title, String message, String positive, String negative, DialogInterface.OnClickListener listener) {
        // A null String clears both forms of that part, so null acts as unset, e.g. positive and
        // negative both null gives a single OK button.
        DialogHelper.createDialog()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive)
                .setNegativeButton(negative)
                .setButtonListener(listener)
                .show(activity);
    }

    public static void showNetworkErrorDialog(Activity activity, DialogInterface.OnClickListener listener) {
        DialogHelper.showNetworkError(activity, listener);
    }

    public static void showNetworkErrorFinishDialog(Activity activity) {
        DialogHelper.showNetworkErrorFinish(activity);
    }

    public static void showWebDialog(Activity activity, String url, OnWebDialogListener listener) {
        // Defaults: not cancelable by touch, with an opaque background.
        showWebDialog(activity, false, true, url, listener);
    }

    public static void showWebDialog(
            Activity activity, boolean cancelable, boolean opaque, String url, OnWebDialogListener listener) {
        // The WebView is always built in code here rather than taken from the dialog_web layout.
        FragmentHelper.getOrCreateFragment(activity, WebDialog.class)
                .loadUrl(url)
                .setOpaque(opaque)
                .setProgrammaticView(true)
                .setListener(listener)
                .setCancelable(cancelable)
                .show(activity);
    }

}
