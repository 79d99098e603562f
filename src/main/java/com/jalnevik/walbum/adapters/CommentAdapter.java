package com.jalnevik.walbum.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.EmojiHandler;
import com.jalnevik.walbum.library.LinkEnabledTextView;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.TextLinkClickListener;
import com.jalnevik.walbum.utils.MyConstants;

/**
 * Comment list under a post (FeedItemHolder, PostDetailFragment). Each row is the single text
 * R.id.tvComment reading "@username comment", drawn like the last-comment preview above it;
 * @user and #tag links go to the listener's onLinkTextClicked, or nowhere without a listener.
 */
public class CommentAdapter extends BaseAdapter implements TextLinkClickListener {

	private Context mContext;
	private BaseFeedsAdapter.OnFeedsButtonClickListener mListener;
	private SafeJSONArray mArrayComments = new SafeJSONArray();

	public CommentAdapter(Context context) {
		this(context, null);
	}

	public CommentAdapter(Context context, BaseFeedsAdapter.OnFeedsButtonClickListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void setCommentArray(SafeJSONArray comments) {
		mArrayComments = comments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mArrayComments.length();
	}

	@Override
	public Object getItem(int position) {
		return mArrayComments.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.adapter_comment, parent, false);

		LinkEnabledTextView textComment = (LinkEnabledTextView) v.findViewById(R.id.tvComment);
		String strComment = "@" + mArrayComments.getJSONObject(position).getString("username") + " "
				+ mArrayComments.getJSONObject(position).getString("comment");
		textComment.gatherLinksForText(EmojiHandler.decodeJava(strComment));
		textComment.setTextColor(Color.parseColor("#231f20"));
		textComment.setLinkTextColor(MyConstants.PURPLE_COLOR);
		MovementMethod m = textComment.getMovementMethod();
		if ((m == null || !(m instanceof LinkMovementMethod)) && textComment.getLinksClickable())
			textComment.setMovementMethod(LinkMovementMethod.getInstance());
		textComment.setOnTextLinkClickListener(this);
		return v;
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		if (mListener != null)
			mListener.onLinkTextClicked(clickedString);
	}
}
