/*
 * Picks, link by link, whether the WebView loads a page itself or the activity from the
 * constructor starts an intent for it. Returning true stops the WebView for every link that is not
 * http(s), even when the link cannot be parsed or no app takes it, so the page never tries to load
 * an unknown scheme.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.util.Logger;

import java.net.URISyntaxException;

/**
 * WebViewClient of the payment page. http(s) pages load in the WebView; any other scheme (payment
 * and card apps, "intent:" links) is handed to the app that handles it.
 */
public final class OneStoreWebViewClient extends WebViewClient {

    private final Activity activity;

    public OneStoreWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }

        Intent intent;
        try {
            if (url.startsWith("intent:")) {
                // URI_INTENT_SCHEME reads the package, component and extras packed into the
                // "intent:" link, not only its data.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                // Any other scheme becomes a plain VIEW intent on the whole URL.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (URISyntaxException e) {
            Logger.logError("OneStoreWebViewClient", "bad url: " + url);
            return true;
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The app for this scheme is not installed: the page stays as it is.
            Logger.logError("OneStoreWebViewClient", "no app for: " + url);
        }
        return true;
    }
}
