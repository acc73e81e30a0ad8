package com.dranoto.sdk.dialog;

import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.WebView;

/**
 * Show and dismiss hooks default to no-ops; WebDialog.setListener registers the same object as
 * both its show and its dismiss listener.
 */
@SuppressWarnings({"EmptyMethod", "unused"})
@Keep
public abstract class OnWebDialogListener implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    /**
     * Called once the WebView is created, after its initial url (if any) has been handed to it
     *
     * @param webView newly created WebView
     */
    public abstract void onCreateWebView(WebView webView);

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    public abstract void onPageFinished(String url);

    // Called after loading has been stopped, with the code the WebView reported.
    public abstract void onReceivedError(String failingUrl, int errorCode, String description);

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
