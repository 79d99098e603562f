package com.jalnevik.walbum.library;

import android.view.View;

/** Told when an @user or #tag link of a LinkEnabledTextView is tapped. */
public interface TextLinkClickListener {
	/** clickedString is the link with its leading '@' or '#'. */
	void onTextLinkClick(View textView, String clickedString);
}
