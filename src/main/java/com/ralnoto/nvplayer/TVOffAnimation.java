package com.ralnoto.nvplayer;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Collapses the view around its centre, like a TV screen switching off.
 */
public class TVOffAnimation extends Animation {
	private int centerX = 0;
	private int centerY = 0;

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		setDuration(300);
		centerX = width / 2;
		centerY = height / 2;
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		// First stretch horizontally while flattening, then shrink the remaining line
		if (interpolatedTime < 0.8) {
			// At 0.8 this gives x 1.5 and y 0.01, the same values the second branch starts from,
			// so there is no jump.
			matrix.preScale(1.0f + interpolatedTime * 0.625f,
					1.0f - interpolatedTime * 1.25f + 0.01f, centerX, centerY);
		} else {
			// Width falls from 1.5 at 0.8 to 0 at 1.0 while height stays 0.01.
			matrix.preScale((1f - interpolatedTime) * 7.5f, 0.01f, centerX,
					centerY);
		}

	}
}
