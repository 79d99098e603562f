/*
 * Static helpers shared across screens. They format a relative time from a stored date string,
 * crop a bitmap to a 640 x 640 square and write bitmaps as JPEG under the media directory. They
 * also compare dotted version strings, show simple alerts and push fragments onto the back stack.
 * The follow-button helpers set a button's look from a "Y" / "P" / other state. A tap calls the
 * web service on a new thread, then rebinds the button on the UI thread with the resulting state,
 * so the next tap goes the other way.
 */
package com.jalnevik.walbum.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtilities
{
	/**
	 * Subtracts the parsed time from now and reports the largest nonzero unit. Example: a diff of
	 * 90,061,000 ms gives 1 day, so "1d ago"; a diff of 3,725,000 ms gives 1 h 2 m 5 s, so "1hr
	 * ago". A future time or a gap under a second returns "".
	 */
	public static String GetIntervals(String lastcmttime)
	{
		String str_intervals = null;
		Date      str_date = ConverStringToDate( lastcmttime );
		Date     cur_date = new Date();
		
		long  milliseconds_1 = str_date.getTime();
		long milliseconds_2 = cur_date.getTime();
		long diff = milliseconds_2 - milliseconds_1;
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);

		System.out.printf("%d days, %d hours, %d minutes, %d seconds%n", diffDays, diffHours, diffMinutes, diffSeconds);
        
		if ( diffDays > 0 )
		{
			str_intervals = diffDays + "d ago";
		}
		else if ( diffHours > 0 )
		{
			str_intervals = diffHours + "hr ago";
		}
		else if ( diffMinutes > 0 )
		{
			str_intervals = diffMinutes + "m ago";
		}
		else if ( diffSeconds > 0 )
		{
			str_intervals = diffSeconds + "s ago";
		}
		else
			str_intervals = "";
		return str_intervals;
	}

	/**
	 * Parsing uses a 12-hour clock with an AM/PM marker in the default locale, so month names and
	 * markers must match the device language. If parsing fails, the current time is returned,
	 * which makes GetIntervals usually return "".
	 */
	public static Date ConverStringToDate( String dateString )
	{
		SimpleDateFormat format = new SimpleDateFormat("hh:mm aa - dd MMM yyyy");
		Date convertedDate = new Date();
		
		try
		{
			convertedDate = format.parse(dateString);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
        
		return convertedDate;
	}
	
	/**
	 * Scales the short side to 640 px, keeping the aspect ratio; integer division truncates. Then
	 * the centre 640x640 is cut out. The source bitmap is recycled, so callers must not use it
	 * afterwards. A zero width or height throws ArithmeticException.
	 */
	public static Bitmap get640x640Bmp( Bitmap bmpSource )
	{
		int newwidth;
		int newheight;
		// Example: for 1280 x 960, min is 960, so newwidth = 640 * 1280 / 960 = 853 (853.33
		// truncated) and newheight = 640.
		newwidth = 640 * bmpSource.getWidth() / Math.min(bmpSource.getWidth(), bmpSource.getHeight());
		newheight = 640 * bmpSource.getHeight() / Math.min(bmpSource.getWidth(), bmpSource.getHeight());
		
		Bitmap newBMP = Bitmap.createScaledBitmap(bmpSource, newwidth, newheight, true);
		
		// RECYCLE, unless the source was already the right size and came back as it was
		if (newBMP != bmpSource)
			bmpSource.recycle();
		
		int	   min = Math.min(newBMP.getWidth(), newBMP.getHeight());
		
		// For the 853 x 640 example, the x offset is (853 - 640) / 2 = 106 and the y offset is 0.
		bmpSource = Bitmap.createBitmap(newBMP, (newBMP.getWidth() - min) / 2, (newBMP.getHeight() - min) / 2, 640, 640);
		
		// createBitmap can return the same object when the crop covers the whole bitmap, so it is
		// recycled only when a new one was made.
		if (bmpSource != newBMP)
			newBMP.recycle();
		
		return bmpSource;
	}
	
	/**
	 * The path comes from DataKeeper for the "photo" type and the given timestamp; returns that
	 * path, or null on failure.
	 */
	public static String saveBitmap( Bitmap bmpPhoto, String timestamp )
	{
		String photo_path = DataKeeper.keeper().getStoredMediaPath("photo", timestamp);
		return saveBitmapTo( bmpPhoto, photo_path );
	}
	
	// Save bitmap to <media directory>/image/lastphoto.jpg
	public static String saveBitmapAsLastTaken( Bitmap bmpPhoto )
	{
		File dirImages = new File(DataKeeper.keeper().mMediaDirectory);
    	String filepath = dirImages + "/image/lastphoto.jpg";
		
		return saveBitmapTo( bmpPhoto, filepath );
	}
	
	/**
	 * Returns filepath on success, or null when the bitmap is null or writing fails. Only the
	 * file's folder (the media directory's image/) is created here.
	 */
	private static String saveBitmapTo( Bitmap bmpPhoto, String filepath )
	{
		File			photo_file;
		String			result_path = filepath;
		
		if ( bmpPhoto != null )
		{
			File dirImages = new File(filepath).getParentFile();
			
			if ( !dirImages.exists() )
				dirImages.mkdirs();
			
			photo_file = new File(filepath);
			
			try {
				// If the file already exists this does nothing, and the FileOutputStream below
				// truncates it anyway.
				photo_file.createNewFile();
		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole JPEG is encoded at quality 100 into memory before anything is written
				// to disk.
				bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] bitmapdata = bos.toByteArray();
		
				FileOutputStream fos = new FileOutputStream(photo_file);
				fos.write(bitmapdata);
				fos.close();
				bos.close();
			
			} catch (IOException e) {
				e.printStackTrace();
				result_path = null;
			}
			catch ( IllegalStateException e )
			{
				e.printStackTrace();
				result_path = null;
			}
		}
		else
		{
			result_path = null;
		}
		
		return result_path;
	}
	
	/**
	 * Returns -1, 0 or 1. Example: "1.2.10" vs "1.2.9" first differs at index 2, and 10 > 9
	 * numerically, so 1. "1.2" vs "1.2.0" has no differing part, so the longer one wins and the
	 * result is -1. A non-numeric part at the first difference throws NumberFormatException.
	 */
	public static Integer compareVersions( String strVer1, String strVer2 )
	{
		int		idx = 0;
	
	    String[] vals1 = strVer1.split("\\.");
	    String[] vals2 = strVer2.split("\\.");
	
	    // SET INDEX TO FIRST DIFFERENT VALUE
	    while(idx<vals1.length&&idx<vals2.length&&vals1[idx].equals(vals2[idx]))
	    { 
	    	idx++; 
	    }
	    
	    // COMPARE FIRST DIFFERENCE, OTHERWISE COMPARE SIZE OF ARRAYS
	    if(idx<vals1.length&&idx<vals2.length)
	    {
	    	int diff = Integer.valueOf(vals1[idx]).compareTo(Integer.valueOf(vals2[idx]));
	    	return Integer.signum(diff);
	    } 
	    else 
	    { 
	    	return Integer.signum(vals1.length-vals2.length); 
	    }
	}
    
    /**
     * The "Ok" button has no listener, so tapping it only dismisses the dialog.
     */
    public static void           showAlertView( Context ctx, String strMessage )
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        
        alertDialogBuilder.setMessage(strMessage);
        alertDialogBuilder.setNegativeButton("Ok", null);
        
        alertDialogBuilder.show();
    }
	
	/**
	 * Uses add rather than replace, so the previous fragment stays underneath. The back-stack
	 * entry lets Back pop this one, and the four animations are enter, exit, pop-enter and
	 * pop-exit.
	 */
	public static void transferFragment( FragmentActivity act, Fragment newFragment, boolean animate )
	{
		FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
	
		// Add the fragment to the main container view,
		// and add the transaction to the back stack
		if ( animate ) transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.add(R.id.framelayout_main, newFragment);
		transaction.addToBackStack("");
		// Commit the transaction
		transaction.commit();
	}
    
	/**
	 * The button is hidden for the signed-in user's own id. "Y" shows following, "P" shows pending
	 * and disabled, and any other value shows follow. After following, a public user ("Y") becomes
	 * following and any other becomes pending.
	 */
	public static void initFollowButton(Button btn_follow, final String userid, String _isfollowing, final String userpublic, final ProgressBar progress, final Activity context)
	{
		if ( DataKeeper.keeper().mUserProfileInfo.getString("userid").equals(userid))
		{
			btn_follow.setVisibility(View.GONE);
		}
		else
		{
			btn_follow.setVisibility(View.VISIBLE);
			
			if ( _isfollowing.contentEquals("Y"))
			{
				btn_follow.setBackgroundResource(R.drawable.search_following);
				btn_follow.setEnabled(true);
				
				final Button		button = btn_follow;
				
				btn_follow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						progress.setVisibility(View.VISIBLE);

						new Thread((new Runnable() {
							@Override
							public void run() {
								WebserviceAPIsManager.manager().unfollowUser(userid);
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.setVisibility(View.GONE);
										// Rebinding replaces the click listener, so the next tap
										// on this button follows again.
										initFollowButton(button, userid, "N", userpublic, progress, context);
									}
								});
							}
						})).start();
					}
				});
			}
			else if ( _isfollowing.equals("P"))
			{
				btn_follow.setBackgroundResource(R.drawable.search_pending);
				btn_follow.setEnabled(false);
			}
			else
			{
				btn_follow.setBackgroundResource(R.drawable.search_follow);
				btn_follow.setEnabled(true);
				
				final Button		button = btn_follow;
				
				btn_follow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						progress.setVisibility(View.VISIBLE);

						new Thread((new Runnable() {
							@Override
							public void run() {
								WebserviceAPIsManager.manager().followUser(userid);
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.setVisibility(View.GONE);
										if ( userpublic.equals("Y"))
											initFollowButton(button, userid, "Y", userpublic, progress, context);
										else
											initFollowButton(button, userid, "P", userpublic, progress, context);
									}
								});
							}
						})).start();
					}
				});
			}
		}
	}

	/**
	 * Cell variant: IsSearch picks the search drawables or the list drawables. Callbacks set the
	 * button up again for the new state, so the next tap goes the other way.
	 */
	public static void initCellFollowButton(Button btn_follow, final String userid, String _isfollowing, final String userpublic, final ProgressBar progress, final Activity context, final boolean IsSearch)
	{
		int	    img_follow;
		int     img_following;
		int     img_pending;
		
		if ( DataKeeper.keeper().mUserProfileInfo.getString("userid").equals(userid))
		{
			btn_follow.setVisibility(View.GONE);
		}
		else
		{
			btn_follow.setVisibility(View.VISIBLE);
			
			if ( IsSearch )
			{
				img_follow = R.drawable.search_follow;
				img_following = R.drawable.search_following;
				img_pending = R.drawable.search_pending;
			}
			else
			{
				img_follow = R.drawable.follow_button;
				img_following = R.drawable.following_button;
				img_pending = R.drawable.pending_button;
			}
			
			if ( _isfollowing.contentEquals("Y"))
			{
				btn_follow.setBackgroundResource(img_following);
				btn_follow.setEnabled(true);
				
				final Button		button = btn_follow;
				
				btn_follow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						progress.setVisibility(View.VISIBLE);

						new Thread((new Runnable() {
							@Override
							public void run() {
								WebserviceAPIsManager.manager().unfollowUser(userid);
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.setVisibility(View.GONE);
										initCellFollowButton(button, userid, "N", userpublic, progress, context, IsSearch);
									}
								});
							}
						})).start();
					}
				});
			}
			else if ( _isfollowing.equals("P"))
			{
				btn_follow.setBackgroundResource(img_pending);
				btn_follow.setEnabled(false);
			}
			else
			{
				btn_follow.setBackgroundResource(img_follow);
				btn_follow.setEnabled(true);
				
				final Button		button = btn_follow;
				
				btn_follow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						progress.setVisibility(View.VISIBLE);

						new Thread((new Runnable() {
							@Override
							public void run() {
								WebserviceAPIsManager.manager().followUser(userid);
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.setVisibility(View.GONE);
										if ( userpublic.equals("Y"))
										{
											initCellFollowButton(button, userid, "Y", userpublic, progress, context, IsSearch);
										}
										else
										{
											// For a non-public user the button is set to pending
											// directly; being disabled, it no longer delivers
											// clicks to the follow listener it still holds.
											button.setBackgroundResource(img_pending);
											button.setEnabled(false);
										}
									}
								});
							}
						})).start();
					}
				});
			}
		}
	}
	
	/**
	 * Only onLoadingComplete acts. It cross-fades from the loading placeholder to the loaded
	 * bitmap over 300 ms on the captured image_view, not the view argument. A failure or cancel
	 * leaves the view as it is.
	 */
	public static ImageLoadingListener newImageLoaderCallback( final Context ctx, final ImageView image_view )
	{
		ImageLoadingListener	listener;
		listener = new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				TransitionDrawable transition_drawable;
				Drawable[] drawables = new Drawable[2];
				drawables[0] = ctx.getResources().getDrawable(R.drawable.loading_photo_back);
				drawables[1] = new BitmapDrawable(ctx.getResources(), loadedImage);

				transition_drawable = new TransitionDrawable(drawables);
				image_view.setImageDrawable(transition_drawable);
				transition_drawable.startTransition(300);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
		return listener;
	}
}
