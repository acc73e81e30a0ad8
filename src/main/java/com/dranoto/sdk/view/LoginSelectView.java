/*
 * Builds a row or column of social login buttons from a bit mask. The orientation, read at
 * construction, picks the per-button layout. The XML attributes can override each provider's icon.
 * Each button is inflated with a themed context and given its provider's id, icon and label.
 * setOnClickListener hands the listener to the buttons that already exist, so it must come after
 * setButtons.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.resource.ThemeProvider;

public class LoginSelectView extends LinearLayout {

    /**
     * Drawable resource ids read in initAttrs; each falls back to a bundled logo when its
     * attribute is absent.
     */
    private int googleIcon;
    private int facebookIcon;
    private int naverIcon;

    /**
     * Fixed at construction from the orientation, so later orientation changes do not switch the
     * button layout.
     */
    private int layoutRes;

    public LoginSelectView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public LoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public LoginSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void addButton(int button) {
        // Zero means the flag bit for this provider was not set.
        if(button == 0){
            return;
        }

        final View buttonView = createButton(button);
        addView(buttonView);

        // Only buttons after the first get a gap, on the side facing the previous button, equal to
        // the divider padding.
        if(getChildCount() > 1){
            // The view was inflated without a root, so these are the default LinearLayout params
            // supplied by addView.
            LinearLayout.LayoutParams params = (LayoutParams) buttonView.getLayoutParams();
            if(getOrientation() == LinearLayout.VERTICAL){
                params.topMargin = getDividerPadding();
            } else {
                params.leftMargin = getDividerPadding();
            }
        }
    }


    private void initAttrs(Context context, AttributeSet attrs) {
        layoutRes = getOrientation() == LinearLayout.VERTICAL ? R.layout.login_button_v : R.layout.login_button_h;

        // Without attributes the icon ids stay 0.
        if(attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoginSelectView);
        googleIcon = typedArray.getResourceId(R.styleable.LoginSelectView_google, R.drawable.ic_google_login);
        facebookIcon = typedArray.getResourceId(R.styleable.LoginSelectView_facebook, R.drawable.ic_facebook_logo);
        naverIcon = typedArray.getResourceId(R.styleable.LoginSelectView_naver, R.drawable.ic_naver_logo);
        typedArray.recycle();
    }

    private View createButton(int button) {

        final Context context =  new ContextThemeWrapper(getContext(), ThemeProvider.getThemeResId());
        // A null root means the inflated layout's own root layout params are not applied here.
        final View buttonView = LoginSelectView.inflate(context, layoutRes, null);
        final TextView labelView = (TextView) buttonView.findViewById(R.id.text);
        final ImageView iconView = (ImageView) buttonView.findViewById(R.id.icon);

        // Any value other than the three provider constants leaves the inflated view as it is.
        switch (button){
            case LoginManager.GOOGLE:
                buttonView.setId(R.id.loginGoogle);
                iconView.setImageResource(googleIcon);
                labelView.setText(R.string.google_login);
                break;
            case LoginManager.FACE_BOOK:
                buttonView.setId(R.id.loginFaceBook);
                iconView.setImageResource(facebookIcon);
                labelView.setText(R.string.facebook_login);
                break;
            case LoginManager.NAVER:
                buttonView.setId(R.id.loginNaver);
                iconView.setImageResource(naverIcon);
                labelView.setText(R.string.naver_login);
                break;
        }

        return buttonView;
    }


    /**
     *
     * @param buttons bit flags of the buttons to add: 1 = Google, 2 = Facebook, 4 = Naver
     */
    public void setButtons( int buttons) {
        // With buttons = 5, the loop adds Google for bit 1, skips bit 2, adds Naver for bit 4, and
        // stops at 8. The order is always Google, Facebook, Naver. Each call appends to the
        // buttons already present and removes none.
        int button = 1;

        for( ;button <= 4; button <<= 1){
            addButton(buttons & button);
        }
    }


    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(onClickListener);
        }
    }
}
