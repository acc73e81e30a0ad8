/*
 * Shows a terms screen that must be accepted before play continues. show passes the two URLs as
 * fragment arguments, and createView reads them back, showing the error-and-finish dialog instead
 * of a view when either is missing. The confirm button works only while both required boxes are
 * checked. Confirming stores the agreement, URLs and push choices in preferences, then closes with
 * RESULT_OK. Backing out, or losing the view unaccepted, opens a cancel dialog whose dismissal
 * re-shows this fragment unless the player chose to finish the game.
 */
package com.dranoto.sdk.terms;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.dialog.WebDialog;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.view.PangCheckBox;

public final class TermsFragment extends BaseSdkFragment
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private static final String EXTRA_TERMS_URL = "extra_terms_url";
  private static final String EXTRA_PRIVACY_URL = "extra_privacy_url";

  private String termsUrl;
  private String privacyUrl;

  private PangCheckBox termsCheckBox;
  private PangCheckBox privacyCheckBox;
  private PangCheckBox notifyNightCheckBox;
  private View confirmButton;

  /**
   * The arguments bundle is the only way the URLs reach createView; a null URL here leads to the
   * argument error there.
   */
  public static void show(
      final Activity activity,
      String termsUrl,
      String privacyUrl,
      final FragmentResultListener resultListener) {
    final Bundle arguments = new Bundle();
    arguments.putString(EXTRA_TERMS_URL, termsUrl);
    arguments.putString(EXTRA_PRIVACY_URL, privacyUrl);

    FragmentHelper.getOrCreateFragment(activity, TermsFragment.class)
        .setResultListener(resultListener)
        .showWithArguments(activity, arguments);
  }

  /**
   * The web dialog's title is the label of the checkbox whose link was pressed.
   */
  private void showContentDialog(final String url, final String title) {
    FragmentHelper.getOrCreateFragment(getActivity(), WebDialog.class)
        .loadUrl(url)
        .setTitle(title)
        .show(getActivity());
  }

  private void confirmAgreement() {
    // The first-agreement flag is cleared before the event goes out, so First_Agreement is sent at
    // most once.
    if (getPreferences().isFirstAgreement()) {
      getPreferences().clearFirstAgreement();
      PangSdk.getInstance().notifyEvent("First_Agreement", null);
    }
    getPreferences().setAgreement(true);
    getPreferences().setTermsServiceUrl(termsUrl);
    getPreferences().setPrivacyPolicyUrl(privacyUrl);
    close(Activity.RESULT_OK);
  }

  private void showArgumentError() {
    DialogHelper.showNetworkErrorFinish(getActivity());
  }

  /**
   * The activity is captured now because the dismiss callback can run after this fragment is
   * detached.
   */
  private void showCancelDialog() {
    final Activity activity = getActivity();
    final MessageDialog messageDialog = DialogHelper
        .createDialog()
        .setMessage(R.string.dialog_cancel_terms_msg)
        .setPositiveButton(android.R.string.ok)
        .setNegativeButton(R.string.finish)
        .setOnDismissListener(
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                // Terms must be accepted, so the screen comes back after the dialog closes.
                if (!isAdded()) {
                  // Re-shows with the same URLs and result listener, so the reopened screen
                  // behaves like the first one.
                  show(activity, termsUrl, privacyUrl, getResultListener());
                }
              }
            });
    messageDialog
        .setButtonListener(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only the finish button does anything extra; OK just dismisses, and that dismissal
            // re-shows the terms.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                // Clearing the dismiss listener first stops the terms from reopening while the
                // game finishes.
                messageDialog.setOnDismissListener(null);
                PangSdk.getInstance().gameFinish(TermsFragment.this.getActivity());
              default:
                break;
            }
          }
        })
        .show(getActivity());
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The URL fields are assigned inside the condition and only in order; the terms URL is read
    // only when arguments exist, and the privacy URL only when the terms URL is present.
    if (getArguments() == null
        || (termsUrl = getArguments().getString(EXTRA_TERMS_URL)) == null
        || (privacyUrl = getArguments().getString(EXTRA_PRIVACY_URL)) == null) {
      showArgumentError();
      return null;
    }

    final View view = inflater.inflate(R.layout.frag_terms, container, false);
    termsCheckBox = view.findViewById(R.id.checkTerms);
    privacyCheckBox = view.findViewById(R.id.checkPrivacy);
    notifyNightCheckBox = view.findViewById(R.id.checkNotifyNight);
    confirmButton = view.findViewById(R.id.btnConfirm);
    // Starts disabled; onCheckedChanged enables it once both required boxes are checked.
    confirmButton.setEnabled(false);

    termsCheckBox.setOnCheckedChangeListener(this);
    privacyCheckBox.setOnCheckedChangeListener(this);
    confirmButton.setOnClickListener(this);

    view.findViewById(R.id.btnAll).setOnClickListener(this);
    view.findViewById(R.id.btnShowTerms).setOnClickListener(this);
    view.findViewById(R.id.btnShowPrivacy).setOnClickListener(this);
    return view;
  }

  @Override
  public boolean handleBackPressed() {
    showCancelDialog();
    return true;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    // Only the two required boxes have this listener, so the night-notification box never affects
    // the button.
    confirmButton.setEnabled(termsCheckBox.isChecked() && privacyCheckBox.isChecked());
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();
    if (id == R.id.btnAll) {
      termsCheckBox.setChecked(true);
      privacyCheckBox.setChecked(true);
      notifyNightCheckBox.setChecked(true);
      confirmButton.setEnabled(true);
    } else if (id == R.id.btnConfirm) {
      // Checked again so a click that arrives while the button is still enabled does not confirm
      // unaccepted terms.
      if (termsCheckBox.isChecked() && privacyCheckBox.isChecked()) {
        // Inside this branch the terms box is checked, so push receive is stored as true; the
        // night setting follows the optional box.
        getPreferences().setPushReceive(termsCheckBox.isChecked());
        getPreferences().setPushReceiveNight(notifyNightCheckBox.isChecked());
        confirmAgreement();
      }
    } else if (id == R.id.btnShowTerms) {
      showContentDialog(termsUrl, termsCheckBox.getText().toString());
    } else if (id == R.id.btnShowPrivacy) {
      showContentDialog(privacyUrl, privacyCheckBox.getText().toString());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Leaving the view without both required boxes checked offers the choice to return or finish.
    // Without a view (missing arguments) there are no boxes, and the argument error was shown.
    if (termsCheckBox != null && (!termsCheckBox.isChecked() || !privacyCheckBox.isChecked())) {
      showCancelDialog();
    }
  }
}
