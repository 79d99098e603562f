/*
 * Lets the user set up a scheduled post: a photo, a caption of up to 100 characters, a display
 * length of 1 to 12 hours, a start time, a distance, and which of 70 days starting from a Sunday
 * the post is shown. The NEW tab edits the last taken media kept in the shared DataKeeper. The
 * QUEUE tab loads posts through a PostsFilter on a worker thread, sorts them with date headers,
 * and lets a post be edited or deleted. Edits go back into the keeper, into mLastTakenMediaInfo or
 * mSelectedNherePLUS, as a time string built by DataKeeper.representNherePLUSTime. The
 * isNhereEditing state, the m_bNherePLUSSelected flag and the selected state of the two tab
 * buttons decide which record is saved when the tab changes or Next is pressed.
 */
package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.VideoView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.NherePLUSQueueAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.PostsFilter;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Only the photo preview is registered with this class's onClick; the other controls use inline
 * listeners or the public handler methods below that take a View.
 */
public class NherePlusSetupActivity extends BaseActivity implements OnClickListener {

	/**
	 * The keeper is shared across screens, so the photo and media info written here are still
	 * there for the location screen opened by Next.
	 */
	private DataKeeper mDataKeeper = DataKeeper.keeper();

	private ProgressBar mProgressBarNetworking;
	private ImageView mPhotoPreview;
	private VideoView mVideoPreview;
	private EditText mTextCaption;
	private TextView mTextCharsNum;
	private ListView mListView;
	private Button mButtonCycle;
	private Button mButtonDistance;
	private NumberPicker mPickerDistance;
	private NumberPicker mPickerCycle;
	private Button mButtonStartTime;
	private TimePicker mPickerStartTime;
	private FrameLayout mLayoutShownDays;
	private View mGuideView;

	/**
	 * mPostsArray holds the sorted queue, with date strings mixed in as headers between posts.
	 * sortNherePLUSPosts replaces it as a whole, and the adapter shows it.
	 */
	PostsFilter mPostsFilter = new PostsFilter("nhereplusposts");
	SafeJSONArray mPostsArray = null;
	NherePLUSQueueAdapter mQueueAdapter = new NherePLUSQueueAdapter(this);

	/**
	 * Format for the start time button, for example "2:05 PM".
	 */
	DateFormat dateFormatter = new SimpleDateFormat("h:mm a");
	/**
	 * Index i is day i counted from the Sunday that starts the week of baseTimestamp, matching the
	 * 70 views built in setTimeDistanceViewsFromData.
	 */
	boolean[] m_bIsWeekdaySelected = new boolean[70];	// Walbum supports marking upto 70 days.
	String[] mHeaderNames;
	
	/**
	 * onEditPost sets 1. Switching to NEW turns 1 into 2. Switching to QUEUE from 2 restores the
	 * queued post and sets 1, and from 1 shows the list and sets 0.
	 */
	int isNhereEditing = 0;	// 0: not editing, 1: editing the existing post, 2: editing the new, but the current post is opened before.
	/**
	 * Unix seconds: gives the start time of day and anchors the day strip.
	 */
	int baseTimestamp = 0;
	/**
	 * daysViewWidth stays 0 until the strip has been laid out. pageOfDays runs from 0 to 9, one
	 * page per visible width of the 10-width strip.
	 */
	int daysViewWidth = 0, pageOfDays = 0;

