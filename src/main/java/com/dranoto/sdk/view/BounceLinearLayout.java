package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.PressAnimator;

public class BounceLinearLayout extends LinearLayout {

	/**
	 * Set by initBounce at the end of each constructor; setPressed relies on it.
	 */
	private PressAnimator bounceEffect;

	public BounceLinearLayout(Context context) {
		super(context);
		
		initBounce(null);
	}
	
	public BounceLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initBounce(attrs);
	}

	public BounceLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initBounce(attrs);
	}
	

	private void initBounce(AttributeSet attrs) {
		setTextAlignment(TEXT_ALIGNMENT_CENTER);
		
		// Center is kept when no attributes are given or bounceGravity is absent.
		int gravity = Gravity.CENTER;
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BounceLinearLayout);
		
			gravity = a.getInt(R.styleable.BounceLinearLayout_bounceGravity, Gravity.CENTER);

			a.recycle();
		}

		bounceEffect = new PressAnimator(gravity);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Called after the base state change, with the flag passed through for both presses and
		// releases.
		bounceEffect.animate(this, pressed);
	}
}
