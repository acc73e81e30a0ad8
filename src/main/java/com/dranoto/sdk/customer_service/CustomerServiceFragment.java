/*
 * Customer-service menu shown by CsManagerImpl.startCustomerServiceActivity, with its layout taken
 * from the theme's layout_cs attribute. Each button does one of three things. It may open a page
 * through CsManager.openPage with a URL from CsManagerImpl. It may ask to log out or withdraw the
 * account, which ends by dismissing the menu and logging out through LoginManager. Or it may
 * reopen the cafe view through PangSdk on the stored host activity.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;

public class CustomerServiceFragment extends BaseSdkFragment implements View.OnClickListener {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TypedValue tv = new TypedValue();
        // Resolving the attribute through the current theme gives the layout resource id, so a
        // theme can swap the menu layout without code changes.
        inflater.getContext().getTheme().resolveAttribute(R.attr.layout_cs, tv, true);
        View v = inflater.inflate(tv.resourceId, container, false);

        v.findViewById(R.id.btnNotices).setOnClickListener(this);
        v.findViewById(R.id.btnGuide).setOnClickListener(this);
        v.findViewById(R.id.btnQna).setOnClickListener(this);
        v.findViewById(R.id.btnTerms).setOnClickListener(this);
        v.findViewById(R.id.btnLogout).setOnClickListener(this);
        v.findViewById(R.id.btnWithdraw).setOnClickListener(this);
        v.findViewById(R.id.btnClose).setOnClickListener(this);
        View btnNaverCafe = v.findViewById(R.id.btnNaverCafe);
        // Game information is present here because startCustomerServiceActivity shows this menu
        // only when it is set. The cafe button is shown and wired only when cafe settings exist
        // with a nonzero cafe id; otherwise it keeps the layout's visibility and has no listener.
        if (getSdkState().getGameInfo().getNaver() != null && getSdkState().getGameInfo().getNaver().getCafeId() != 0) {
            btnNaverCafe.setVisibility(View.VISIBLE);
            btnNaverCafe.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClose) {
            dismiss();
        } else if (id == R.id.btnNotices) {
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.noticeUrl, false);
        } else if (id == R.id.btnGuide) {
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.guideUrl, false);
        } else if (id == R.id.btnQna) {
            // Only the Q&A page needs the user id, so it passes true, and openPage shows an error
            // dialog when no user is set.
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.qnaUrl, true);
        } else if (id == R.id.btnTerms) {
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.ruleUrl, false);
        } else if (id == R.id.btnLogout) {
            DialogHelper.createDialog()
                    .setMessage(R.string.dialog_logout_ask_msg)
                    .setPositiveButton(R.string.logout)
                    .setNegativeButton(android.R.string.cancel)
                    .setButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button acts; cancel leaves the menu open and the
                            // user logged in.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dismiss();
                                LoginManager.getInstance().logout(getActivity());
                            }
                        }
                    })
                    .show(getActivity());
        } else if (id == R.id.btnWithdraw) {
            DialogHelper.createDialog()
                    .setTitle(R.string.withdraw_account)
                    .setMessage(R.string.dialog_withdraw_ask_msg)
                    .setPositiveButton(R.string.withdraw_account)
                    .setNegativeButton(android.R.string.cancel)
                    .setCancelable(false)
                    .setButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The server must report success before the menu closes and the
                                // user is logged out. A failed request, or a response without
                                // success, leaves the menu open and shows no message.
                                new Withdraw(false).send(new Request.OnRequestListener<Withdraw>() {
                                    @Override
                                    public void onSuccess(Withdraw response) {
                                        if (response.isSuccess()) {
                                            dismiss();
                                            LoginManager.getInstance().logout(getActivity());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Withdraw response) {

                                    }
                                });
                            }
                        }
                    })
                    .show(getActivity());
        } else if (id == R.id.btnNaverCafe) {
            // Uses the activity stored by startCustomerServiceActivity rather than getActivity().
            // The cast holds because getInstance always returns a CsManagerImpl, and a collected
            // or unset reference makes the button do nothing.
            Activity context = ((CsManagerImpl) CsManager.getInstance()).getHostActivity();
            if (context == null) {
                return;
            }
            dismiss();
            // Any cafe view already open is hidden before it is shown again on the host activity.
            PangSdk.getInstance().hideNaverCafe(context);
            PangSdk.getInstance().showNaverCafe(context);
        }
    }
}
