package com.jalnevik.walbum.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Scales a view tree laid out for the 640x1136 px design to the screen. A view whose tag is a
 * String of dash-separated tokens, e.g. "sw-sh-sl-st-sfont-1", gets its width (sw), height (sh),
 * left margin (sl), top margin (st) and text size (sfont) multiplied by the given rates.
 * Sizes that are MATCH_PARENT or WRAP_CONTENT are left alone.
 */
public class LayoutAdjuster {

	private static LayoutAdjuster instance = null;

	public static LayoutAdjuster adjuster() {
		if (instance == null)
			instance = new LayoutAdjuster();
		return instance;
	}

	public void fitToScreen(Context context, ViewGroup root, float xRate, float yRate, float wRate, float hRate) {
		adjustView(root, xRate, yRate, wRate, hRate);
	}

	private void adjustView(View view, float xRate, float yRate, float wRate, float hRate) {
		if (view.getTag() instanceof String && view.getLayoutParams() != null) {
			List<String> tokens = Arrays.asList(((String) view.getTag()).split("-"));
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (tokens.contains("sw") && params.width > 0)
				params.width = Math.round(params.width * wRate);
			if (tokens.contains("sh") && params.height > 0)
				params.height = Math.round(params.height * hRate);
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				if (tokens.contains("sl"))
					margins.leftMargin = Math.round(margins.leftMargin * xRate);
				if (tokens.contains("st"))
					margins.topMargin = Math.round(margins.topMargin * yRate);
			}
			if (tokens.contains("sfont") && view instanceof TextView)
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) view).getTextSize() * wRate);
			view.setLayoutParams(params);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				adjustView(group.getChildAt(i), xRate, yRate, wRate, hRate);
		}
	}
}
