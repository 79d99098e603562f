package com.jalnevik.walbum.library;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView whose @user and #tag words are clickable links; a tap is passed to the
 * TextLinkClickListener. The callers install LinkMovementMethod so the links take taps.
 */
public class LinkEnabledTextView extends TextView {

	private static final Pattern LINK = Pattern.compile("[@#][\\p{L}\\p{N}_]+");

	private TextLinkClickListener mListener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}

	/** Sets the text, with every @user and #tag in it made a clickable span. */
	public void gatherLinksForText(String text) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = LINK.matcher(text);
		while (matcher.find()) {
			final String link = matcher.group();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mListener != null)
						mListener.onTextLinkClick(widget, link);
				}
			}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spannable);
	}
}
