package com.jalnevik.walbum.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/** The onboarding guide's horizontal scroller; OnboardingActivity snaps it to whole pages. */
public class PagingHorizontalScrollview extends HorizontalScrollView {

	public PagingHorizontalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
