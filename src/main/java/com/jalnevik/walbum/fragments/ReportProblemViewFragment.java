/*
 * Lets the user type a problem description, optionally attach a picture from the gallery, and send
 * both through WebserviceAPIsManager. A picked image is shrunk to a thumbnail, rotated by its EXIF
 * orientation, written to mPhotoFile and shown on the screenshot button. Sending runs on a worker
 * thread, then reports back on the main thread as a message with what 9 and arg1 set to
 * REPORT_SUCCESS or REPORT_FAILED. The back button sends REPORT_CANCEL the same way, so setHandler
 * must be called before any of these can fire.
 */
package com.jalnevik.walbum.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.ImageLibrary;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;

import java.io.File;
import java.io.IOException;

public class ReportProblemViewFragment extends Fragment {
	
	/**
	 * Static, so all instances share it; it is set in onCreateView before setOnClickListener looks
	 * up buttons through it.
	 */
	private static View mMainView;
	
	private ProgressBar mProgressBar;
		
	private EditText mProblemMessageView;
	
	private ImageButton mBtnScreenshot;
	
	private Handler mHandler;
	
	private static int CAMERA_CODE = 1000;
	private static int GALLERY_CODE = 2000;
	
	/**
	 * Stays null until a gallery pick gets this far, so a report without a picture passes null to
	 * sendReportRequest.
	 */
	private File mPhotoFile = null;
	private Bitmap mTempBitmap = null;
	
	/**
	 * Values carried in arg1 of the what 9 messages sent to mHandler.
	 */
	public static final int REPORT_SUCCESS = 0;
    public static final int REPORT_FAILED = 1;
    public static final int REPORT_CANCEL = 2;

    /**
     * Static, so the last picked image URI is shared across instances and outlives a single
     * fragment.
     */
    static Uri capturedImageUri = null;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_reportproblem, container, false);
		
		mProblemMessageView = (EditText)rootView.findViewById(R.id.editText_problem);
		
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		
		mBtnScreenshot = (ImageButton)rootView.findViewById(R.id.btn_screenshot);
		
		mMainView = rootView;
				
		setOnClickListener();
		
		// Runs once at creation, and it sends only if the message box already holds non-blank
		// text.
		sendReport();
		
		return rootView;
	}
   
    @Override
    public void onDestroy() {
    	System.gc();
    	super.onDestroy();
    }
    
    public void setHandler(Handler handler) {
    	mHandler = handler;
    }
    
    private void setOnClickListener() {
    	((Button)mMainView.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = 9;
				msg.arg1 = REPORT_CANCEL;
				mHandler.sendMessage(msg);
			}
		});
    	
    	((Button)mMainView.findViewById(R.id.btn_addScreenShot)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startGalleryActivity();
			}
		});
    	
    	mBtnScreenshot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startGalleryActivity();
			}
		});
    	
    	((Button)mMainView.findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendReport();
			}
		});
    }
    
    private void sendReport() {
    	final String message = mProblemMessageView.getText().toString();
    	
    	// Blank or whitespace-only text sends nothing and leaves the progress bar hidden.
    	if(message.trim().length() <= 0) {
    		return;
    	} else {
    		mProgressBar.setVisibility(View.VISIBLE);
    		
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					final boolean result = WebserviceAPIsManager.manager().sendReportRequest(message, mPhotoFile);
					
					// The result is posted back to the main thread because the progress bar and
					// handler messages belong to the UI.
					MacrosManager.manager().performOnMainThread(new Runnable() {
						
						@Override
						public void run() {
							mProgressBar.setVisibility(View.GONE);
							
							if(result == true) {
								Message msg = new Message();
								msg.what = 9;
								msg.arg1 = REPORT_SUCCESS;
								mHandler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 9;
								msg.arg1 = REPORT_FAILED;
								mHandler.sendMessage(msg);
							}
						}
					});
				}
			}).start();
    	}
    }
    
	public void startGalleryActivity() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		
		startActivityForResult(photoPickerIntent, GALLERY_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == CAMERA_CODE) {
				try
				{
					// This branch treats capturedImageUri as a file path for the EXIF read, unlike
					// the gallery branch, which opens a content stream.
					Bitmap bitmap = ImageLibrary.getThumbnail(getActivity(), capturedImageUri, 320);

					ExifInterface ei = new ExifInterface(capturedImageUri.getPath());
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					
					bitmap = ImageLibrary.rotateBitmap(bitmap, orientation);
					
					mBtnScreenshot.setImageBitmap(bitmap);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			} else if(requestCode == GALLERY_CODE) {

				// The picked image's content URI, kept in the static field.
				capturedImageUri = data.getData();
				
				try
				{

					// The thumbnail is bounded by 320. The same rotated bitmap is both saved for
					// upload and shown on the button, so the preview and the attachment match.
					mTempBitmap = ImageLibrary.getThumbnail(getActivity(), capturedImageUri, 320);

					ExifInterface ei = new ExifInterface(getActivity().getContentResolver().openInputStream(capturedImageUri));
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					
					mTempBitmap = ImageLibrary.rotateBitmap(mTempBitmap, orientation);

					mPhotoFile = ImageLibrary.convertBitmapToFile(mTempBitmap, getActivity());
										
					mBtnScreenshot.setImageBitmap(mTempBitmap);

				}
				catch (IOException e)
				{
					// If a step before the file is written throws, mPhotoFile keeps its earlier
					// value (or null), so a later send uses whatever was attached before.
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
