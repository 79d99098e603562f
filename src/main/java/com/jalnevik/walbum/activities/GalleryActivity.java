/*
 * Browses media saved on the device. Rows come from DatabaseManager.getAllMedias(), and each row's
 * "time" value locates its photo file and, for videos, its video file through
 * DataKeeper.getStoredMediaPath. A grid of thumbnails drives a preview that shows a photo in an
 * ImageView or plays a video in a looping VideoView, and the tapped cell's position is kept in
 * mSelectedMediaIndex. The remove button deletes that entry's files and database row and drops it
 * from the array. The next button copies the entry's details into DataKeeper and then goes to
 * posting, to image filtering, or back to a caller that asked for a result.
 */
package com.jalnevik.walbum.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.DatabaseManager;
import com.jalnevik.walbum.utils.MyConstants;

import java.io.File;

public class GalleryActivity extends BaseActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Read once in onCreate; the adapter, the path helpers and both buttons all index into this
	 * one array, so a removal must go through it and then notify the adapter.
	 */
	private SafeJSONArray mArrayMedias;
	private DatabaseManager mDbManager;
	private DataKeeper mDataKeeper;
	
	private GridView mGridMedia;
	private ImageView mImgvMedia;
	private VideoView mVideoView;
	/**
	 * Cell currently highlighted, kept so its highlight can be cleared when another cell is
	 * tapped.
	 */
	private ImageView mLastSelectedImageView = null;
	/**
	 * Starts at 0, so the first cell is selected through performClick in getView when the grid is
	 * first drawn.
	 */
	private int mSelectedMediaIndex = 0;
	
	private MediasAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		mDataKeeper = DataKeeper.keeper();
				
		mGridMedia = (GridView)findViewById(R.id.mediaGallery);
		mImgvMedia = (ImageView)findViewById(R.id.imgvMedia);
		mVideoView = (VideoView)findViewById(R.id.videoviewMedia);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Looping is set on each prepared player, so every video picked from the grid
				// replays until another cell is chosen.
				mp.setLooping(true);
								
			}
		});
		
		mDbManager = new DatabaseManager(this);
		mArrayMedias = mDbManager.getAllMedias();
		
		mAdapter = new MediasAdapter();
		mGridMedia.setAdapter(mAdapter);
		
		// action of remove button
		((Button)findViewById(R.id.btnRemove)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Skips empty galleries and stale indexes: after the third of three entries is
				// removed, the index stays 2 while the length drops to 2, so both buttons do
				// nothing until another cell is tapped.
				if(mSelectedMediaIndex >= 0 && mSelectedMediaIndex < mArrayMedias.length()){
					
					// remove media from file system
					File fileToRemove = new File(getImageFilePath(mSelectedMediaIndex));
					if(fileToRemove.exists())
						fileToRemove.delete();
					
					// The video path is built for every entry, but that file is deleted and
					// playback stopped only when the entry's type is "video".
					fileToRemove = new File(getVideoFilePath(mSelectedMediaIndex));
					if(mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("type").equals("video") && fileToRemove.exists()){
						fileToRemove.delete();
						mVideoView.stopPlayback();
					}
					
					// remove media from database
					mDbManager.deleteMedia(mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("time"));
					
					// reset media array and grid again
					mArrayMedias.removeJSONObject(mSelectedMediaIndex);
					// The entry that followed the removed one now sits at mSelectedMediaIndex, so
					// it is reselected when its cell is redrawn in getView.
					mAdapter.notifyDataSetChanged();
					
				}
					
			}
		});
		
		((Button)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((Button)findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same bounds check as the remove button.
				if(mSelectedMediaIndex >= 0 && mSelectedMediaIndex < mArrayMedias.length()){
					
					// check if photo exists, if so set it for DataKeeper of photo
					File imgFile = new  File(getImageFilePath(mSelectedMediaIndex));

					// When the photo file is missing the tap does nothing, and DataKeeper is left
					// as it was.
					if(imgFile.exists()){
						DataKeeper.keeper().mLastTakenPhoto = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						
						// set media data for the next pages
						DataKeeper.keeper().mLastTakenMediaInfo.putString("type",  mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("type"));
						DataKeeper.keeper().mLastTakenMediaInfo.putString("time",  mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("time"));
						DataKeeper.keeper().mLastTakenMediaInfo.putString("address",  mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("address"));
						// The database's "latitude" and "longitude" fields are stored under the
						// shorter keys "lat" and "long".
						DataKeeper.keeper().mLastTakenMediaInfo.putString("lat",  mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("latitude"));
						DataKeeper.keeper().mLastTakenMediaInfo.putString("long",  mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("longitude"));
						DataKeeper.keeper().mLastTakenMediaInfo.putString("photo", getImageFilePath(mSelectedMediaIndex));
						
						// videos go straight to the posting view, photos go to the image filter unless a result was requested
						if(mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("type").equals("video")){
							DataKeeper.keeper().mLastTakenMediaInfo.putString("video", getVideoFilePath(mSelectedMediaIndex));
							DataKeeper.keeper().mLastTakenMediaInfo.putString("duration",  mArrayMedias.getJSONObject(mSelectedMediaIndex).getString("duration"));
							// A video's width and height are taken from its stored photo, decoded
							// just above.
							DataKeeper.keeper().mLastTakenMediaInfo.putString("width", Integer.toString(DataKeeper.keeper().mLastTakenPhoto.getWidth()));
							DataKeeper.keeper().mLastTakenMediaInfo.putString("height", Integer.toString(DataKeeper.keeper().mLastTakenPhoto.getHeight()));
							
							Intent intent = new Intent(GalleryActivity.this, PostingActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}else{
							// A caller that started this screen with a nonzero "request_code"
							// extra gets RESULT_OK, with the chosen photo left in DataKeeper,
							// instead of going on to the filter screen.
							int requestCode = GalleryActivity.this.getIntent().getIntExtra("request_code", 0);
							
							if(requestCode != 0){
								GalleryActivity.this.setResult(RESULT_OK);
								finish();
							}else{	// go to the image filter page
								Intent intent = new Intent(GalleryActivity.this, ImageFilterActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						}
					}
				}
				
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	
	/**
	 * Paths come from the entry's "time" value alone, so that value is what ties a database row to
	 * its files.
	 */
	public String getImageFilePath(int index){
		return DataKeeper.keeper().getStoredMediaPath("photo", mArrayMedias.getJSONObject(index).getString("time"));
	}
	
	public String getVideoFilePath(int index){
		return DataKeeper.keeper().getStoredMediaPath("video", mArrayMedias.getJSONObject(index).getString("time"));
	}
	
	/**
	 * Grid adapter over mArrayMedias; each cell is a plain ImageView, reused when the grid passes
	 * one back as convertView.
	 */
	public class MediasAdapter extends BaseAdapter{
		
		ImageView imgView = null;
		
		@Override
		public int getCount() {
			return mArrayMedias.length();
		}

		@Override
		public Object getItem(int position) {
			return mArrayMedias.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,  ViewGroup parent) {
			
			if(convertView == null){
				// display image
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				
				imgView = new ImageView(GalleryActivity.this);
				// Cells are sized from the screen width: on a 1080-pixel display each is 350 by
				// 360 pixels, three to a row.
				imgView.setLayoutParams(new GridView.LayoutParams(size.x/3 - 10, size.x/3));
			}else{
				imgView = (ImageView)convertView;
			}
			
			// thumbnail of the media at this position
			final File imgFile = new  File(getImageFilePath(position));
			
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			imgView.setImageBitmap(myBitmap);
			
			// Copied to a final local because imgView is a field that the next getView call
			// overwrites while the background thread may still be running.
			final ImageView cell = imgView;
			// Decodes the file off the main thread and sets it through runOnUiThread; a missing
			// file turns the cell dark gray instead.
			new Thread(new Runnable(){

				@Override
				public void run() {
					
					if(imgFile.exists()){
						final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								cell.setImageBitmap(myBitmap);
							}	
						});
					}else{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								cell.setBackgroundColor(Color.DKGRAY);
							}	
						});
					}		
				}
				
			}).start();
			
			if(imgView == null)
				Log.v("", "sfsdfdsf");
			
			imgView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {			
					// The previous selection goes back to a black background; padding stays 2, so
					// only the background colour marks the selected cell.
					if(mLastSelectedImageView != null){
						mLastSelectedImageView.setPadding(2, 2, 2, 2);
						mLastSelectedImageView.setBackgroundColor(Color.BLACK);
					}
					
					ImageView view = (ImageView)v;
					
					view.setPadding(2, 2, 2, 2);
					view.setBackgroundColor(MyConstants.PURPLE_COLOR);			// make background color to selection color
					mLastSelectedImageView = view;
					mSelectedMediaIndex = position;
					
					if(mArrayMedias.getJSONObject(position).getString("type").equals("photo")){
						// A photo is previewed by reusing the cell's drawable rather than decoding
						// the file again.
						mImgvMedia.setImageDrawable(view.getDrawable());
						mVideoView.setVisibility(View.INVISIBLE);
					}else{
						mVideoView.setVisibility(View.VISIBLE);
						// Each video tap attaches a new MediaController, and start() begins
						// playback at once.
						MediaController mc = new MediaController(GalleryActivity.this);
						mVideoView.setMediaController(mc);						
						mVideoView.setVideoPath(getVideoFilePath(position));
						mc.show();
						mVideoView.start();
					}
					
				}
			});
				        
			// Selecting inside getView reapplies the highlight and preview whenever cells are
			// rebuilt, for example after notifyDataSetChanged.
			if(mSelectedMediaIndex == position)
				imgView.performClick();		// keep selected media after reset of data
			
	        return imgView;
		}		
	}

}
