package com.jalnevik.walbum.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Follow button image of the user lists; the adapters keep the row's follow state in isFollowed.
 */
public class CustomFollowImageView extends ImageView {

	public boolean isFollowed;

	public CustomFollowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
