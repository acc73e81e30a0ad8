/*
 * Exercises the PangSdkDialog helpers and the back key over SDK screens, all shown from the game
 * activity. The message, network and finish dialogs report the button to one shared listener,
 * which appends its which value to told. Each test therefore ends by comparing the whole list in
 * tap order. The web dialog test calls the WebViewClient callbacks by hand and records what the
 * OnWebDialogListener receives. The back tests send the key in three ways: through run, through
 * PangSdk.dispatchKeyEvent, and through the FragmentContainerView's own dispatchKeyEvent. Each
 * time they check which screen ends up in front and what an OnSdkUICallback was told.
 */
package com.dranoto.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.view.FragmentContainerView;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK dialogs as an app calls them, and the back key with SDK screens. */
public class DialogsTest extends GameTestBase {
    /**
     * Filled by listener during a test. JUnit makes a new instance for each test, so it starts
     * empty every time.
     */
    private final List<Object> told = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = (dialog, which) -> told.add(which);

    private Activity activity() {
        return game.game();
    }

    /**
     * Sends a down and then an up back key straight to the container, as the system does while the
     * container has the focus, then lets the fragment transactions run.
     */
    private void back(FragmentContainerView view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        game.settle();
    }

    /** A failed load of this url, in the main frame or not, as WebView reports it. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy answers getUrl with the parsed url and every other method with
        // mainFrame, which is what isForMainFrame reads.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void messageDialogShowsTheLabelsGivenAndReportsTheButton() {
        // Resource ids with 0 for a missing button: only the positive label is given, so no
        // negative button exists.
        PangSdkDialog.showMessageDialog(activity(), R.string.dialog_network_error_title,
                R.string.dialog_finish_game_ask_msg, R.string.finish_game, 0, listener);
        game.settle();
        assertNull(game.find("buttonNegative"));
        assertEquals("MessageDialog [" + activity().getString(R.string.dialog_network_error_title)
                + ", Do you want to exit the game?, Exit game]", game.screen());
        run("tap buttonPositive");

        // With strings, null drops a label, here the positive one, leaving only the No button.
        PangSdkDialog.showMessageDialog(activity(), "Title", "Message", null, "No", listener);
        game.settle();
        assertNull(game.find("buttonPositive"));
        run("tap buttonNegative");

        // A 0 title leaves no title. With neither button given, the dialog falls back to a single
        // OK that answers as positive.
        PangSdkDialog.showMessageDialog(activity(), 0, R.string.finish_game, 0, 0, listener);
        game.settle();
        assertEquals("MessageDialog [Exit game, OK]", game.screen());
        run("tap buttonPositive");
        PangSdkDialog.showMessageDialog(activity(), null, "Only this", null, null, listener);
        game.settle();
        assertEquals("MessageDialog [Only this, OK]", game.screen());
        // Back cancels the dialog, and the listener then gets 0 rather than a button constant.
        run("back");
        assertEquals("none", game.screen());
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE, 0), told);
    }

    @Test
    public void networkErrorAndFinishDialogs() {
        PangSdkDialog.showNetworkErrorDialog(activity(), listener);
        game.settle();
        assertTrue(game.screen().contains(activity().getString(R.string.dialog_network_error_msg)));
        run("tap buttonPositive");
        PangSdkDialog.showGameFinishDialog(activity(), listener);
        game.settle();
        run("tap buttonNegative");
        PangSdkDialog.showGameFinishDialog(activity(), listener);
        game.settle();
        run("tap buttonPositive");
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE), told);
        // The finish dialog's buttons only report to the listener: neither tap ends the game.
        assertFalse(game.gameEnded);

        // This dialog takes no listener, and any way out of it ends the game.
        PangSdkDialog.showNetworkErrorFinishDialog(activity());
        game.settle();
        run("back"); // a cancel too ends the game
        assertTrue(game.gameEnded);
    }

    @Test
    public void webDialogLoadsTheUrlAndReportsThePage() {
        final String url = game.server.getHost() + "/pages/event";
        final List<Object> events = new ArrayList<>();
        OnWebDialogListener webListener = new OnWebDialogListener() {
            @Override
            public void onCreateWebView(WebView webView) {
                events.add(webView);
            }

            @Override
            public void onPageFinished(String page) {
                events.add("finished " + page);
            }

            @Override
            public void onReceivedError(String failingUrl, int errorCode, String description) {
                events.add("error " + failingUrl + " " + errorCode + " " + description);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                events.add("dismissed");
            }
        };
        PangSdkDialog.showWebDialog(activity(), url, webListener);
        game.settle();
        assertEquals("WebDialog [web:" + url + "]", game.screen());
        ViewGroup root = (ViewGroup) game.topFragment().getView();
        WebView webView = (WebView) root.getChildAt(0);
        assertSame(webView, events.get(0));
        // The default web dialog's root carries this dimmed colour, in contrast with the zero
        // colour of the see-through one below.
        assertEquals(0x99000000, ((ColorDrawable) root.getBackground()).getColor()); // opaque
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client is called directly, as WebView would call it. onPageFinished and the older
        // onReceivedError each reach the listener once.
        client.onPageFinished(webView, url);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        // a newer WebView's report: the page's failure once, an image's not at all
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "no host";
            }
        };
        // The failing url passed on comes from the request's getUrl, which is why this report
        // matches the older one in failed.
        client.onReceivedError(webView, request(url, true), error);
        client.onReceivedError(webView, request(url + "/logo.png", false), error);
        // Back dismisses the dialog, so onDismiss is the last event.
        run("back");
        String failed = "error " + url + " " + WebViewClient.ERROR_HOST_LOOKUP + " no host";
        assertEquals(Arrays.asList(webView, "finished " + url, failed, failed, "dismissed"), events);

        // The two booleans select the see-through variant, and only its transparent background is
        // checked.
        PangSdkDialog.showWebDialog(activity(), true, false, url, webListener);
        game.settle();
        root = (ViewGroup) game.topFragment().getView();
        assertEquals(0, ((ColorDrawable) root.getBackground()).getColor()); // see-through
    }

    @Test
    public void backGoesToTheTopSdkScreenElseOffersToFinish() {
        final List<String> ui = new ArrayList<>();
        // OnSdkUICallback turns back-stack changes into onShow and onHide, and the finish dialog
        // counts as an SDK screen here.
        activity().getFragmentManager().addOnBackStackChangedListener(new FragmentHelper.OnSdkUICallback(activity()) {
            @Override
            public void onShow() {
                ui.add("show");
            }

            @Override
            public void onHide() {
                ui.add("hide");
            }
        });
        run("back"); // no SDK screen: the game-finish dialog
        assertTrue(game.screen().contains("Do you want to exit the game?"));
        // Back cancels the finish dialog without ending the game, giving one show and one hide.
        run("back");
        assertEquals("none", game.screen());
        assertFalse(game.gameEnded);
        assertEquals(Arrays.asList("show", "hide"), ui);
        // With no SDK screen and false as the last argument, the key is not consumed and stays
        // with the game.
        assertFalse(PangSdk.dispatchKeyEvent(activity(), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), false));

        // Two stacked dialogs: back removes only the top one, and no hide is reported because an
        // SDK screen is still up.
        PangSdkDialog.showMessageDialog(activity(), "First", "one", "OK", null, listener);
        PangSdkDialog.showMessageDialog(activity(), "Second", "two", "OK", null, listener);
        game.settle();
        run("back");
        assertEquals("MessageDialog [First, one, OK]", game.screen());
        assertEquals(Arrays.asList("show", "hide", "show"), ui);

        // the container's own key handling, as when it has the focus
        FragmentContainerView container = FragmentContainerView.getOrCreate(activity());
        // The container's back closes the remaining dialog, which reports 0 like the first cancel.
        // The last SDK screen going away gives hide.
        back(container);
        assertEquals("none", game.screen());
        assertEquals(Arrays.asList(0, 0), told);
        assertEquals(Arrays.asList("show", "hide", "show", "hide"), ui);
        // With no SDK screen and the container not finishable, back does nothing. After
        // setFinishable(true), the same key offers the finish dialog.
        back(container);
        assertEquals("none", game.screen());
        container.setFinishable(true);
        back(container);
        assertTrue(game.screen().contains("Do you want to exit the game?"));
    }

    @Test
    public void backWithTheGamesOwnFragmentOnTopIsTheGames() {
        // A fragment of the game's own, put on the back stack, not an SDK screen.
        activity().getFragmentManager().beginTransaction().add(new Fragment(), "game").addToBackStack("game").commit();
        game.settle();
        // Neither the container's back nor the game's back may show an SDK dialog while the game's
        // fragment is on top.
        back(FragmentContainerView.getOrCreate(activity()));
        run("back");
        assertEquals("none", game.screen()); // left to the game: no SDK screen or dialog
    }
}
