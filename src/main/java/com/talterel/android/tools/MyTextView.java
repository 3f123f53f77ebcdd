/*
 * TextView that always draws with one of two Roboto fonts loaded once from assets and shared by
 * all instances. Every constructor loads them, and setTypeface swaps any requested typeface for
 * the medium or light one by style.
 */
package com.talterel.android.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	private static Typeface tfNormal;
	private static Typeface tfBold;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		this.loadFont(context);
		setShadow();
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.loadFont(context);
		setShadow();
	}

	public MyTextView(Context context) {
		super(context, null);

		this.loadFont(context);
		setShadow();
	}

	public void setShadow() {
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// Loads the fonts itself so the override works even if called before a constructor's
		// loadFont.
		this.loadFont(this.getContext());

		// Only exactly BOLD gets the medium font; BOLD_ITALIC, ITALIC and NORMAL all get the light
		// one, and tf is ignored.
		if (style == Typeface.BOLD) {
			super.setTypeface(tfBold);
		} else {
			super.setTypeface(tfNormal);
		}
	}

	private void loadFont(Context context) {
		try {
			// A failed load leaves the field null, so the next call tries again.
			if (tfNormal == null) {
				tfNormal = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (tfBold == null) {
				tfBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
