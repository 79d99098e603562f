/*
 * Runs as the splash screen and sets up app-wide libraries before handing control to onboarding.
 * onCreate goes fullscreen, loads the proximity setting, builds the media path, and initialises
 * MultiDex, the Facebook SDK, ImageLoader and Calligraphy. It also stores two image display option
 * sets in DataKeeper. On the first window focus, the container is measured and scale rates are
 * derived from the design size, then saved and applied to the layout. After that, location is
 * refreshed after 100 ms and OnboardingActivity opens after 1000 ms, or at once if a notification
 * status is set.
 */
package com.jalnevik.walbum.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.OnboardingActivity;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.model.DataKeeper;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppStart extends Activity {

    /**
     * Focus can be gained many times, so this flag makes the measuring and navigation run only
     * once.
     */
    private boolean mFocusChangeProcessed = false;
    private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_app_start);
		
		SharedPreferences settings = getSharedPreferences("Walbum", 0);
		// Proximity defaults to 1 when it has never been stored.
		DataKeeper.keeper().mProximity = settings.getInt("proximity", 1);
		
		DataKeeper.keeper().generateMediaDirectoryPath( this );

		MultiDex.install(this);
	
		// Initialize facebook sdk
		FacebookSdk.sdkInitialize(getApplicationContext());
	
		// ImageLoader must be initialised before any display call; the two option sets below are
		// kept in DataKeeper for later display calls.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        DataKeeper.keeper().mPostDisplayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .resetViewBeforeLoading(true)
        .showImageForEmptyUri(R.drawable.loading_photo_back)
        .showImageOnFail(R.drawable.loading_photo_back)
        .showImageOnLoading(R.drawable.loading_photo_back)
        .build();

        DataKeeper.keeper().mAvatarDisplayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .resetViewBeforeLoading(true)
        .showImageForEmptyUri(R.drawable.default_avatar)
        .showImageOnFail(R.drawable.default_avatar)
        .showImageOnLoading(R.drawable.default_avatar)
        .build();
        
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
      		  .setDefaultFontPath("Museo Sans-100.ttf")
      		  .setFontAttrId(R.attr.fontPath)
      		  .build());

	}

    /**
     * Views have their real size only after layout, so measuring here works where getWidth in
     * onCreate would still return 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if ( hasFocus && !mFocusChangeProcessed )
        {
            mFocusChangeProcessed = true;

            FrameLayout layout = (FrameLayout) findViewById(R.id.framelayout_activity_container);
            DataKeeper keeper = DataKeeper.keeper();

            AppDataManager.manager().setScreenSize(layout.getWidth(), layout.getHeight());

            float   width = layout.getWidth();
            float   height = layout.getHeight();
            // Example: a 1080 x 1920 container gives xrate = 1080 / 640 = 1.6875 and yrate = 1920
            // / 1136 ≈ 1.690.
            float   xrate = width / AppDataManager.DESIGN_WIDTH;
            float   yrate = height / AppDataManager.DESIGN_HEIGHT;

            // xrate is passed for the x, width and height slots, so saved widths and heights
            // follow the width ratio, and yrate is used only for y. LayoutAdjuster likewise gets
            // xrate for all four.
            AppDataManager.manager().saveScaleRates(xrate, yrate, xrate, xrate, this);
            LayoutAdjuster.adjuster().fitToScreen(this, layout, xrate, xrate, xrate, xrate);

            // Update location
            Handler handler = new Handler();
            // Runs on the main thread 100 ms later; the current location is saved first and then
            // loaded back.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	DataKeeper.saveCurrentLocation(AppStart.this);
                	DataKeeper.loadCurrentLocation(AppStart.this);
                }
            }, 100);
            
            // Delay for 1000 milli-seconds unless a notification status is set
            int delay = 1000;
            // A nonzero notification status skips the splash delay so the app moves on at once.
            if ( keeper.mNotifStatus != 0 ) delay = 0;
            
            mHandler.postDelayed(new Runnable() {
            	@Override
            	public void run(){
            		Intent intent = new Intent(AppStart.this, OnboardingActivity.class);
					startActivity(intent);
					// Passing zero resources turns off the transition animation, and finish
					// removes the splash screen so Back does not return to it.
					overridePendingTransition(0, 0);
					finish();
            	}
            }, delay);
        }
    }
}
