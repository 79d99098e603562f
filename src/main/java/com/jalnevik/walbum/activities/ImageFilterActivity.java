/*
 * Lets the user pick one of 13 filters for DataKeeper.mLastTakenPhoto and rotate it, with a live
 * preview. rotatedPhoto holds the unfiltered photo at the current rotation and filteredPhoto holds
 * what is shown. Each filter is applied by ImageLibrary.filterImageWithTag to rotatedPhoto, and a
 * rotation turns both bitmaps. The forward action stores filteredPhoto back into DataKeeper before
 * opening PostingActivity.
 */
package com.jalnevik.walbum.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.ImageLibrary;
import com.jalnevik.walbum.model.DataKeeper;

public class ImageFilterActivity extends BaseActivity {

	private ImageView mImageViewPreview;
	private Bitmap filteredPhoto, rotatedPhoto;

	/**
	 * Index i names the filter whose tag is i; index 0, "Normal", stands for the photo with no
	 * filter applied.
	 */
	String[] Filter_Names = {"Normal", "Adventure", "Wander", "Morning", "River", 
			"McFeely", "1839", "Winter", "Bourbon", "Coffee", "Salk", "Circa", "Retro"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_filter);

		mImageViewPreview = (ImageView)findViewById(R.id.imgvPreview);
		
		Bitmap originalPhoto = DataKeeper.keeper().mLastTakenPhoto;

		if(originalPhoto != null){
			mImageViewPreview.setImageBitmap(originalPhoto);
			filteredPhoto = originalPhoto;
			rotatedPhoto = originalPhoto;
		}

		addFilterButtons();
	}

	public void addFilterButtons() {

		HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollViiew_photoEffect);

		// The layout needs views tagged "name_0" to "name_12", "image_0" to "image_12" and "0" to
		// "12"; thumbnails are filtered from the photo as it was on entry, so they do not follow
		// later rotations.
		for (int i = 0; i < 13; i++) {
			((TextView) scrollView.findViewWithTag("name_" + i)).setText(Filter_Names[i]);
			((ImageView) scrollView.findViewWithTag("image_" + i)).setImageBitmap(ImageLibrary.filterImageWithTag(i, rotatedPhoto, ImageFilterActivity.this));
			
			((FrameLayout) scrollView.findViewWithTag("" + i)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The clicked frame's tag is its filter index, so this one listener body
					// serves all 13 frames.
					int tagIndex = Integer.valueOf(arg0.getTag().toString());
					
					if(tagIndex == 0)
						filteredPhoto = rotatedPhoto;
					else
						filteredPhoto = ImageLibrary.filterImageWithTag(tagIndex, rotatedPhoto, ImageFilterActivity.this);
					
					mImageViewPreview.setImageBitmap(filteredPhoto);					
				}
			});		
		}
	}

	
	public void onRotateImageClick(View v){
		// The unfiltered base turns with the shown image, so a filter picked afterwards, Normal
		// included, starts from the rotated photo without the earlier filter.
		filteredPhoto = rotateBitmap(filteredPhoto, 90);
		rotatedPhoto = rotateBitmap(rotatedPhoto, 90);
		
		mImageViewPreview.setImageBitmap(filteredPhoto);
	}
	
	public void onBackwardClick(View v){
		finish();
	}
	
	public void onForwardClick(View v){

		DataKeeper.keeper().mLastTakenPhoto = filteredPhoto;
		
		Intent intent = new Intent(this, PostingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public static Bitmap rotateBitmap(Bitmap in, int angle) {
		  Matrix mat = new Matrix();
		  mat.postRotate(angle);
		  // The final true smooths the resampled pixels; a 90-degree turn swaps width and height,
		  // so 640 by 480 becomes 480 by 640.
		  return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), mat, true);
	} 
}
