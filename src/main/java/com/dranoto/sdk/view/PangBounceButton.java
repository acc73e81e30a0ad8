/*
 * A CheckedTextView button that plays a PressAnimator bounce on press. It drops clicks that come
 * too soon after an accepted one, and it fades its text while disabled. It registers itself as its
 * own click listener and forwards the clicks it accepts to the listener stored by its overridden
 * setOnClickListener. The text colors captured at construction are what setEnabled restores.
 */
package com.dranoto.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.PressAnimator;

@SuppressLint("AppCompatCustomView")
public class PangBounceButton extends CheckedTextView implements View.OnClickListener {

    private PressAnimator bounceEffect;
    /**
     * Text colors captured once in initBounce; setEnabled(true) puts these back.
     */
    private ColorStateList textColors;
    private int defaultTextColor;
    private OnClickListener clickListener;
    /**
     * Time of the last click that was forwarded, in milliseconds since the epoch.
     */
    private long lastClickTime;

    public PangBounceButton(Context context) {
        super(context);

        initBounce(null);
    }

    public PangBounceButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initBounce(attrs);
    }

    public PangBounceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initBounce(attrs);
    }


    private void initBounce(AttributeSet attrs) {
        // Goes through super because the override below only stores a listener; this keeps the
        // view itself as the registered listener.
        super.setOnClickListener(this);

        int gravity = Gravity.CENTER;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PangBounceButton);
            gravity = a.getInt(R.styleable.PangBounceButton_bounceGravity, Gravity.CENTER);

            a.recycle();
        }

        textColors = getTextColors();
        defaultTextColor = getTextColors().getDefaultColor();
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        bounceEffect = new PressAnimator(gravity);
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Only accepted clicks move lastClickTime, so with an accepted click at 1000 ms, a click
        // at 1250 is dropped and one at 1300 passes.
        if (currentTime - lastClickTime < 300) {
            return;
        }

        lastClickTime = currentTime;

        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setTextColor(textColors);
        } else {
            // XOR flips the low seven alpha bits; opaque 0xFF000000 becomes 0x80000000, about half
            // transparent.
            setTextColor(defaultTextColor ^ 0x7f000000);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Stores the listener only; onClick calls it after the 300 ms check.
        clickListener = onClickListener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        bounceEffect.animate(this, pressed);
    }
}
