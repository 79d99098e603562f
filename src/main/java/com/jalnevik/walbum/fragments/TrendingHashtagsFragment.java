/*
 * Lists trending hashtags near the user. Each row shows the tag and a horizontal strip of its
 * posts, with a thumbnail, age and distance for each. loadHashtagsData fetches the array on a
 * worker thread, then on the main thread swaps it into mArrayHashtags and notifies HashtagAdapter,
 * which reads that field directly. Each row's HashtagItemHolder rebuilds the strip on every bind.
 * Tapping the tag opens PostsForTagFragment and tapping a thumbnail opens PostDetailFragment; both
 * are added over framelayout_main with a back stack entry.
 */
package com.jalnevik.walbum.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TrendingHashtagsFragment extends Fragment {
	private static View mMainView;
	private ListView mListViewHashtags = null;
	public boolean isForExplore = true;

	private HorizontalScrollView mPostsScrollView = null;
	private SafeJSONArray mArrayHashtags = null;
	private HashtagAdapter mAdapterHashtag = null;
	private ProgressBar mProgressBarNetworking = null;	// show when load data from webservice

	/**
	 * The shared model instance supplies the user location and the image display options.
	 */
	DataKeeper mDataKeeper = DataKeeper.keeper();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trending_hashtags, container, false);
		mMainView = view;

		mListViewHashtags = (ListView) view.findViewById(R.id.listview_hashtags);
		mAdapterHashtag = new HashtagAdapter(getActivity());
		mListViewHashtags.setAdapter(mAdapterHashtag);

		mProgressBarNetworking = (ProgressBar)view.findViewById(R.id.progressBar);
		// Stays hidden until loadHashtagsData shows it while the fetch runs.
		mProgressBarNetworking.setVisibility(View.GONE);

		setViewListeners();
		loadHashtagsData();

		return view;
	}

	private void setViewListeners() {
		Button btnBack = (Button)mMainView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).remove(TrendingHashtagsFragment.this).commit();
			}
		});
	}

	private void loadHashtagsData() {
		mProgressBarNetworking.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				// The array is replaced on the main thread, together with the adapter's notify.
				// Until then the list shows no rows.
				final SafeJSONArray hashtags = WebserviceAPIsManager.manager().getTrendingHashtags(true, Double.toString(mDataKeeper.mUserLocation.mLatitude), Double.toString(mDataKeeper.mUserLocation.mLongitude));
				MacrosManager.manager().performOnMainThread(new Runnable() {

					public void run() {
						mArrayHashtags = hashtags;
						mProgressBarNetworking.setVisibility(View.GONE);
						mAdapterHashtag.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	public class HashtagAdapter extends BaseAdapter {
		private Context mContext = null;

		public HashtagAdapter(Context c){
			mContext = c;
		}
		@Override
		public int getCount() {
			// Reports zero rows until the first fetch result is stored, so the list can be
			// attached before any data exists. A null result also gives an empty list.
			return mArrayHashtags == null ? 0 : mArrayHashtags.length();
		}

		@Override
		public Object getItem(int position) {
			// Only reached for positions below getCount, which is zero until the array is loaded.
			return mArrayHashtags.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			HashtagItemHolder holder;

			// A new row gets a fresh holder stored as its tag, and a recycled row reuses the
			// holder it already carries. Either way, configure rebinds every view.
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_trending_hashtags, null);
				holder = new HashtagItemHolder();
				v.setTag(holder);
			} else {
				holder = (HashtagItemHolder)v.getTag();
			}
			holder.configure(v, mArrayHashtags.getJSONObject(position));

			// Runs after configure, so this alternating drawable replaces the background color set
			// there. Position 0 and other even positions use the even drawable.
			if (position % 2 == 0) {
				v.setBackgroundResource(R.drawable.bg_list_even);
			} else {
				v.setBackgroundResource(R.drawable.bg_list_odd);
			}
			return v;
		}
	}

	/**
	 * Binds one hashtag object to a row. Its fields are looked up again on each configure, so one
	 * holder serves whatever data the recycled row is given.
	 */
	private class HashtagItemHolder {
		TextView tvHashTag;
		HorizontalScrollView scrollView;
		LinearLayout layoutImages;

		void configure(View v, final SafeJSONObject hashtagData) {
			WindowManager wm = getActivity().getWindowManager();
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			// The screen width in pixels sets the thumbnail size below.
			display.getSize(size);
			v.setBackgroundColor(MyConstants.LIGHT_PURPLE_COLOR);

			tvHashTag = (TextView)v.findViewById(R.id.tvTagname);

			tvHashTag.setText(hashtagData.getString("tag"));
			tvHashTag.setTextColor(MyConstants.PURPLE_COLOR);
			tvHashTag.setClickable(true);
			tvHashTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The four animations are for enter, exit, and the reverse pair used when the
					// back stack is popped.
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
					PostsForTagFragment fragment = new PostsForTagFragment();
					fragment.setTagName(hashtagData.getString("tag"));
					ft.add(R.id.framelayout_main, fragment);
					ft.addToBackStack("");
					ft.commit();
				}
			});

			layoutImages = (LinearLayout)v.findViewById(R.id.linearlayout_post_images);
			// Recycled rows still hold the previous hashtag's thumbnails, so they are cleared
			// before the new ones are added.
			layoutImages.removeAllViews();
			final SafeJSONArray posts = hashtagData.getJSONArray("medias");
			// Each thumbnail is a square whose side is a third of the screen width minus 10. For
			// example, a 1080 px wide screen gives 1080/3 - 10 = 350 px, with integer division
			// dropping any remainder.
			int imageHeight = size.x / 3 - 10;

			for (int i = 0; i < posts.length(); i++) {
				ImageView iv = new ImageView(getActivity());

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageHeight, imageHeight);
				lp.setMargins(0, 0, 0, 15);
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// A final copy of the loop index lets each click listener look up its own post
				// after the loop has moved on.
				final int postIndex = i;
				ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(posts.getJSONObject(i).getString("photo")), iv, mDataKeeper.mPostDisplayOptions, AppUtilities.newImageLoaderCallback(getActivity(), iv));
				iv.setClickable(true);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPostClicked(posts.getJSONObject(postIndex).getString("postid"));
					}
				});

				TextView textPostInfo = new TextView(getActivity());
				// The caption joins the post's "registed" value, " ago ", a separator character
				// built from a code point, and the distance from the user followed by "mi away".
				// The coordinates are narrowed to float first.
				textPostInfo.setText(posts.getJSONObject(i).getString("registed") + " ago " + new String(Character.toChars(0x2022)) + " " + DataKeeper.getDistanceFromMe((float) posts.getJSONObject(i).getDouble("latitude"), (float) posts.getJSONObject(i).getDouble("longitude")) + "mi away");
				textPostInfo.setTextSize(13);
				textPostInfo.setTextColor(0xFF888888);
				textPostInfo.setGravity(Gravity.CENTER);

				// Each thumbnail and its caption are stacked vertically in their own container, 20
				// px from the previous one.
				LinearLayout llout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(20, 0, 0, 15);
				llout.setLayoutParams(llp);
				llout.setOrientation(LinearLayout.VERTICAL);
				llout.addView(iv);
				llout.addView(textPostInfo);

				layoutImages.addView(llout);
			}
		}

		/**
		 * Opens the detail screen for one post id, with the same animations and back stack entry
		 * as the tag screen.
		 */
		private void onPostClicked(final String postid) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			PostDetailFragment fragment = new PostDetailFragment();
			fragment.postId = postid;
			ft.add(R.id.framelayout_main, fragment);
			ft.addToBackStack("");
			ft.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
