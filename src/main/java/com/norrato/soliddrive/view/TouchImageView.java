/*
 * Feeds every touch into a ScaleGestureDetector whose callback multiplies a running scale and
 * applies it as the view's own scale, pivoting on the gesture's focus point rather than
 * transforming the image.
 */
package com.norrato.soliddrive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms by pinching, between its own size and five times that.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 5f;
	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Clamped on each step, e.g. 4 times a factor of 1.5 gives 6, stored as 5;
						// 1 times 0.5 stays 1.
						scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
						setPivotX(detector.getFocusX());
						setPivotY(detector.getFocusY());
						setScaleX(scale);
						setScaleY(scale);
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Consuming every event keeps the later moves of a gesture coming to this view.
		return true;
	}
}
