/*
 * Shows a queue of posts in two kinds of row. An entry for which getJSONObject gives null is a
 * header, and its text is read from the same array with getString; every other entry is a post
 * row. getView picks the branch through getItemViewType. Post rows reuse an ItemHolder from the
 * view tag, while header rows are inflated anew on each call. Each post row can toggle its edit
 * buttons, and it sends edit and delete taps, with its index, to the NherePlusSetupActivity that
 * the context must be.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.NherePlusSetupActivity;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NherePLUSQueueAdapter extends BaseAdapter {
	private Context mContext = null;
	private SafeJSONArray mNherePLUSArray = null;
	/**
	 * The type values must stay between 0 and getViewTypeCount() - 1, because the list uses them
	 * to pick the recycle pool for a row.
	 */
	private static final int TYPE_POST = 0;
	private static final int TYPE_HEADER = 1;

	public NherePLUSQueueAdapter(Context context) {
		mContext = context;
	}

	public void setFeedsList(SafeJSONArray postsArray) {
		mNherePLUSArray = postsArray;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mNherePLUSArray.getJSONObject(position);
	}

	@Override
	public int getCount() {
		return (mNherePLUSArray == null) ? 0 : mNherePLUSArray.length();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A null object at the position is what marks a header row.
		return (mNherePLUSArray.getJSONObject(position) == null) ? TYPE_HEADER : TYPE_POST;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (getItemViewType(position) == TYPE_POST) {
			ItemHolder holder;
			if (view == null) {
				holder = new ItemHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.adapter_nhereplus_queue, null);
				holder.initUIElements(view, mContext);
				view.setTag(holder);
			}
			else {
				holder = (ItemHolder) view.getTag();
			}

			SafeJSONObject postData = (SafeJSONObject) getItem(position);
			holder.configureWithPost(postData, position);
		}
		else {
			// Header rows ignore convertView and are inflated on every call, so they need no
			// holder.
			view = LayoutInflater.from(mContext).inflate(R.layout.header_nhereplus_queue, null);
			TextView textHeader = (TextView) view.findViewById(R.id.textHeader);
			textHeader.setText(mNherePLUSArray.getString(position));
		}
		return view;
	}

	/**
	 * Not static, so its listeners can reach the adapter's mContext.
	 */
	private class ItemHolder {
		private ImageView imgvPost;
		private TextView tvCaption;
		private LinearLayout layoutEdit;
		private TextView tvHint;
		private Button showButton;
		private Button editButton;
		private Button deleteButton;

		public void initUIElements(View view, final Context context) {
			imgvPost = (ImageView) view.findViewById(R.id.imgvPhotoPreview);
			tvCaption = (TextView) view.findViewById(R.id.textview_caption);
			tvHint = (TextView) view.findViewById(R.id.textview_hint);
			showButton = (Button) view.findViewById(R.id.button_show_edit);
			editButton = (Button) view.findViewById(R.id.button_edit);
			deleteButton = (Button) view.findViewById(R.id.button_delete);
			layoutEdit = (LinearLayout) view.findViewById(R.id.layout_edit_buttons);
		}

		public void configureWithPost(final SafeJSONObject postData, final int index) {
			final SafeJSONObject userData = postData.getJSONObject("user_info");
			if (userData != null) {
				ImageLoader.getInstance()
						.displayImage(DataKeeper.getPhotoThumbnailPath(postData.getString("photo")), imgvPost);
				tvCaption.setText(postData.getString("contents"));
				tvHint.setText(getStringDayShown(postData.getString("publish_requested_time")));

				showButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only INVISIBLE counts as hidden; any other visibility, GONE included,
						// switches to INVISIBLE.
						if (layoutEdit.getVisibility() == View.INVISIBLE)
							layoutEdit.setVisibility(View.VISIBLE);
						else
							layoutEdit.setVisibility(View.INVISIBLE);
					}
				});

				// The cast requires the adapter's context to be a NherePlusSetupActivity; the
				// index passed is the list position, so header rows count toward it.
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((NherePlusSetupActivity) mContext).onEditPost(index);
					}
				});

				// Same contract as edit: the context cast and an index that counts header rows.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((NherePlusSetupActivity) mContext).onDeletePost(index);
					}
				});
			}
			else {
				// A recycled row keeps nothing of the post it showed before.
				ImageLoader.getInstance().displayImage(null, imgvPost);
				tvCaption.setText("");
				tvHint.setText("");
				showButton.setOnClickListener(null);
				editButton.setOnClickListener(null);
				deleteButton.setOnClickListener(null);
			}
		}

		/*
		 * Values containing the "[|]" separator get no hint.
		 */
		private String getStringDayShown(String stringOrigin) {
			// Any value without the separator gives the fixed text "Post will appear ", whatever
			// else the value holds.
			String stringHint = "";
			if (stringOrigin.contains("[|]")) {
				return stringHint;
			}
			else {
				stringHint = "Post will appear ";
				return stringHint;
			}
		}
	}
}
