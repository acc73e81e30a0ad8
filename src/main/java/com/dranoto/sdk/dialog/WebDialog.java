/*
 * A MessageDialog whose content is a WebView, either built in code or taken from the dialog_web
 * layout. The url and listener may be set before the view exists: the url is stored, then loaded
 * once createView has attached the WebViewClient, after which onCreateWebView is called. The same
 * listener also acts as the show and dismiss listener and receives page-finished and main-frame
 * error callbacks.
 */
package com.dranoto.sdk.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.R;

public class WebDialog extends MessageDialog {
    private WebView webView;
    private boolean transparent;
    private String url;
    private OnWebDialogListener listener;

    private boolean programmaticView;


    public WebDialog() {
    }

    private void handleError(String url, int code, String description) {
        webView.stopLoading();
        if (listener != null) listener.onReceivedError(url, code, description);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (programmaticView){
            // setView must run before super.createView so the base adds this WebView as content
            // instead of inflating its default message layout.
            webView = new WebView( getLocalizedContext() );
            setView(webView);
            view = super.createView(inflater, container, savedInstanceState);
        }else{
            // The layout is registered before calling super, which inflates it; the WebView is
            // then looked up in the returned tree.
            setCustomLayout(R.layout.dialog_web);
            view = super.createView(inflater, container, savedInstanceState);
            webView = (WebView) view.findViewById(R.id.webView);
        }


        // Only the root frame's background follows setOpaque; the WebView itself is made
        // transparent in every case.
        if (transparent && view != null) view.setBackgroundColor(Color.TRANSPARENT);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (listener != null) listener.onPageFinished(url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // handleError stops the load before the listener hears of the failure.
                        handleError(failingUrl, errorCode, description);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Only main-frame failures are reported, with the request's url. The base
                        // method is not called: it passes them to the legacy callback above as well.
                        if (request.isForMainFrame()) {
                            handleError(request.getUrl().toString(), error.getErrorCode(), (String) error.getDescription());
                        }
                    }
                }
        );

            // A url stored by loadUrl before the view existed is applied only now, after the
            // client is set, so its callbacks see this load.
            if (url != null) webView.loadUrl(url);

            // Called after the url is handed over, matching the listener's documented order.
            if (listener != null) listener.onCreateWebView(webView);
            return view;
        }

    public WebDialog setListener(OnWebDialogListener listener) {
        this.listener = listener;
        // OnWebDialogListener implements both interfaces, so the same object gets onShow on each
        // resume and onDismiss when the view is destroyed.
        setOnShowListener(listener).setOnDismissListener(listener);
        return this;
    }

    public WebDialog setOpaque(boolean opaque) {
        this.transparent = !opaque;
        return this;
    }

    public WebDialog setProgrammaticView(boolean programmaticView) {
        this.programmaticView = programmaticView;
        return this;
    }

    public WebDialog loadUrl(String url){
        this.url = url;
        // Before createView there is no WebView, so the url is only stored for later; afterwards
        // it loads at once and any exception is printed rather than thrown.
        if (webView != null) try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    protected String getFragmentTag() {
        // A fixed tag shared by every WebDialog, unlike the per-instance UUID of MessageDialog.
        return WebDialog.class.getName();
    }
}
