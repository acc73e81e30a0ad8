/*
 * Draws a filled circle with an X across it on top of a PangBounceButton, so it keeps the bounce
 * and debounced click of that class. initAttrs reads the colors, stroke width and inset into two
 * paints once. onLayout recomputes the centre and radius from the view's size, and draw uses them
 * on every frame.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dranoto.sdk.R;

public class CircleCloseButton extends PangBounceButton {

    /**
     * Fills the circle; transparent unless backgroundColor is set.
     */
    Paint backgroundPaint;
    Paint markPaint;
    /**
     * Inset of the X's ends from the circle's bounding square, in whole pixels because it is read
     * with getDimensionPixelOffset.
     */
    float markPadding;

    /**
     * Centre and radius in the view's own coordinates, refreshed on every layout pass.
     */
    float centerX;
    float centerY;
    float radius;

    public CircleCloseButton(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public CircleCloseButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public CircleCloseButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs)
    {
        backgroundPaint = new Paint();
        markPaint = new Paint();
        markPaint.setStyle(Paint.Style.STROKE);


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleCloseButton);
        // Stroke width of the X; without the attribute it is one pixel.
        float markWidth = a.getDimension(R.styleable.CircleCloseButton_markWidth, 1.0f);
        markPadding = a.getDimensionPixelOffset(R.styleable.CircleCloseButton_markPadding, 0);
        int markColor = a.getColor(R.styleable.CircleCloseButton_markColor, Color.BLACK);
        int backgroundColor = a.getColor(R.styleable.CircleCloseButton_backgroundColor, Color.TRANSPARENT);
        a.recycle();

        backgroundPaint.setColor(backgroundColor);
        markPaint.setColor(markColor);
        markPaint.setStrokeWidth(markWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the circle and mark paint over the button's own background and
        // text.
        super.draw(canvas);

        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        // With a 40x30 view, radius 15 and padding 3, this line runs from (8, 3) to (32, 27); the
        // next line is its mirror image.
        canvas.drawLine(centerX - radius + markPadding, centerY - radius + markPadding, centerX + radius - markPadding, centerY + radius - markPadding, markPaint);
        canvas.drawLine(centerX + radius - markPadding, centerY - radius + markPadding, centerX - radius + markPadding, centerY + radius - markPadding, markPaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the size matters, since drawing is in local coordinates, so left and top are
        // subtracted out.
        centerX = (right - left) / 2.0f;
        centerY = (bottom - top) / 2.0f;
        // The smaller half-side, so the circle fits inside a non-square view.
        radius = Math.min(centerX, centerY);
    }
}
