/*
 * Base for fragment activities. It removes the title bar and wraps the context with Calligraphy.
 * The first time the window gains focus, it computes a screen scale rate, stores it in the shared
 * DataKeeper, and scales the layout under framelayout_activity_container with it, so subclass
 * layouts need a view with that id.
 */
package com.jalnevik.walbum.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.FrameLayout;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.utils.AppDataManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Ensures the scaling runs once per activity instance; later focus changes, such as returning
	 * from a dialog, leave the layout alone.
	 */
	private boolean mFocusChangeProcessed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus && !mFocusChangeProcessed)
		{
			mFocusChangeProcessed = true;
			DataKeeper.keeper().mScreenRate = AppDataManager.manager().getXRate(this);
			
			FrameLayout container = (FrameLayout)findViewById(R.id.framelayout_activity_container);
			LayoutAdjuster.adjuster().fitToScreen(this, container, DataKeeper.keeper().mScreenRate, DataKeeper.keeper().mScreenRate, DataKeeper.keeper().mScreenRate, DataKeeper.keeper().mScreenRate);
		}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
