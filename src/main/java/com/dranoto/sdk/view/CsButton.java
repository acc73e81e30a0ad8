/*
 * A bounce-animated LinearLayout that fills itself with an icon and a label taken from its icon
 * and text attributes. It inflates one of two child layouts into itself depending on the
 * orientation already read from XML, using a ContextThemeWrapper with the theme id from
 * ThemeProvider. It then looks up the icon and text views by id and applies the attribute values.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.resource.ThemeProvider;

public class CsButton extends BounceLinearLayout {

	public CsButton(Context context) {
		super(context);
	}
	
	public CsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initContent(context, attrs);
	}
	
	public CsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initContent(context, attrs);
	}
	
	
	private void initContent(Context context, AttributeSet attrs) {
		// Only XML inflation supplies attributes.
		if (attrs != null) {
			Context themedContext = new ContextThemeWrapper(context, ThemeProvider.getThemeResId());
			// The LinearLayout constructor has already read android:orientation, so the choice of
			// layout follows the XML.
			if (getOrientation() == LinearLayout.HORIZONTAL) {
				setGravity(Gravity.CENTER_VERTICAL);
				LayoutInflater.from(themedContext).inflate(R.layout.cs_button_light, this);
			
				// Only the horizontal variant gets this background.
				setBackgroundResource(R.drawable.button_bg_light);
			} else {
				setGravity(Gravity.CENTER_HORIZONTAL);
				LayoutInflater.from(themedContext).inflate(R.layout.cs_button, this);
			}
			
			TypedArray a = themedContext.obtainStyledAttributes(attrs, R.styleable.CsButton);
			// A missing icon attribute gives resource id 0.
			int icon = a.getResourceId(R.styleable.CsButton_icon, 0);
			String text = a.getString(R.styleable.CsButton_text);
			a.recycle();
			
			// Both inflated layouts must contain views with these ids.
			ImageView imgvIcon = (ImageView) findViewById(R.id.icon);
			TextView txtText = (TextView) findViewById(R.id.text);
			
			imgvIcon.setImageResource(icon);
			txtText.setText(text);
		}
	}
}