	/**
	 * Request codes that onActivityResult uses to tell the two photo sources apart.
	 */
	int PICK_IMAGE_APP = 100;
	int PICK_IMAGE_PHONE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nhere_plus_setup);

		// UI Declaration
		mProgressBarNetworking = (ProgressBar) findViewById(R.id.progressBar);
		mPhotoPreview = (ImageView) findViewById(R.id.imgvPhotoPreview);
		mVideoPreview = (VideoView) findViewById(R.id.videoPreview);
		mTextCaption = (EditText) findViewById(R.id.textCaption);
		mTextCharsNum = (TextView) findViewById(R.id.textLetterNum);
		mButtonCycle = (Button) findViewById(R.id.buttonCycle);
		mButtonStartTime = (Button) findViewById(R.id.buttonStartTime);
		mButtonDistance = (Button) findViewById(R.id.buttonDistance);
		mPickerCycle = (NumberPicker) findViewById(R.id.pickerCycle);
		mPickerStartTime = (TimePicker) findViewById(R.id.pickerStartTime);
		mPickerDistance = (NumberPicker) findViewById(R.id.pickerDistance);
		mLayoutShownDays = (FrameLayout) findViewById(R.id.linearlayout_shown_days);
		mListView = (ListView) findViewById(R.id.listview_queue);

		// initial value
		for (int i = 0; i < m_bIsWeekdaySelected.length; i++)
			m_bIsWeekdaySelected[i] = false;

		// initView selects the NEW tab first, so a "queue" extra in the intent switches the screen
		// over afterwards.
		initView();

		// open on the queue when requested
        String type = getIntent().getStringExtra("type");
        if (type != null && type.contentEquals("queue")) {
			// With isNhereEditing still 0, this saves the NEW edits and may start a second load if
			// the first one has not filled mPostsArray yet.
			onViewTypeSelected(findViewById(R.id.button_type_queue));		// Show queue currently.
		}

        mPhotoPreview.setOnClickListener(this);

	}

	private void initView() {
		// set button actions
		mButtonCycle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mPickerStartTime.setVisibility(View.GONE);	// hide start time setting picker
				// Opening one picker closes the other, so only one picker is shown at a time.
				mPickerCycle.setVisibility(mPickerCycle.getVisibility() != View.VISIBLE?View.VISIBLE:View.GONE);
			}
		});

		// initialize cycle number picker
		mPickerCycle.setMinValue(0);
		// Picker index 0..11 stands for 1..12 hours; code that stores the value adds 1. For
		// example, index 2 shows "3 hours".
		mPickerCycle.setMaxValue(11);
		final String strCycleNumbers[] = new String[12];
		for (int i = 0; i < strCycleNumbers.length; i++) {
			strCycleNumbers[i] = String.valueOf(i+1) + (i==0?" hour":" hours");
		}
		mPickerCycle.setDisplayedValues(strCycleNumbers);	// initial value
		mPickerCycle.setWrapSelectorWheel(true);				  // cycle-able
		mPickerCycle.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Keeps the button text in step with the picker, using the same labels array.
				mButtonCycle.setText(strCycleNumbers[newVal]);
			}
		});

		mButtonStartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickerCycle.setVisibility(View.GONE);
				mPickerStartTime.setVisibility(mPickerStartTime.getVisibility() != View.VISIBLE?View.VISIBLE:View.GONE);
				// Once the start time picker is toggled, the start-now button is hidden.
				findViewById(R.id.buttonStartNow).setVisibility(View.INVISIBLE);
			}
		});

		mButtonDistance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickerDistance.setVisibility(mPickerDistance.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
			}
		});

		// initialize distance number picker
		mPickerDistance.setMinValue(0);
		mPickerDistance.setMaxValue(9);
		final String strDistanceNumbers[] = new String[MyConstants.ARRAY_NHEREPLUS_AREA.length];
		for (int i = 0; i < MyConstants.ARRAY_NHEREPLUS_AREA.length; i++) {
			// Whole distances drop the decimal: 5.0 shows as "5 mi", while 0.5 stays "0.5 mi".
			if (MyConstants.ARRAY_NHEREPLUS_AREA[i] == (int)MyConstants.ARRAY_NHEREPLUS_AREA[i])
				strDistanceNumbers[i] = String.valueOf((int)MyConstants.ARRAY_NHEREPLUS_AREA[i]) + " mi";
			else strDistanceNumbers[i] =  String.valueOf(MyConstants.ARRAY_NHEREPLUS_AREA[i]) + " mi";
		}
		mPickerDistance.setDisplayedValues(strDistanceNumbers);	// initial value
		mPickerDistance.setWrapSelectorWheel(true);				  // cycle-able
		mPickerDistance.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mButtonDistance.setText(strDistanceNumbers[newVal]);
			}
		});

		// set time picker
		mPickerStartTime.setOnTimeChangedListener(new OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The picked hour and minute become baseTimestamp's time of day (same day), shown
				// as "h:mm a", for example 14:05 becomes "2:05 PM".
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis((long) baseTimestamp * 1000L);
				calendar.set(Calendar.HOUR_OF_DAY, mPickerStartTime.getCurrentHour());
				calendar.set(Calendar.MINUTE, mPickerStartTime.getCurrentMinute());
				calendar.clear(Calendar.SECOND);
				// Stored back as int seconds, the same unit the time strings use.
				baseTimestamp = (int) (calendar.getTimeInMillis() / 1000L);
				mButtonStartTime.setText(dateFormatter.format(calendar.getTime()));
			}
		});

		// listview
		mQueueAdapter.setFeedsList(mPostsArray);	// null yet
		mListView.setAdapter(mQueueAdapter);

		// count characters in EditText.
		mTextCaption.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts down from 100; a 37-character caption shows "63".
				int leftChars = 100 - mTextCaption.getText().toString().length();
				mTextCharsNum.setText(Integer.toString(leftChars));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// initial selection
		findViewById(R.id.button_type_new).performClick();

		// load nhereplus queue
		if (mPostsArray == null || mPostsArray.length() == 0) {
			mProgressBarNetworking.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The network load and sort run off the main thread; only the view updates are
					// posted back to it.
					SafeJSONArray temp = mPostsFilter.firstLoadPosts();
					sortNherePLUSPosts(temp);
					MacrosManager.manager().performOnMainThread(new Runnable() {
						@Override
						public void run() {
							mProgressBarNetworking.setVisibility(View.GONE);
							// A null temp means the load failed, and the list is left as it was.
							// The count is of posts only: five posts over two days show
							// "QUEUE(5)", while the list has seven rows because of the date
							// headers.
							if (mPostsArray != null && temp != null) {
								mQueueAdapter.setFeedsList(mPostsArray);
								((Button)findViewById(R.id.button_type_queue)).setText("QUEUE(" + temp.length() + ")");
							}
						}
					});
				}
			}).start();
		}

		// Guide dialog for NherePLUS rules, shown only once.
		if (!DataKeeper.readBooleanFromPreference(this, "nhereplus_rules_guide")) {
			// The guide uses a custom layout with no title and a transparent window, so only the
			// layout's own artwork is visible.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_nhereplus_guide_popup);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();

			Button btnClose = (Button) dialog.findViewById(R.id.button_close);
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// Save boolean to know that guide was shown.
			DataKeeper.writeBooleanToPreference(this, "nhereplus_rules_guide", true);
		}
	}

	@Override
	public void onClick(View v) {
		// Offers two sources. App opens GalleryActivity, which is expected to leave the photo in
		// mDataKeeper.mLastTakenPhoto. Phone opens the system chooser for any image.
		if (v.getId() == R.id.imgvPhotoPreview) {
            final Activity activity = this;

            new AlertDialog.Builder(this).setTitle("").setMessage("Select photo from library of ")
					.setPositiveButton("App", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Intent intent = new Intent(activity, GalleryActivity.class);
							// GalleryActivity is also given the request code in an extra, along
							// with the startActivityForResult call.
							intent.putExtra("request_code", PICK_IMAGE_APP);
							activity.startActivityForResult(intent, PICK_IMAGE_APP);
						}
					})
					.setNegativeButton("Phone", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Pick a photo from the phone's gallery.
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_PHONE);
						}
					}).show();
		}
	}

	// from camera roll
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Results other than RESULT_OK, such as a cancel, leave the preview unchanged.
			if (resultCode == RESULT_OK) {
				if (requestCode == PICK_IMAGE_APP) {
					// the picked photo is already stored in the keeper
					mPhotoPreview.setImageBitmap(mDataKeeper.mLastTakenPhoto);
				} else if (requestCode == PICK_IMAGE_PHONE){
					Uri uri = data.getData();
					if (uri == null)
						return;

					// A failed read throws IOException, which is caught below; the keeper and
					// preview then stay as they were.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					// The old keeper bitmap is recycled before the new scaled copy takes its
					// place.
					if (mDataKeeper.mLastTakenPhoto != null)
						mDataKeeper.mLastTakenPhoto.recycle();

					// set mPhotoPreview and keeper
					mDataKeeper.mLastTakenPhoto = AppUtilities.get640x640Bmp(bitmap);
					String strTimestamp = Long.toString(System.currentTimeMillis() / 1000L);
					// The scaled photo is saved under the current Unix second, and the same value
					// goes into "time".
					String filePath = AppUtilities.saveBitmap(mDataKeeper.mLastTakenPhoto, strTimestamp);
					// The media info is filled in the same way as for a new capture: type, time,
					// the keeper's current location, and the saved file path.
					DataKeeper.keeper().mLastTakenMediaInfo.putString("type", "photo");
					DataKeeper.keeper().mLastTakenMediaInfo.putString("time", strTimestamp);
					DataKeeper.keeper().mLastTakenMediaInfo.putString("address", DataKeeper.keeper().mUserLocation.mAddress);
					DataKeeper.keeper().mLastTakenMediaInfo.putString("lat", Double.toString(DataKeeper.keeper().mUserLocation.mLatitude));
					DataKeeper.keeper().mLastTakenMediaInfo.putString("long", Double.toString(DataKeeper.keeper().mUserLocation.mLongitude));
					DataKeeper.keeper().mLastTakenMediaInfo.putString("photo", filePath);

					mPhotoPreview.setImageBitmap(mDataKeeper.mLastTakenPhoto);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	};

	// Type(NEW & QUEUE) select events
	public void onViewTypeSelected(View view) {
		Button btnSelected = (Button)view;
		// keep selected state.
		view.setSelected(true);
		
		Button btnNew = (Button)findViewById(R.id.button_type_new);
		Button btnQueue = (Button)findViewById(R.id.button_type_queue);

		if (btnSelected.getId() == R.id.button_type_new) {

			// If a queued post was being edited, state 2 makes a later return to QUEUE restore it.
			if (isNhereEditing == 1)
				isNhereEditing = 2;

			// when last status is queue selection, keep the edits of the queued post
			if (btnQueue.isSelected())
				saveNherePLUSToTemp();

			mListView.setVisibility(View.INVISIBLE);

			btnNew.setSelected(true);
			btnQueue.setSelected(false);

			loadLastMediaFromKeeper();		// for new load

			// nhereplus button selected.
			mDataKeeper.m_bNherePLUSSelected = false;

		} else if (btnSelected.getId() == R.id.button_type_queue) {

			// State 0: the NEW edits are stored in the keeper before the list covers the form, and
			// the queue is loaded if it is empty.
			if (isNhereEditing == 0) {
				saveLastMediaToKeeper();
				mListView.setVisibility(View.VISIBLE);

				// post array can't be empty if we edit post before.
				if (mPostsArray == null || mPostsArray.length() == 0) {
					mProgressBarNetworking.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							sortNherePLUSPosts(mPostsFilter.firstLoadPosts());
							MacrosManager.manager().performOnMainThread(new Runnable() {
								@Override
								public void run() {
									mProgressBarNetworking.setVisibility(View.GONE);
									if (mPostsArray != null)
										mQueueAdapter.setFeedsList(mPostsArray);
								}
							});
						}
					}).start();
				}
			}
			else if (isNhereEditing == 1) {
				// State 1: the list is shown again over the form; the edited post's values stay
				// only in the views.
				mListView.setVisibility(View.VISIBLE);

				isNhereEditing = 0;
			}
			else if (isNhereEditing == 2) {
				// State 2: the NEW edits are stored, the queued post is put back into the views,
				// and editing resumes as state 1 with the list still hidden.
				saveLastMediaToKeeper();
				loadNherePLUSFromTemp();
				isNhereEditing = 1;
			}

			btnNew.setSelected(false);
			btnQueue.setSelected(true);

			// nhereplus button selected.
			mDataKeeper.m_bNherePLUSSelected = true;
		}
	}

	// Social share selection (no action)
	public void onSocialShareSelected(View view) {	}

	public void onWeekdaysPagination(View view) {
		if (view.getId() == R.id.button_previous_days) {
			// swipe left or previous from right side.
			if (pageOfDays > 0) {
				pageOfDays--;
				// Each page moves the strip left by one visible width; with a width of 700 px,
				// page 3 puts x at -2100.
				mLayoutShownDays.setX(-daysViewWidth*pageOfDays);
			}

		} else if (view.getId() == R.id.button_next_days) {
			// The upper bound of 9 matches the strip being 10 visible widths wide.
			if (pageOfDays < 9) {
				pageOfDays++;
				mLayoutShownDays.setX(-daysViewWidth*pageOfDays);
			}
		}

	}

	public void onWeekdayButtonClick(View view) {
		Button v = (Button)view;
		// The tag must parse as an integer. Only tags of 110 and above count, mapping to index
		// tag-110, so 112 toggles day 2.
		int nWeekDay = Integer.valueOf(v.getTag().toString());
		
		if (nWeekDay >= 110) {
			nWeekDay -= 110;
			
			// change selection status
			m_bIsWeekdaySelected[nWeekDay] = !m_bIsWeekdaySelected[nWeekDay];
			v.setSelected(m_bIsWeekdaySelected[nWeekDay]);
		}
	}

	public void onNextButtonClick(View view) {
		
		// check validation
		boolean bWeekdaysSelected = false;
		// Next requires at least one of the 70 day flags to be set.
		for(int i = 0; i < m_bIsWeekdaySelected.length; i++)
		{
			if (m_bIsWeekdaySelected[i]) {
				bWeekdaysSelected = true;
				break;
			}
		}
		
		if (!bWeekdaysSelected) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.app_icon)
			.setMessage("Please select weekdays to show this post.")
			.setNegativeButton("Ok", null).show();
		} else {
			// The mode flag decides the target record: the queued post when in QUEUE, the new
			// media otherwise.
			if (mDataKeeper.m_bNherePLUSSelected) {
				saveNherePLUSToTemp();
			} else {
				saveLastMediaToKeeper();
			}

			Intent intent = new Intent(this, NherePLUSLocationActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	// save last media (new media) to the keeper
	private void saveLastMediaToKeeper() {
		// The photo is saved again as last taken only when the activity was started with a "type"
		// extra.
		String type = getIntent().getStringExtra("type");
		if (type != null) {
			AppUtilities.saveBitmapAsLastTaken(mDataKeeper.mLastTakenPhoto);
		}
		mDataKeeper.mLastTakenMediaInfo.putString("contents", mTextCaption.getText().toString());
		// The distance is read from the table at the picker index. The time string combines
		// baseTimestamp, hours equal to picker value plus 1, and the 70 day flags.
		mDataKeeper.mLastTakenMediaInfo.putDouble("boost_distance", MyConstants.ARRAY_NHEREPLUS_AREA[mPickerDistance.getValue()]);
		String strTimeFormat = DataKeeper.representNherePLUSTime((long)baseTimestamp, mPickerCycle.getValue() + 1, m_bIsWeekdaySelected);
		mDataKeeper.mLastTakenMediaInfo.putString("publish_requested_time", strTimeFormat);
	}

	// load last media from new media
	private void loadLastMediaFromKeeper() {
		// load last media
		mVideoPreview.setVisibility(View.GONE);
		mPhotoPreview.setVisibility(View.VISIBLE);
		if (mDataKeeper.mLastTakenPhoto != null) {
			mPhotoPreview.setImageBitmap(mDataKeeper.mLastTakenPhoto);
		}

		// last caption
		mTextCaption.setText(mDataKeeper.mLastTakenMediaInfo.getString("contents"));
		// The character counter is set directly here. The placeholder is only ever made visible in
		// this method, never hidden.
		int captionLength = mDataKeeper.mLastTakenMediaInfo.getString("contents").length();
		mTextCharsNum.setText(String.valueOf(100 - captionLength));
		if (captionLength == 0)
			findViewById(R.id.textViewPlaceholder).setVisibility(View.VISIBLE);

		// A saved time string restores the saved start; if there is none, the start is now.
		if (mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time") != null
				&& !mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time").equals(""))
			baseTimestamp = DataKeeper.parseNherePLUSTimeToBaseTimestamp(mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time"));
		else
			baseTimestamp = (int)(System.currentTimeMillis() / 1000L);

		// A distance of 0 or less means no saved settings. The defaults are applied after 1000 ms
		// because setTimeDistanceViewsFromData reads the day strip width from getWidth(), which is
		// 0 before layout. Saved settings are applied at once and, before layout, again after 1000 ms
		// to draw the day strip.
		if (mDataKeeper.mLastTakenMediaInfo.getDouble("boost_distance") > 0) {
			setTimeDistanceViewsFromData(mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time"), mDataKeeper.mLastTakenMediaInfo.getDouble("boost_distance"));
			if (daysViewWidth == 0)
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						setTimeDistanceViewsFromData(mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time"), mDataKeeper.mLastTakenMediaInfo.getDouble("boost_distance"));
					}
				}, 1000);
		} else {
			MacrosManager.manager().performOnMainThread(new Runnable() {
				@Override
				public void run() {
					setTimeDistanceViewsFromData(mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time"), 1.0);
				}
			}, 1000);
		}
	}

	// set temp NherePLUS
	private void saveNherePLUSToTemp() {
		mDataKeeper.mSelectedNherePLUS.putString("contents", mTextCaption.getText().toString());
		mDataKeeper.mSelectedNherePLUS.putDouble("boost_distance", MyConstants.ARRAY_NHEREPLUS_AREA[mPickerDistance.getValue()]);

		String strTime = DataKeeper.representNherePLUSTime((long) baseTimestamp, mPickerCycle.getValue()+1, m_bIsWeekdaySelected);
		mDataKeeper.mSelectedNherePLUS.putString("publish_requested_time", strTime);
	}

	// load last temp NherePLUS
	private void loadNherePLUSFromTemp() {
		// media url
		ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(mDataKeeper.mSelectedNherePLUS.getString("photo")), mPhotoPreview);

		// caption
		String strContents = mDataKeeper.mSelectedNherePLUS.getString("contents");
		mTextCaption.setText(strContents.length() > 100 ? strContents.substring(0, 100) : strContents);	// caption is limited to 100 characters
		// Counter for the cut caption: 130 characters show "0", 40 characters show "60".
		mTextCharsNum.setText(strContents.length() > 100 ? "0" : String.valueOf(100 - strContents.length()));
		if (strContents.length() > 0)
			findViewById(R.id.textViewPlaceholder).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.textViewPlaceholder).setVisibility(View.VISIBLE);

		// A time containing "[|]" is treated as having no schedule, so null is passed and the
		// defaults are applied.
		if (!mDataKeeper.mSelectedNherePLUS.getString("publish_requested_time").contains("[|]")) {

			setTimeDistanceViewsFromData(mDataKeeper.mSelectedNherePLUS.getString("publish_requested_time"), mDataKeeper.mSelectedNherePLUS.getDouble("boost_distance"));

		} else {

			setTimeDistanceViewsFromData(null, mDataKeeper.mSelectedNherePLUS.getDouble("boost_distance"));
		}
	}

	// Set time and distance views from data
	private void setTimeDistanceViewsFromData(String strTime, double boostDistance) {

		// A null, empty or "[|]" time string takes the default branch below, which also resets
		// baseTimestamp to now.
		if (strTime != null && !strTime.equals("") && !strTime.contains("[|]")) {

			baseTimestamp = DataKeeper.parseNherePLUSTimeToBaseTimestamp(strTime);
			int hours = DataKeeper.parseNherePLUSTimeToHours(strTime);
			// Hours are stored 1-based while the picker is 0-based; 3 hours selects index 2 and
			// shows "3 hours".
			mPickerCycle.setValue(hours-1);
			mButtonCycle.setText(String.valueOf(hours) + (hours>1?" hours":" hour"));
			mButtonStartTime.setText(DataKeeper.parseNherePLUSTimeToStartTime(strTime));

			// initialize m_bIsWeekdaySelected
			m_bIsWeekdaySelected = DataKeeper.parseNherePLUSTimeToShownDays(strTime);

			// set distance
			for (int i = 0; i < MyConstants.ARRAY_NHEREPLUS_AREA.length; i++) {
				// Compares the table entry with the stored distance, so a stored 0.5 picks the 0.5 entry.
				if (MyConstants.ARRAY_NHEREPLUS_AREA[i] == boostDistance) {
					mPickerDistance.setValue(i);
					// Whole-number distances print as an int: 2.0 shows "2 mi".
					if (MyConstants.ARRAY_NHEREPLUS_AREA[i] == Math.floor(MyConstants.ARRAY_NHEREPLUS_AREA[i]))
						mButtonDistance.setText((int)boostDistance + " mi");
					else mButtonDistance.setText(boostDistance + " mi");
					break;
				}
			}

		} else {	// Initialize first.

			// time
			mPickerCycle.setValue(0);
			mButtonCycle.setText("1 hour");
			mButtonStartTime.setText(dateFormatter.format(new Date()));

			// distance
			mPickerDistance.setValue(1);
			mButtonDistance.setText("1 mi");

			// Show selected date by default
			// initialize:
			baseTimestamp = (int) Math.round(System.currentTimeMillis() / 1000L);	// Base timestamp for measure shown days.

			// weekdays
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date((long)baseTimestamp * 1000L));
			// DAY_OF_WEEK runs from 1 (Sunday) to 7; after subtracting 1, a Wednesday gives index
			// 3. Only that flag is set, and every other day is cleared.
			int currentWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
			for (int dayIndex = 0; dayIndex < m_bIsWeekdaySelected.length; dayIndex++)
			{
				if (dayIndex == currentWeekday)
					m_bIsWeekdaySelected[dayIndex] = true;
				else
					m_bIsWeekdaySelected[dayIndex] = false;
			}
		}

		// Start day of week: always be Sunday
		Date selectedDate = new Date((long)baseTimestamp * 1000L);

		Calendar cal = Calendar.getInstance();
		cal.setTime(selectedDate);
		int selectedWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
		// Steps back to the Sunday of that week at the same clock time; a Thursday (4) goes back 4
		// days of 24 hours each.
		Date startDate = new Date(selectedDate.getTime() - selectedWeekday * 24*3600*1000L);

		// Create weekdays views through current date.
		SimpleDateFormat sdFormatter = new SimpleDateFormat();

		// The old day views are removed so rebuilding does not stack new views on top of them.
		if (mLayoutShownDays.getChildCount() > 0)
			mLayoutShownDays.removeAllViews();

		// Width is measured once, after layout. The strip is then made 10 pages wide and 2 day widths
		// tall, so 700 px gives a 7000 px strip, 100 px days and a 200 px height.
		if (daysViewWidth == 0 && mLayoutShownDays.getWidth() > 0) {
			daysViewWidth = mLayoutShownDays.getWidth();

			// The width is measured only once; later calls reuse daysViewWidth even after the
			// layout has been resized.
			mLayoutShownDays.getLayoutParams().width = daysViewWidth * 10;
			mLayoutShownDays.getLayoutParams().height = daysViewWidth / 7 * 2;
		}
		// Before layout, dayWidth is 0 and every day view has zero size, which is why
		// loadLastMediaFromKeeper calls this again after a delay.
		int dayWidth = daysViewWidth / 7;
		int layoutHeight = 2 * dayWidth;
		for(int i = 0; i < 70; i++)
		{
			Date dateEach = new Date(startDate.getTime() + i * 24 * 3600 * 1000L);

			sdFormatter.applyPattern("M");
			String strMonth = sdFormatter.format(dateEach);

			sdFormatter.applyPattern("d");
			String strDay = sdFormatter.format(dateEach);

			sdFormatter.applyPattern("E");
			// Uses only the first letter of the locale's short weekday name.
			String strWeekday = sdFormatter.format(dateEach).substring(0, 1);

			LinearLayout linearView = new LinearLayout(this);
			LayoutParams layoutparams = new LayoutParams(dayWidth, layoutHeight);
			linearView.setLayoutParams(layoutparams);
			linearView.setX(i*dayWidth);
			linearView.setOrientation(LinearLayout.VERTICAL);

			// day text
			TextView dateText = new TextView(this);
			dateText.setText(strMonth + "/" + strDay);
			// Each text row gets (2*dayWidth - dayWidth)/2, half a day width: with 100 px days,
			// the rows are 50, 50 and then a 100 px circle.
			dateText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (layoutHeight-dayWidth)/2));
			dateText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			linearView.addView(dateText);
			
			// weekday text
			TextView weekdayText = new TextView(this);
			weekdayText.setText(strWeekday);
			weekdayText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (layoutHeight-dayWidth)/2));
			weekdayText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			linearView.addView(weekdayText);

			// light circle button
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(m_bIsWeekdaySelected[i]?R.drawable.light_blue_filled:R.drawable.light_blue_circle);
			linearView.addView(imageView);

            // keep the circle square
            imageView.requestLayout();
            // The circle is forced to dayWidth by dayWidth, filling the rest of the column.
            imageView.getLayoutParams().width=dayWidth;
            imageView.getLayoutParams().height=dayWidth;

			// set click event for the day which are after current weekday
			imageView.setClickable(true);
			final int finalI = i;
			// Days in the first week that fall before baseTimestamp's weekday are greyed out and
			// cannot be toggled. Every later day can be tapped.
			if (i < selectedWeekday) {
				dateText.setTextColor(getResources().getColor(R.color.grey_color));
				weekdayText.setTextColor(getResources().getColor(R.color.grey_color));
				imageView.setImageResource(R.drawable.gray_circle_disabled);
				imageView.setOnClickListener(null);

			} else {
				dateText.setTextColor(getResources().getColor(R.color.label_blue));
				weekdayText.setTextColor(getResources().getColor(R.color.label_blue));
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ImageView imageView = (ImageView) v;
						// Reads the field at click time, so the toggle goes to whichever flag
						// array is current, even after a parse has replaced it.
						m_bIsWeekdaySelected[finalI] = !m_bIsWeekdaySelected[finalI];
						imageView.setImageResource(m_bIsWeekdaySelected[finalI] ? R.drawable.light_blue_filled : R.drawable.light_blue_circle);
					}
				});
			}

			mLayoutShownDays.addView(linearView);
		}

		// Going back to page 0 keeps the pagination buttons counting from the start of the rebuilt
		// strip.
		pageOfDays = 0;
	}

	// Sort nhereplus posts array by date. Opening on the queue starts two loads, so they sort one at a time.
	public synchronized void sortNherePLUSPosts(SafeJSONArray array) {

		// A failed load (null) keeps the current list.
		if (array == null)
			return;

		// Sort
		int[] postedTimes = new int[array.length()];
		// Collects every post's "postedsecond" so they can be sorted as plain ints.
		for(int i = array.length() - 1; i >= 0; i--)
		{
			int postedtime = array.getJSONObject(i).getInt("postedsecond");

			postedTimes[i] = postedtime;
		}

		// Ascending order, so the earliest post comes first.
		Arrays.sort(postedTimes);

		// Reconstruct
		String strDate = "";
		SimpleDateFormat sdFormatter = new SimpleDateFormat("MMMM d, yyyy");
		// Built aside and then swapped in whole, so the list never sees a half-built array.
		SafeJSONArray sortedArray = new SafeJSONArray();
		for(int i = 0; i < postedTimes.length; i++)
		{	
			// For each sorted time, the posts with that time are found again by a full scan of the
			// original array.
			for(int k = 0; k < array.length(); k++) {

				int postedtime = array.getJSONObject(k).getInt("postedsecond");
				if (postedtime == postedTimes[i]) {

					String newDate = sdFormatter.format(new Date((long)postedtime * 1000L));

					// If date is changed.
					if (!newDate.equals(strDate)) {
						// A header in "MMMM d, yyyy" form goes before the first post of each
						// calendar day, so three posts over two days give five entries.
						sortedArray.addString(newDate);
						strDate = newDate;
					}

					sortedArray.addJSONObject(array.getJSONObject(k));
				}
			}
		}
		mPostsArray = sortedArray;

		Log.d("sorted array:", "");
	}
	
	// Edit nhereplus post
	public void onEditPost(int index) {

		// link queue post for editing
		isNhereEditing = 1;
		mDataKeeper.mSelectedNherePLUS = null;
		// The row index refers to mPostsArray, which includes the header rows; the chosen object
		// becomes the record that saveNherePLUSToTemp writes into.
		mDataKeeper.mSelectedNherePLUS = mPostsArray.getJSONObject(index);	// from array / post

		// hide the queue to edit the post
		mListView.setVisibility(View.INVISIBLE);
		// The list and the start-now button are hidden so the form shows the chosen post's values.
		findViewById(R.id.buttonStartNow).setVisibility(View.INVISIBLE);

		// load temp nhereplus
		loadNherePLUSFromTemp();
	}

	// delete NherePLUS post
	public void onDeletePost(final int index) {
		String mStrConfirmDelete = "Are you sure you want to delete this post?";

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.app_icon)
		.setTitle("Walbum")
		.setMessage(mStrConfirmDelete)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				mProgressBarNetworking.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {

						// Delete the post on the server
						WebserviceAPIsManager.manager().setPostDelete(mPostsArray.getJSONObject(index).getString("postid"));

						// Refresh List after deleting post
						sortNherePLUSPosts(mPostsFilter.firstLoadPosts());
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								mProgressBarNetworking.setVisibility(View.GONE);
								if (mPostsArray != null) {
									mQueueAdapter.setFeedsList(mPostsArray);
								}
							}
						});

					}
				}).start();
			}
		})

		.setNegativeButton("No", null) // do nothing
		.show();
	}

    public void onBackwardClick(View view) {
        // Closes the screen; edits not yet saved to the keeper are not stored.
        this.finish();
    }
}
