/*
 * Builds the SDK's stock MessageDialog variants and shows them on an Activity. Each public method
 * creates a fresh dialog, chains setters for title, message, button labels and one click listener,
 * then calls show. The network-error methods all pass through showErrorDialog, so they share the
 * fixed title and message and differ only in button label and listener.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;

public class DialogHelper {
    public static MessageDialog createDialog() {
        return new MessageDialog();
    }

    /**
     * buttonRes becomes the positive button's label. The title and message are fixed.
     */
    private static MessageDialog buildNetworkErrorDialog(
            MessageDialog dialog, int buttonRes, DialogInterface.OnClickListener listener) {
        return dialog
                .setTitle(R.string.dialog_network_error_title)
                .setMessage(R.string.dialog_network_error_msg)
                .setPositiveButton(buttonRes)
                .setButtonListener(listener);
    }

    /**
     * Shows the network error with an OK button and no listener, so pressing it only dismisses.
     */
    public static void showNetworkErrorMessage(Activity activity) {
        showNetworkError(activity, null);
    }

    public static void showErrorDialog(Activity activity, int buttonRes, DialogInterface.OnClickListener listener) {
        buildNetworkErrorDialog(createDialog(), buttonRes, listener).show(activity);
    }

    /**
     * 게임 종료
     */
    public static void showGameFinishDialog(Activity activity, DialogInterface.OnClickListener listener){
        // No title is set, so bindText skips the title view and leaves it as the layout defines
        // it.
        createDialog().
                setMessage( R.string.dialog_finish_game_ask_msg ).
                setPositiveButton( R.string.finish_game).
                setNegativeButton( android.R.string.cancel ).
                setButtonListener(listener).show(activity);
    }


    /**
     * 회원 탈퇴
     */
    public static void showWithdrawLoginDialog(Activity activity, boolean returnable, DialogInterface.OnClickListener listener) {

        MessageDialog loginDialog = createDialog();

        // setCancelable(false) stops background touches from dismissing, but a back press still
        // cancels and reaches the listener with which 0.
        loginDialog.setTitle( activity.getString(R.string.dialog_withdraw_login_title) ).
                setButtonListener(listener).
                setCancelable(false);

        if (returnable) {

            loginDialog
                    .setMessage( activity.getString(R.string.dialog_withdraw_login_msg) )
                    .setPositiveButton( activity.getString(R.string.return_withdraw) )
                    .setNegativeButton( android.R.string.cancel );

        } else {

            // Only a negative button is set, labelled OK, so a tap reaches the listener as
            // BUTTON_NEGATIVE; having a label also keeps createView from adding its default
            // positive OK.
            loginDialog
                    .setMessage( activity.getString(R.string.dialog_login_return_user_over_days) )
                    .setNegativeButton( activity.getString(android.R.string.ok) );

        }

        loginDialog.show(activity);
    }

    public static void showNetworkErrorFinish(final Activity activity) {
        // The listener ignores which, so both the finish button and a back-press cancel (which 0)
        // end the game.
        showErrorDialog(activity, R.string.finish_game, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PangSdk.getInstance().gameFinish(activity);
            }
        });
    }

    public static void showNetworkError(Activity activity, DialogInterface.OnClickListener listener) {
        showErrorDialog(activity, android.R.string.ok, listener);
    }

}
