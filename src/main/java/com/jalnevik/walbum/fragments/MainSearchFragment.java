/*
 * Search screen with four result types chosen by tab buttons and a sliding indicator beneath them.
 * A search for the current query and type runs on submit, on switching type while the query is
 * non-empty, or after typing has paused for idle_min. Each search runs on a worker thread, and its
 * reply is applied on the main thread only if no newer search was sent since, replacing
 * mArraySearchResults, which the inner adapter reads directly. Each row is set up from its "type"
 * field as a profile, tag or place entry with its own click target.
 */
package com.jalnevik.walbum.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MainSearchFragment extends Fragment{

	private View mMainView;
	
	private ProgressBar mProgressBarNetworking;
	private SearchView mSearchView;
	
	private Button mSliderButton;
	private FrameLayout mSliderLayout;
	private ListView mListView;
	
	private SafeJSONArray mArraySearchResults = null;
	private SearchResultAdapter mAdapterResults = null;
	
	int selectedType = 0;
	/**
	 * Parallel arrays indexed by selectedType: the button ids, the type name sent with the request
	 * and the type name found in result rows.
	 */
	int[] typeButtonIds = new int[]{R.id.buttonType1, 
			R.id.buttonType2, R.id.buttonType3, R.id.buttonType4};
	
	String[] strSearchTypes = new String[]{"top", "people", "tags", "places"};
	/**
	 * Rows use singular type names; only indexes 1 to 3 are matched when a row is configured.
	 */
	String[] strResultTypes = new String[]{"top", "people", "tag", "place"};
	
	/** Counts searches sent, so that only the reply to the latest one is listed. */
	int searchCount = 0;
	
	/**
	 * Idle time in milliseconds before a typed query is searched.
	 */
	long idle_min = 2 * 1000;
	long last_text_edit = 0;
	Handler idleHandler = new Handler();
	 
	// runs the search once typing has been idle for idle_min
	private Runnable input_finish_checker = new Runnable() {
		public void run() {
			
			// Each text change posts its own check, so older checks run while a newer edit is
			// still recent and do nothing. Example: edits at 0 and 1500 ms post checks for 2000
			// and 3500; the first sees 2000 not past 1500 + 2000 and returns, and only the later
			// one can search.
			if(System.currentTimeMillis() > (last_text_edit + idle_min)){
				loadSearchResult();
			}
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_main_search, container, false);
		
		mMainView = view;
	
		mSliderButton = (Button)mMainView.findViewById(R.id.buttonTypeSlider);
		mSliderLayout = (FrameLayout)mMainView.findViewById(R.id.layout_slider_buttons);
		mSearchView = (SearchView)mMainView.findViewById(R.id.searchView);
		
		mProgressBarNetworking = (ProgressBar)mMainView.findViewById(R.id.progressBar);
		
		mListView = (ListView)mMainView.findViewById(R.id.listView);
		mAdapterResults = new SearchResultAdapter(getActivity());
		mListView.setAdapter(mAdapterResults);
		
		setViewListeners();
		
		// Selects the first type; with an empty query this sends nothing.
		onTypeSelected(0);
		mSearchView.onActionViewExpanded();
		
		return view;
	}
	
	private void setViewListeners(){
		
		for(int i = 0; i < 4; i++){
			final int index = i;
			mMainView.findViewById(typeButtonIds[i]).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A tap on the type already selected is ignored, so the same search is not
					// sent again.
					if(selectedType != index)
						onTypeSelected(index);
				}
			});
		}
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The indicator is a quarter of the screen wide, one slot per type button.
		mSliderButton.getLayoutParams().width = size.x / 4;
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// close virtual keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				
				loadSearchResult();
				                
				// Returning false leaves the SearchView's default submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				
				// Clearing the field schedules no search.
				if(!newText.equals("")){
					
					last_text_edit = System.currentTimeMillis();
					idleHandler.postDelayed(input_finish_checker, idle_min);
				}
				
				return false;
			}
		});
	}
	
	private void onTypeSelected(int index){
		for(int i = 0; i < 4; i++)
			mMainView.findViewById(typeButtonIds[i]).setSelected(false);
		mMainView.findViewById(typeButtonIds[index]).setSelected(true);
		
		// Slides the indicator to the tab's quarter of the slider layout, using integer division;
		// with a 1080 px layout, index 2 moves it to 540 px.
		ObjectAnimator animSlider = ObjectAnimator.ofFloat(mSliderButton, "translationX", (mSliderLayout.getWidth() / 4) * index);
		animSlider.setDuration(200);
		animSlider.start();
		
		selectedType = index;
		
		// if we already have field value and selected, then send request to server with new filter!
		if(!mSearchView.getQuery().toString().equals("")){
			loadSearchResult();
		}
	}
	
	// request to server
	private void loadSearchResult(){
		
		// An empty query sends nothing and leaves the current results shown.
		if(!mSearchView.getQuery().toString().equals("")){
			
			mProgressBarNetworking.setVisibility(ProgressBar.VISIBLE);
			// Query and type are captured now, so the request uses the values at send time even if
			// they change before the thread runs.
			final int search = ++searchCount;
			final String query = mSearchView.getQuery().toString();
			final String type = strSearchTypes[selectedType];
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							
							// Results replace the whole array on the main thread, together with the
							// list's refresh; a reply to an older search is dropped.
							final SafeJSONArray results = WebserviceAPIsManager.manager().getSearchAll(query, type);
							MacrosManager.manager().performOnMainThread(new Runnable() {
								@Override
								public void run() {
									// A stale reply returns before hiding the progress bar, so the
									// bar stays until the latest search answers.
									if (search != searchCount)
										return;
									
									mArraySearchResults = results;
									mProgressBarNetworking.setVisibility(ProgressBar.GONE);
									mAdapterResults.notifyDataSetChanged();
								}
							});
						}
					}
				).start();
			
		}
	}
	
	/**
	 * Looks up its views again on each configure call and sets the text, icon and click action for
	 * one row.
	 */
	private class SearchResultItemHolder{
		TextView tvMain, tvInfo;
		ImageView imagevMark, imagevMask;
		
		void configure(View v, final SafeJSONObject resultData){

			tvMain = (TextView) v.findViewById(R.id.textviewMain);
			tvInfo = (TextView) v.findViewById(R.id.textviewInfo);
			imagevMark = (ImageView) v.findViewById(R.id.imageviewMark);
			imagevMask = (ImageView) v.findViewById(R.id.imageViewMask);
			
			// The mark image is hidden first and shown again only for people, since row views are
			// recycled.
			imagevMark.setVisibility(View.GONE);
			
			View.OnClickListener clickListener = null;
			
			String type = resultData.getString("type");
			if(type.equals(strResultTypes[1])){	// people
				
				tvMain.setText(resultData.getString("username"));
				tvInfo.setText(resultData.getString("fullname"));
				
				imagevMark.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						DataKeeper.getAvatarThumbnailPath(resultData.getString("avatar")),
						imagevMark);
				imagevMask.setImageResource(R.drawable.avatar_mask);
				
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ProfileActivity.class);
						intent.putExtra("user_id", resultData.getString("userid"));
						intent.putExtra("user_name", resultData.getString("username"));
						
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				};
			}else if(type.equals(strResultTypes[2])){	// tag
				
				tvMain.setText(resultData.getString("name"));
				tvInfo.setText(resultData.getString("medias") + " posts");
				
				imagevMask.setImageResource(R.drawable.search_hashtag_icon);
				
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						
						PostsForTagFragment fragment = new PostsForTagFragment();
						fragment.setTagName(resultData.getString("name"));
						ft.add(R.id.framelayout_main, fragment);
						ft.addToBackStack("");
						ft.commit();
					}
				};
			}else if(type.equals(strResultTypes[3])){	// place
				
				tvMain.setText(resultData.getString("place"));
				tvInfo.setText(resultData.getString("count") + " places");
				
				imagevMask.setImageResource(R.drawable.search_pin_icon);
				
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						PlacePostsFragment fragment = new PlacePostsFragment();
						fragment.placeName = resultData.getString("place");
						AppUtilities.transferFragment(getActivity(), fragment, true);
					}
				};
			}else{
				
				// Rows of any other type show no text and get a null click listener, which clears
				// one left by a recycled row.
				tvMain.setText("");
				tvInfo.setText("");
			}
			
			v.setClickable(true);
			v.setOnClickListener(clickListener);
		}
	}
	
	public class SearchResultAdapter extends BaseAdapter{

		private Context mContext = null;
		
		public SearchResultAdapter(Context c)
		{
			mContext = c;
		}
		
		public int getCount() {
			// Before the first reply there are no results, so the list has zero rows.
			return mArraySearchResults == null ? 0:mArraySearchResults.length();
		}

		public Object getItem(int position) {
			return mArraySearchResults.getJSONObject(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			SearchResultItemHolder holder;
			
			if(v == null){
				// Inflated without a parent; the holder is kept in the view's tag so a recycled
				// view reuses it.
				v = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_main_search, null);
								
				holder = new SearchResultItemHolder();
				v.setTag(holder);
			}else {
				
				holder = (SearchResultItemHolder) v.getTag();
			}
			
			holder.configure(v, mArraySearchResults.getJSONObject(position));
			
			return v;
		}

	}
	
}
