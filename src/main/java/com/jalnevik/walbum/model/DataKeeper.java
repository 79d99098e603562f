/*
 * Holds app-wide state in one lazily created instance reached through keeper(), plus static
 * helpers for the "Walbum" SharedPreferences file, location, media file paths, fade animations,
 * guide popups and a time-window string format. Location moves from saveCurrentLocation (GPS plus
 * reverse geocoding) into preferences; loadCurrentLocation then copies it into mUserLocation,
 * which getDistanceFromMe measures from. generateMediaDirectoryPath must run before
 * getStoredMediaPath so that paths carry the package folder and the video/ and image/ subfolders
 * exist. The NherePLUS format is a comma-separated list of "start-end" pairs in epoch seconds;
 * representNherePLUSTime writes it and the parse methods read it back.
 */
package com.jalnevik.walbum.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.library.GPSTracker;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.utils.MyConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataKeeper {

	/**
	 * Created on the first keeper() call and shared by every caller afterwards.
	 */
	private static DataKeeper instance;

	public SafeJSONObject mUserProfileInfo;
	public MainActivity mMainActivity = null;
	public String mCurVersion = "";

	public String mSelectedPostId;
	public SafeJSONObject mSelectedPost;

	public DisplayImageOptions mAvatarDisplayOptions;
	public DisplayImageOptions mPostDisplayOptions;
	public String mAppSecurity;
	
	public String mCurrentUserId;
	public String mRegisterationId = "";
	public Bitmap mLastTakenPhoto;
	/**
	 * Starts as an empty object rather than null, so callers can read from it before any media has
	 * been recorded.
	 */
	public SafeJSONObject mLastTakenMediaInfo = new SafeJSONObject();
	public SafeJSONObject mSelectedNherePLUS = new SafeJSONObject();


	// user's current location
	public class UserLocationInfo{
		public String mAddress = "";
		public double mLatitude = 0; 
		public double mLongitude = 0;
	}
	
	// user's current location
	public UserLocationInfo mUserLocation = new UserLocationInfo();	
	// proximity
	public int mProximity;	

	// media directory path
	public String mMediaDirectory= Environment.getExternalStorageDirectory() + "/Android/data/";

	public int m_nNewPostsCount = 0;
	public int m_nNewNotifCount = 0;
	public boolean m_bFirstOnFeeds = true;
	public boolean[] m_bFirstApplyFilter = {false, false, false};
	public boolean m_bWillUploadLastTakenMedia = false;
	
	public float mScreenRate = 1.0f;
	public int mNotifStatus = 0;
	
	public PostsFilter mMapPostsFilter = new PostsFilter("myworldmap");
	
	public String mBoostNonce = "";
	
	public boolean m_bNherePLUSSelected = false;

	/**
	 * Returns the shared instance, building it on the first call.
	 */
	public static DataKeeper keeper(){
		if(instance == null){
			instance = new DataKeeper();
		}
		return instance;
	}

	/**
	 * Call once at startup: it appends the package name to mMediaDirectory rather than rebuilding
	 * it, then creates the video/ and image/ subfolders if absent.
	 */
	public void generateMediaDirectoryPath( Context context ){
		this.mMediaDirectory += context.getPackageName() + "/";

		File f = new File(this.mMediaDirectory + "video/");		
		if(!f.exists()){
			f.mkdirs();
		}
		f = new File(this.mMediaDirectory + "image/");		
		if(!f.exists()){
			f.mkdirs();
		}
	}
	
	public static String getAvatarThumbnailPath( String imgpath ){
		return imgpath + "_thumb1.jpg";
	}
	
	/**
	 * Keeps at most the last three comma-separated parts of a place name, dropping to the last two
	 * when three would exceed 50 characters. Example: "A,B,C,D" gives "B,C,D", but if those three
	 * parts total 51 characters the result is "C,D". Spaces around parts are kept as they are.
	 */
	public static String generatePlaceNameString( String placename ){
		String strPlace = "";
		
		String [] strSplit = placename.split(",");
		// String.split drops trailing empty pieces, so an input of only commas yields length 0
		// here; an empty input yields one empty piece and returns "" through the next branch.
		if(strSplit.length == 0)
			return "";
		else if(strSplit.length == 1){
			strPlace = strSplit[0];
		}
		else if(strSplit.length == 2){
			strPlace = strSplit[0] + "," + strSplit[1];
		}
		else{			
			String tmp = strSplit[strSplit.length - 3] + "," +  strSplit[strSplit.length - 2] + "," + strSplit[strSplit.length - 1];
			if(tmp.length() > 50)
				strPlace = strSplit[strSplit.length - 2] + "," + strSplit[strSplit.length - 1];
			else
				strPlace = tmp;
		}
		
		return strPlace;
	}
	
	/**
	 * Returns the first piece between dashes that parses as a non-negative integer, or -1 when
	 * none does. Example: "tag-3-7" gives 3; "item-x" gives -1.
	 */
	public int getIndexFromString( String tagString ){
		String[] strArray = tagString.split("-");
		for(int i = 0; i < strArray.length; i ++){
			try{
				int found = Integer.parseInt(strArray[i]);
				if(found >= 0)
					return found;
			}
			catch(Exception e){}
		}
		return -1;
	}
	
	public static String getPhotoThumbnailPath( String imgpath ){
		return imgpath + "_thumb.jpg";
	}

	/**
	 * "video" maps to video/Nhere_<name>.mp4 and "photo" to image/Nhere_<name>.jpg; any other type
	 * goes straight into the base folder as tempV_<name>.mp4.
	 */
	public String getStoredMediaPath( String mediaType, String filename ){
		if(mediaType.equals("video")){
			return mMediaDirectory + "video/" + "Nhere_" + filename + ".mp4";
		}else if(mediaType.equals("photo")){
			return mMediaDirectory + "image/" + "Nhere_" + filename + ".jpg";
		}else{
			return mMediaDirectory + "tempV_" + filename + ".mp4";
		}
	}

	// GPS Coordinates
	public static void saveCurrentLocation( Context context ) {
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();
		// The tracker is asked for a location before canGetLocation is checked, and nothing is
		// stored unless both checks pass.
		GPSTracker tracker = new GPSTracker(context);
		Location location=tracker.getLocation();
		 
		 if(tracker.canGetLocation() && location!=null){
			 
			 editor.putString("latitude", String.valueOf(location.getLatitude()));
			 editor.putString("longitude",  String.valueOf(location.getLongitude()));
			 Log.v("latitude", String.valueOf(location.getLatitude()));
			 Log.v("longitude", String.valueOf(location.getLongitude()));

	        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	        StringBuilder builder = new StringBuilder();
	        try {
	        	
	    		// Asks for one address; its lines are joined with a space after each line, so the
	    		// stored text ends with a space.
	    		List<Address> address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	    		if (!address.isEmpty()) {
	     	    int maxLines = address.get(0).getMaxAddressLineIndex();
	            builder = new StringBuilder();
	            // getMaxAddressLineIndex() is the last valid index, so include it
	            for (int i=0; i<=maxLines; i++) {
	            	String Divider = " ";
	            	String addressStr = address.get(0).getAddressLine(i);
	            	builder.append(addressStr);
	            	
	            	builder.append(Divider);
	            
	            }        
	            // When geocoding throws, the coordinates are still committed below while the
	            // "address" key keeps whatever was stored earlier.
	            editor.putString("address", builder.toString());
	    		}

	        } catch (IOException e) {
	        } catch (NullPointerException e) {
	        }
	        
		editor.commit();
		}
	}

	/**
	 * Stores a position supplied by the caller instead of querying GPS, using the same keys that
	 * loadCurrentLocation reads.
	 */
	public static void saveCurrentLocation(Context context, double latitude, double longitude, String address) {
		//Save current Location 
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();

        editor.putString("latitude", String.valueOf(latitude));
        editor.putString("longitude",  String.valueOf(longitude));	        
        editor.putString("address", address);		
		editor.commit();
	}

	public static void loadCurrentLocation(Context context){
		// Load Location		
		DataKeeper keeper = DataKeeper.keeper();
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		
		// Missing keys fall back to "-200.0", a value outside the valid latitude and longitude
		// ranges.
		keeper.mUserLocation.mLatitude=Double.parseDouble(settings.getString("latitude", "-200.0"));
		keeper.mUserLocation.mLongitude=Double.parseDouble(settings.getString("longitude", "-200.0"));	
		keeper.mUserLocation.mAddress = settings.getString("address","").toString();
		
		// A stored exact 0 is also turned into -200, so validateCoordinate rejects both cases the
		// same way.
		keeper.mUserLocation.mLatitude=keeper.mUserLocation.mLatitude==0?-200.0:keeper.mUserLocation.mLatitude;
		keeper.mUserLocation.mLongitude=keeper.mUserLocation.mLongitude==0?-200.0:keeper.mUserLocation.mLongitude;		
		
	}
	

	/**
	 * Replaces any existing file with a full-quality JPEG of the bitmap; a null bitmap leaves the
	 * file untouched. The image is compressed into memory first and then written in one call.
	 */
	public static void writeBitmapToFile( Bitmap bmp, String filename ){
		if(bmp != null){
			File file = new File(filename);
			if (file.exists()) 
				file.delete();
			try {
				file.createNewFile();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();					
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] bitmapdata = bos.toByteArray();

				//write the bytes in file
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bitmapdata);
				fos.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
	}

	public static boolean validateCoordinate(double nLatitude, double nLongitude){
		// Exact zero in either coordinate is treated as invalid, matching how loadCurrentLocation
		// turns zero into the -200 marker.
		if(nLatitude < -90 || nLatitude > 90 || nLatitude == 0)
			return false;
		if(nLongitude < -180 || nLongitude > 180 || nLongitude == 0)
			return false;
		return true;
	}	
	
	public static void saveAnonymousGuide( Context context ) {
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();

        editor.putString("anonymous_guide", "Y");
        editor.commit();
	}
	
	/**
	 * Returns true until saveAnonymousGuide has stored "Y".
	 */
	public static boolean isShowAnonymousGuide(Context context){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		String strGuide = settings.getString("anonymous_guide", "").toString();
		
		if( strGuide != null){
			if(strGuide.equals("Y"))
				return false;
		}
		return true;
	}

	/**
	 * Writes the preference and the in-memory field together so the two agree.
	 */
	public static void changeProximity( Activity context, int proximity ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("proximity", proximity);
		editor.commit();
		keeper().mProximity = proximity;
	}
	
	public static void writeIntToPreference( Activity context, String key, int value ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);		
		editor.commit();
	}
	
	public static void writeStringToPreference( Activity context, String key, String value ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);		
		editor.commit();
	}
	
	public static void writeFloatToPreference( Activity context, String key, Float value ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, value);		
		editor.commit();
	}
	
	public static void writeBooleanToPreference( Activity context, String key, boolean b_Val ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, b_Val);		
		editor.commit();
	}
	
	/**
	 * The read helpers return 0, "", 0.0f or false when the key is absent.
	 */
	public static int readIntFromPreference( Activity context, String key ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		return settings.getInt( key, 0 );
	}

	public static String readStringFromPreference( Activity context, String key ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		return settings.getString( key, "" );
	}
	
	public static Float readFloatFromPreference( Activity context, String key ){
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		return settings.getFloat( key, 0.0f );
	}
	
	public static boolean readBooleanFromPreference( Activity context, String key ) {
		SharedPreferences settings = context.getSharedPreferences("Walbum",0);
		return settings.getBoolean( key, false );
	}
	
	/**
	 * Location.distanceTo gives metres, which are divided into miles; the inputs are floats, so
	 * coordinates carry single precision.
	 */
	public static float getDistanceLocations( float latitude1, float longitude1, float latitude2, float longitude2 ){
		Location loc1 = new Location("");
		loc1.setLatitude(latitude1);
		loc1.setLongitude(longitude1);
	
		Location loc2 = new Location("");
		loc2.setLatitude(latitude2);
		loc2.setLongitude(longitude2);
	
		float distanceInMiles = loc1.distanceTo(loc2) / MyConstants.MILE_TO_METERS;
		return distanceInMiles;
	}

	/**
	 * The result is a whole number of miles when rounding to one
	 * decimal lands on a whole value or exceeds 5, otherwise one decimal. Examples: 3.04 gives
	 * "3", 3.46 gives "3.5", 7.3 gives "7". The decimal separator follows the default locale.
	 */
	public static String getDistanceFromMe( float latitude, float longitude ){
		// Measures from mUserLocation, so loadCurrentLocation must have run first or the -200
		// marker is used as the origin.
		float distanceInMiles = getDistanceLocations((float)keeper().mUserLocation.mLatitude, (float)keeper().mUserLocation.mLongitude, latitude, longitude);
		// Math.round returns an integer, which is cast to float before dividing by 10 so the tenth
		// is kept: 3.46 gives 34.6, rounded to 35, then 3.5.
		float distance = (float)Math.round(distanceInMiles * 10)/10;
		if( distance == Math.round(distanceInMiles) || distance > 5) // Round number
		{
			return String.valueOf( Math.round(distanceInMiles) );
		}
		else // .0 Number
 		{ 
			return String.format("%.01f", distance); 
 		}
	}
	
	/**
	 * Fades the text in over 2 seconds, and when that ends fades it out over 2 seconds after a
	 * 5-second wait. fillAfter holds the final alpha, so the view stays VISIBLE but transparent
	 * afterwards.
	 */
	public void showAnimationAlertView( final TextView textNotif, String strMessage ){

        textNotif.setVisibility(View.VISIBLE);
        textNotif.setText(strMessage);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(2000);
        fadeIn.setFillAfter(true);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
	            fadeOut.setDuration(2000);
	            fadeOut.setStartOffset(5000);
	            fadeOut.setFillAfter(true);
	            textNotif.startAnimation(fadeOut);
	        }
	    });

        textNotif.startAnimation(fadeIn);
	}
	
	/**
	 * Same pattern with shorter timings: 1-second fade in, 3-second wait, 1-second fade out.
	 */
	public void showAnimationLikePoint( final TextView textNotif, String strMessage ){

        textNotif.setVisibility(View.VISIBLE);
        textNotif.setText(strMessage);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
	            fadeOut.setDuration(1000);
	            fadeOut.setStartOffset(3000);
	            fadeOut.setFillAfter(true);
	            textNotif.startAnimation(fadeOut);
	        }
	    });

        textNotif.startAnimation(fadeIn);
	}
	
	/**
	 * The layout must contain layout_points_guide_popup and imageview_points_guide, which are
	 * looked up and cast without checks.
	 */
	public void showGuidePopup( Activity activity, int layoutId, int imageId ){
		final Dialog dialog = new Dialog(activity);
		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(true);
		
		// tapping anywhere on the popup closes it
		((FrameLayout) dialog.findViewById(R.id.layout_points_guide_popup)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		((ImageView) dialog.findViewById(R.id.imageview_points_guide)).setBackgroundResource(imageId);
		dialog.show();
	}
	
	/**
	 * Maps a points value to one of eight guide images and its flag in
	 * MyConstants.ARRAY_POINTS_TARGETS; values without a case return without touching preferences.
	 */
	public static void showPointsGuideDialog( Activity activity, int points ){
		if(activity == null)
			return;
		
		SharedPreferences settings = activity.getSharedPreferences("Walbum",0);
		boolean toShowDialog;
		int imageId;
		
		// each guide is shown only once; the flag is cleared after the first check
		switch(points){
		case 1:
			// The flag defaults to true and is read before the write below clears it; reversing
			// the two steps would make every guide read false.
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[0], true);
			imageId = R.drawable.points_givevote_popup;
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[0], false);
			break;
		case 2:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[1], true);
			imageId = R.drawable.points_getvote_popup;
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[1], false);
			break;
		case 5:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[2], true);
			imageId = R.drawable.points_newpost_popup;
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[2], false);
			break;
		case 100:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[3], true);
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[3], false);
			imageId = R.drawable.points_50mi_popup;
			break;
		case 500:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[4], true);
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[4], false);
			imageId = R.drawable.points_in100mi_popup;
			break;
		case 1000:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[5], true);
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[5], false);
			imageId = R.drawable.points_out100mi_popup;
			break;
		case 1001:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[6], true);
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[6], false);
			imageId = R.drawable.popup_like_post_guide;
			break;
		case 1002:
			toShowDialog = settings.getBoolean(MyConstants.ARRAY_POINTS_TARGETS[7], true);
			writeBooleanToPreference(activity, MyConstants.ARRAY_POINTS_TARGETS[7], false);
			imageId = R.drawable.popup_favorite;
			break;
		default:
			return;
		}
		
		// The popup is shown only when the flag was still true before this call cleared it.
		if(toShowDialog)
			keeper().showGuidePopup(activity, R.layout.dialog_points_guide_popup, imageId);
	}
	
	/**
	 * No fillAfter is set, so once the 500 ms fade ends the layout is drawn at full opacity again
	 * unless the caller changes its visibility.
	 */
	public void hideAnimationAlertView(final FrameLayout layoutAlert ){
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
       fadeOut.setDuration(500);
       layoutAlert.startAnimation(fadeOut);
	}
	
	/**
	 * nDate is in epoch seconds; the age is cut to whole days and mapped to opacity. Example: 15
	 * days old gives 0.8, 45 days gives 0.3, and a future date gives negative days and 1.0.
	 */
	public float getMarkerAlphaFromDate( int nDate ){
		float fAlpha = 0.1f;
		int cur_time = (int)(System.currentTimeMillis()/1000);
		int nDays = (cur_time - nDate) / MyConstants.DAYINSECOND;
		
		if( nDays < 10 )
			fAlpha = 1.0f;
		else if( nDays < 20 )
			fAlpha = 0.8f;
		else if( nDays < 30 )
			fAlpha = 0.5f;
		else if( nDays < 60 )
			fAlpha = 0.3f;
		else
			fAlpha = 0.1f;
		
		return fAlpha;
	}
	
	/**
	 * Builds "start-end" pairs for each flagged day from the base timestamp's weekday onward.
	 * Indexes before that weekday are never read, and each flagged index i is placed (i - weekday)
	 * days after the base.
	 */
	public static String representNherePLUSTime(long base_timestamp, int hours, boolean[] days_shown){// implement nhereplus time representation string from base_timestamp, hours and days_shown
		String representedTime = "";
		
		Date date = new Date( base_timestamp * 1000 );
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday, so this gives 0 for Sunday to 6 for Saturday in the
        // default time zone.
        int nWeekDays = cal.get(Calendar.DAY_OF_WEEK) - 1;
		
		for(int i = nWeekDays; i < days_shown.length ; i++){
			if(days_shown[i]){
				// Example: base 1000, hours 2, weekday 2, days_shown[3] true: start 1000 + 86400 =
				// 87400, end 87400 + 7200 = 94600, giving "87400-94600,".
				representedTime += String.valueOf( base_timestamp + (i - nWeekDays) * 3600 * 24 ) + "-" + String.valueOf( base_timestamp + (i - nWeekDays) * 3600 * 24 + hours * 3600 ) + ",";
			}
		}
		
		// Removes the trailing comma; when no day is flagged the string stays empty.
		if(representedTime.length() > 1)
		representedTime = representedTime.substring(0, representedTime.length() - 1);
		return representedTime;
	}
	
	/**
	 * Returns the start of the first pair. Strings containing the literal "[|]" give 0.
	 */
	public static int parseNherePLUSTimeToBaseTimestamp(String strTime){// returns base_timestamp of strTime
		
		int base_timestamp = 0;
		
		if(strTime.contains("[|]"))
			return base_timestamp;
		else{		
			String[] timeSplit = strTime.split(",");
			String[] strParsed = timeSplit[0].split("-");
			base_timestamp = Integer.valueOf(strParsed[0]);
			return base_timestamp;
		}
				
	}
	
	public static int parseNherePLUSTimeToHours(String strTime){// returns hours of strTime
		
		int hours = 0;
		
		if(strTime.contains("[|]"))
			return hours;
		else{					
			String[] timeSplit = strTime.split(",");
			String[] strParsed = timeSplit[0].split("-");
			// The difference is divided as integers, so hours are truncated before Math.round sees
			// them: "87400-94600" gives 7200 / 3600 = 2.
			hours = Math.round((Integer.valueOf(strParsed[1]) - Integer.valueOf(strParsed[0])) / 3600);
			return hours;
		}
	}
	
	public static String parseNherePLUSTimeToStartTime(String strTime){// returns time string of strTime
		
		String strFormatTime = "";
		
		if(strTime.contains("[|]"))
			return strFormatTime;
		else{
			String[] timeSplit = strTime.split(",");
			String[] strParsed = timeSplit[0].split("-");
			
			// Seconds are widened to milliseconds with a long multiplier so the product does not
			// overflow int.
			Date date = new Date( Integer.valueOf( strParsed[0] ) * 1000L );
			
	        // Format the stored date in the specified format

	        SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm a");
	        
	        strFormatTime = dateFormatter.format(date);
	        return strFormatTime;
	    }
	}
	
	/**
	 * Rebuilds day flags for 10 weeks (70 slots); returns null for strings containing "[|]".
	 */
	public static boolean[] parseNherePLUSTimeToShownDays(String strTime){// returns days shown array of strTime
		
		boolean[] arrayShownDates = null;
		
		if(strTime.contains("[|]"))
			return arrayShownDates;
		else{
			
			String[] timeSplit = strTime.split(",");
			String[] strParsed = timeSplit[0].split("-");
			
			Date date = new Date( Integer.valueOf( strParsed[0] ) * 1000L );
			
			Calendar cal = Calendar.getInstance();
			
			cal.setTime(date);
			
			int nWeekDays = cal.get(Calendar.DAY_OF_WEEK) - 1;
			
			arrayShownDates = new boolean[10*7];
			
			for(int i=0; i<10*7; i++) {
				arrayShownDates[i] = false;
			}
			
			for(int i=0; i<timeSplit.length; i++){
				String strTimestamp = timeSplit[i].split("-")[0];
				// Whole days from the first start, with partial days dropped by integer division;
				// the slot is that count plus the first start's weekday. Example: first start on a
				// Tuesday (2), an entry 3 days later sets slot 5.
				int length = Math.round((Integer.valueOf(strTimestamp) - Integer.valueOf(strParsed[0])) / 3600 / 24);
				arrayShownDates[nWeekDays + length] = true;
			}
			
			return arrayShownDates;
		}
	}
	
	/**
	 * Returns one selected field as a string array: a single element for "base_timestamp", "hours"
	 * or "time", 70 "0"/"1" flags for "days_shown", and null for any other key or for strings
	 * containing "[|]".
	 */
	public static String[] parseNherePLUSTime(String strTime, String key){// returns time string( base_timestamp, hours,time, days_shown ) of strTime
		
		String[] arrayString = null;
		
		if(strTime.contains("[|]"))
			return arrayString;
		else{
			String[] timeSplit = strTime.split(",");

			String[] strParsed = timeSplit[0].split("-");
			
			int base_timestamp = Integer.valueOf(strParsed[0]);
			
			if(key.equals("base_timestamp")){
				arrayString = new String[1];
				arrayString[0] = strParsed[0];
				return arrayString;
			}else if(key.equals("hours")){
				int hours = Math.round((Integer.valueOf(strParsed[1]) - base_timestamp) / 3600);
				arrayString = new String[1];
				arrayString[0] = String.valueOf(hours);
				return arrayString;
			}else if(key.equals("time")){
				Date date = new Date( base_timestamp * 1000L );
		        // Format the stored date in the specified format
		        SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm a");			        
		        String strFormatTime = dateFormatter.format(date);
		        
		        arrayString = new String[1];
		        arrayString[0] = strFormatTime;
				return arrayString;
			}else if(key.equals("days_shown")){

				Date date = new Date( base_timestamp * 1000L );
				
				Calendar cal = Calendar.getInstance();
				
				cal.setTime(date);
				
				int nWeekDays = cal.get(Calendar.DAY_OF_WEEK) - 1;
				
				arrayString = new String[10*7];
				
				for(int i=0; i<10*7; i++) { arrayString[i] = "0"; }
				
				for(int i=0; i<timeSplit.length; i++){
					String strTimestamp = timeSplit[i].split("-")[0];
					// Same slot rule as parseNherePLUSTimeToShownDays, with "1" marking a shown
					// day instead of true.
					int length = Math.round((Integer.valueOf(strTimestamp) - base_timestamp) / 3600 / 24);
					arrayString[nWeekDays + length] = "1";
				}
				
				return arrayString;
			}else{
				return arrayString;
			}
		}
	}
	
}
