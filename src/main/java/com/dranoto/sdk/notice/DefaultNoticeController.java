/*
 * Shows up to two server-supplied notices as dialogs, one after the other, and then reports
 * RESULT_OK to the caller's listener. The first notice's dismiss handler chains to the second, and
 * the second's dismiss handler calls the listener, so the listener fires once, after the last
 * dialog shown. A notice whose format is "Exit" ends the game on dismiss instead, and nothing
 * after it is shown. The notices must be set through the setters before showNotices runs, and
 * showNotices returns false when there is nothing to show, leaving completion to the caller.
 */
package com.dranoto.sdk.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkModule;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.dialog.WebDialog;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;

class DefaultNoticeController extends NoticeController implements SdkModule {
    private GetGameInformation.Data.NoticeObject firstNotice;
    private GetGameInformation.Data.NoticeObject secondNotice;

    /**
     * Returns false without touching the listener when no second notice is set, so the caller
     * decides what happens next.
     */
    private boolean showSecondNotice(final Activity activity, final BaseSdkFragment.FragmentResultListener listener) {
        if (secondNotice == null) {
            return false;
        }
        buildDialog(secondNotice)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // The field is read when the dialog is dismissed, not when it is built, so the
                    // notice held at that moment decides between ending the game and reporting
                    // RESULT_OK.
                    if ("Exit".equalsIgnoreCase(secondNotice.getFormat())) {
                        PangSdk.getInstance().gameFinish(activity);
                    } else {
                        listener.onResult(Activity.RESULT_OK, null);
                    }
                }
            })
            .show(activity);
        return true;
    }

    /**
     * A "url" type loads the description as a page in a WebDialog, and any other type, including
     * null, shows it as plain message text. The title falls back to the notices string when it is
     * null or empty. Only a "Confirm" format gets an OK button; "Exit", null or any other format
     * gets the finish-game label.
     */
    private MessageDialog buildDialog(GetGameInformation.Data.NoticeObject ntc) {
        MessageDialog dialog;
        if ("url".equalsIgnoreCase(ntc.getType())) {
            WebDialog webDialog = new WebDialog();
            dialog = webDialog;
            webDialog.loadUrl(ntc.getDesc());
        } else {
            dialog = DialogHelper.createDialog();
            dialog.setMessage(ntc.getDesc());
        }
        if (!TextUtils.isEmpty(ntc.getTitle())) {
            dialog.setTitle(ntc.getTitle());
        } else {
            dialog.setTitle(R.string.notices);
        }
        dialog.setPositiveButton("Confirm".equalsIgnoreCase(ntc.getFormat()) ? android.R.string.ok : R.string.finish_game);
        return dialog;
    }

    /**
     * On dismiss this either ends the game or hands over to the second notice, and the listener is
     * called here only when there is no second notice to show.
     */
    private boolean showFirstNotice(final Activity activity, final BaseSdkFragment.FragmentResultListener listener) {
        if (firstNotice == null) {
            return false;
        }
        buildDialog(firstNotice)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if ("Exit".equalsIgnoreCase(firstNotice.getFormat())) {
                        PangSdk.getInstance().gameFinish(activity);
                    } else if (!showSecondNotice(activity, listener)) {
                        listener.onResult(Activity.RESULT_OK, null);
                    }
                }
            })
            .show(activity);
        return true;
    }

    @Override
    public void setSecondNotice(GetGameInformation.Data.NoticeObject ntc) {
        this.secondNotice = ntc;
    }

    @Override
    public boolean showNotices(final Activity activity, final BaseSdkFragment.FragmentResultListener listener) {
        // The || short-circuits, so when the first notice shows, the second is reached only
        // through its dismiss handler. The second is shown directly only when no first notice is
        // set, and false means neither exists.
        return showFirstNotice(activity, listener) || showSecondNotice(activity, listener);
    }

    @Override
    public void setFirstNotice(GetGameInformation.Data.NoticeObject ntc) {
        this.firstNotice = ntc;
    }

    @Override
    public boolean hasNotice() {
        return firstNotice != null || secondNotice != null;
    }
}
