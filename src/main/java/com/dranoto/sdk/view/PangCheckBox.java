/*
 * A CheckBox subclass that adds nothing beyond the code and XML-inflation constructors, each
 * handing straight to CheckBox.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The SDK's check box, used by the terms screen.
 */
public class PangCheckBox extends CheckBox {

    public PangCheckBox(Context context) {
        super(context);
    }

    public PangCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
