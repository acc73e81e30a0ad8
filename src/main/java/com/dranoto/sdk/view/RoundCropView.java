/*
 * A view that paints four corner patches in a solid color, each with a quarter circle cleared out,
 * so it rounds the corners of whatever lies beneath it. The mask is one bitmap twice the radius on
 * each side. It is built from the colorFilter and radius attributes, recycled on detach and
 * rebuilt on attach. onDraw cuts the bitmap into quadrants and places each at its matching corner
 * of the view.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dranoto.sdk.R;

public final class RoundCropView extends View {

	/**
	 * Carries the corner color. After the mask is first built it also keeps the CLEAR transfer
	 * mode.
	 */
	private Paint paint = new Paint();

	private Bitmap bitmap;
	private Rect srcRect;
	private Rect dstRect;

	/**
	 * Corner radius in pixels; 0 or less disables the mask and drawing.
	 */
	private int radius;

	public RoundCropView(Context context) {
		super(context);
		
		initAttrs(context, null);
	}
	
	public RoundCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttrs(context, attrs);
	}
	
	public RoundCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initAttrs(context, attrs);
	}

	
	/**
	 * A live bitmap is reused. One recycled on detach is rebuilt. Without a radius there is no mask.
	 */
	private void createMask() {
		// A live bitmap is kept; a missing or recycled one is rebuilt.
		if (radius <= 0 || (bitmap != null && !bitmap.isRecycled())) {
			return;
		}
		
		// A square twice the radius on each side, for example 24x24 for a radius of 12.
		bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Filling with the color and then clearing a full circle leaves color only outside the
		// circle, in the four corners.
		canvas.drawColor(paint.getColor());

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		canvas.drawCircle(radius, radius, radius, paint);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		// Without attributes the radius stays 0, so nothing is masked or drawn.
		if (attrs == null) {
			return;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCropView);

		int color = a.getColor(R.styleable.RoundCropView_colorFilter, 0);
		radius = a.getDimensionPixelOffset(R.styleable.RoundCropView_radius, 0);
		a.recycle();
		
		paint.setColor(color);

		// Scratch rects reused on every frame; onDraw resets them for each corner.
		srcRect = new Rect(0, 0, radius, radius);
		dstRect = new Rect(0, 0, radius, radius);
		createMask();
	}
	
	@Override
	protected void onAttachedToWindow() {
		createMask();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Frees the bitmap's pixels while detached; onAttachedToWindow calls createMask, which
		// rebuilds it.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Without a radius there are no corners to paint, nor a mask or rects.
		if (radius <= 0) {
			return;
		}
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		// left/top
		srcRect.set(0, 0, radius, radius);
		dstRect.set(0, 0, radius, radius);
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		// right/top
		srcRect.set(radius, 0, radius * 2, radius);
		// For a 100-pixel-wide view with radius 12, the top-right quadrant (12,0)-(24,12) is drawn
		// at (88,0)-(100,12).
		dstRect.set(getWidth() - radius, 0, getWidth(), radius);
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		// left/bottom
		srcRect.set(0, radius, radius, radius * 2);
		dstRect.set(0, getHeight() - radius, radius, getHeight());
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

		// right/bottom
		srcRect.set(radius, radius, radius * 2, radius * 2);
		dstRect.set(getWidth() - radius, getHeight() - radius, getWidth(), getHeight());
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}
}
