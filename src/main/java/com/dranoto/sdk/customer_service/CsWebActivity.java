/*
 * Full-screen WebView that loads the URL passed through createIntent, with JavaScript, DOM
 * storage, file access and content access turned on. Page alerts and confirms appear as SDK
 * dialogs whose buttons answer the page's pending JsResult. A page file input opens the system
 * image picker with request code 1, and onActivityResult hands the chosen URI back to the stored
 * WebView callback. Scripts can call the pgmpsdk_bridge object to close the activity or to log
 * messages.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.util.FileUtils;
import com.dranoto.sdk.util.Logger;

public final class CsWebActivity extends Activity {

    private String defaultUrl;

    private WebView webView;

    /**
     * Pending file-chooser callbacks. Each must be answered once, and each is cleared after its
     * answer so it is not reused.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;

    static Intent createIntent(Activity activity, String url) {
        return new Intent(activity, CsWebActivity.class)
                .putExtra("extra_url", url);
    }

    /**
     * With no data string in the result, this falls back to defaultUrl, or returns null when that
     * is unset. API 21 and later pass the data string through as is, while older builds resolve a
     * file path through FileUtils and prefix it with file:.
     */
    private Uri parseResultUri(Intent data) {
        String uriStr;
        if (data == null || TextUtils.isEmpty(data.getDataString())) {
            if (defaultUrl == null) {
                return null;
            }
            uriStr = defaultUrl;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uriStr = data.getDataString();
            } else {
                uriStr = "file:" + FileUtils.getPath(this, data.getData());
            }
        }
        return Uri.parse(uriStr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The SDK sees each key event first; when it consumes one, the WebView never receives it.
        return PangSdk.dispatchKeyEvent(this, event, false) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the picker's request code 1 delivers a URI. Any other
        // result answers the pending callbacks with null, which releases the page's file input so
        // it can be used again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (filePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri[] uris = new Uri[]{parseResultUri(data)};
                filePathCallback.onReceiveValue(uris);
                filePathCallback = null;
            } else {
                if (uploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri result = parseResultUri(data);
                Logger.logDebug(CsWebActivity.class.getName(), "openFileChooser : " + result);
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            filePathCallback = null;
            uploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent or its extra_url there is nothing to load, so the activity closes at
        // once.
        if (getIntent() == null) {
            finish();
            return;
        }
        String url = getIntent().getStringExtra("extra_url");
        if (url == null) {
            finish();
            return;
        }
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Logger.logDebug("CsWebActivity", "onJsAlert: " + message);
                DialogHelper.createDialog()
                        .setMessage(message)
                        .setButtonListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .show(CsWebActivity.this);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Logger.logDebug("CsWebActivity", "onJsConfirm: " + message);
                DialogHelper.createDialog()
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .setButtonListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button confirms. The negative button answers
                                // cancel, so the page's confirm call returns false.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    result.confirm();
                                } else {
                                    result.cancel();
                                }
                            }
                        })
                        .show(CsWebActivity.this);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Logger.logDebug("CsWebActivity", "onJsPrompt: " + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier chooser is answered with null before it
                // is replaced, so no request is left without an answer.
                if (CsWebActivity.this.filePathCallback != null) {
                    CsWebActivity.this.filePathCallback.onReceiveValue(null);
                }
                CsWebActivity.this.filePathCallback = filePathCallback;
                launchFilePicker();
                return true;
            }

            private void launchFilePicker() {
                // The gallery pick intent is wrapped in a system chooser. Its request code 1 is
                // the one onActivityResult checks for.
                Intent galleryPickerIntent = new Intent(Intent.ACTION_PICK);
                galleryPickerIntent.setType("vnd.android.cursor.dir/image");
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryPickerIntent);
                startActivityForResult(chooserIntent, 1);
            }
        });

        setContentView(webView);

        // Registered before loadUrl so the bridge object exists when the first page's scripts run.
        webView.addJavascriptInterface(new JsBridge(), "pgmpsdk_bridge");
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Page scripts call these methods through pgmpsdk_bridge, and they run on a WebView thread
     * rather than the main thread.
     */
    private final class JsBridge {
        @JavascriptInterface
        public void webViewClipBoard(String kakaoLink) {
            Logger.logDebug("CsWebActivity", "webViewClipBoard: " + kakaoLink);
        }

        @JavascriptInterface
        public void webViewClose(String open) {
            // The argument is ignored, so any call closes the page.
            CsWebActivity.this.finish();
        }

        @JavascriptInterface
        public void webViewResponse(String type, String msg, boolean close) {
            // Only logs the response; the close flag does not finish the activity.
            Logger.logDebug("CsWebActivity", "webViewResponse: " + type + ", " + msg + ", " + close);
        }
    }
}
