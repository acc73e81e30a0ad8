/*
 * A LinearLayout that plays a press animation from PressAnimator whenever its pressed state
 * changes. Each constructor ends in initBounce, which reads the optional bounceGravity attribute
 * and builds the animator. setPressed then drives the animator on both presses and releases.
 */
package com.dranoto.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.PressAnimator;

@SuppressLint("AppCompatCustomView")
public class BounceImageButton extends ImageButton {

	private PressAnimator bounceEffect;

	public BounceImageButton(Context context) {
		super(context);
		
		initBounce(null);
	}
	
	public BounceImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initBounce(attrs);
	}

	public BounceImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initBounce(attrs);
	}
	

	private void initBounce(AttributeSet attrs) {
		setTextAlignment(TEXT_ALIGNMENT_CENTER);
		
		int gravity = Gravity.CENTER;
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BounceImageButton);
		
			gravity = a.getInt(R.styleable.BounceImageButton_bounceGravity, Gravity.CENTER);

			a.recycle();
		}

		bounceEffect = new PressAnimator(gravity);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		bounceEffect.animate(this, pressed);
	}
}
