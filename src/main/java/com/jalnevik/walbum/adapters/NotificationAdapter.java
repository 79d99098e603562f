/*
 * Binds notification JSON objects to rows that show the sender's avatar and an HTML-styled
 * message. A row also shows either a post thumbnail or, for pending follow requests, accept and
 * deny buttons. getView reuses a holder from the row tag, and configureWithNotification sends
 * taps, by position, to the NotificationItemClickListener. The listener, the context and the base
 * message width are static, so every adapter instance shares them and the last value assigned
 * wins. The message width is read once from row 0's layout and then sizes every row.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.utils.AppUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NotificationAdapter extends BaseAdapter {
	/**
	 * Static, so setItemClickListener on any adapter replaces the listener for all of them; taps
	 * call it with no null check, so it must be set first.
	 */
	public static NotificationItemClickListener mListener;

	public interface NotificationItemClickListener {
		public void imageAvatarClicked(int position);

		public void imageMediaClicked(int position);

		public void buttonAcceptClicked(int position);

		public void buttonDenyClicked(int position);
	}

	public void setItemClickListener(NotificationItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Static, so it holds the context of the most recently constructed adapter.
	 */
	private static Context mContext;
	private SafeJSONArray mNotifsArray;
	/**
	 * Zero until row 0 first binds, then kept as the base width for every row.
	 */
	private static int messageWidth = 0;

	public NotificationAdapter(Context context) {
		mContext = context;
	}

	public void setNotificationsArray(SafeJSONArray notificationsArray) {
		this.mNotifsArray = notificationsArray;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mNotifsArray == null) ? 0 : mNotifsArray.length();
	}

	@Override
	public Object getItem(int position) {
		return mNotifsArray.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ItemHolder holder;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.adapter_notification, null);
			holder = new ItemHolder();
			holder.initUIElements(v, mContext);
			v.setTag(holder);
		}
		else {
			holder = (ItemHolder) v.getTag();
		}

		SafeJSONObject notifInfo = (SafeJSONObject) getItem(position);
		holder.configureWithNotification(notifInfo, position);
		return v;
	}

	private static class ItemHolder {
		private ImageView mAvatarView;
		private TextView mMessage;
		private ImageView mMediaView;
		private Button mAcceptButton;
		private Button mDenyButton;
		private FrameLayout mButtonsLayout;

		public void initUIElements(View view, final Context context) {
			mAvatarView = (ImageView) view.findViewById(R.id.imgAvatar);
			mMessage = (TextView) view.findViewById(R.id.tvMessage);
			mMediaView = (ImageView) view.findViewById(R.id.imgMedia);
			mButtonsLayout = (FrameLayout) view.findViewById(R.id.layout_buttons);
			mAcceptButton = (Button) view.findViewById(R.id.btnAccept);
			mDenyButton = (Button) view.findViewById(R.id.btnDeny);
		}

		public void configureWithNotification(final SafeJSONObject notifInfo, final int index) {
			// Read from row 0's layout the first time it binds while the stored width is still
			// zero.
			if (index == 0 && messageWidth == 0)
				messageWidth = mMessage.getLayoutParams().width;

			final ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(notifInfo.getJSONObject("sender").getString("avatar"), mAvatarView,
					DataKeeper.keeper().mAvatarDisplayOptions);
			mAvatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.imageAvatarClicked(index);
				}
			});

			// The message is dark gray, followed by two non-breaking spaces and the writed value
			// in gray; Html.fromHtml turns the font tags into spans.
			String strMessage = "<font color='darkgray'>" + notifInfo.getString("message")
					+ "&nbsp&nbsp</font><font color='gray' face='Museo Sans-300'>" + notifInfo.getString("writed")
					+ "</font>";
			mMessage.setText(Html.fromHtml(strMessage), TextView.BufferType.SPANNABLE);

			// Reset on every bind, so a recycled row that was widened for a notification without a
			// post goes back to the base width.
			mMessage.getLayoutParams().width = messageWidth;
			if (notifInfo.getJSONObject("post") != null) {
				SafeJSONObject postData = notifInfo.getJSONObject("post");
				mMediaView.setVisibility(View.VISIBLE);
				// Photo posts load a thumbnail path from DataKeeper; any other type uses the photo
				// value as it is.
				imageLoader.displayImage(
						(postData.getString("type").equals("photo")) ? DataKeeper.getPhotoThumbnailPath(postData
								.getString("photo")) : postData.getString("photo"), mMediaView,
						DataKeeper.keeper().mPostDisplayOptions,
						AppUtilities.newImageLoaderCallback(mContext, mMediaView));
				mMediaView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.imageMediaClicked(index);
					}
				});

				mButtonsLayout.setVisibility(View.GONE);
			}
			else {
				mMediaView.setVisibility(View.GONE);
				// Rows without media take the space of the hidden image: a base width of 250 px
				// becomes 300.
				mMessage.getLayoutParams().width = (int) (messageWidth * 1.2);

				// The buttons appear only when status is pending and type is follow; in every
				// other case the layout is hidden, so the buttons cannot be tapped.
				if (notifInfo.getString("status").equals("pending") && notifInfo.getString("type").equals("follow")) {
					mButtonsLayout.setVisibility(View.VISIBLE);
					mAcceptButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.buttonAcceptClicked(index);
						}
					});
					mDenyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.buttonDenyClicked(index);
						}
					});
				}
				else {
					mButtonsLayout.setVisibility(View.GONE);
				}
			}
		}
	}
}
