/*
 * Base for plain activities: it removes the title bar, applies a transparent status bar colour
 * resource, and wraps the base context with Calligraphy so custom fonts apply to the views a
 * subclass inflates.
 */
package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.jalnevik.walbum.R;

import net.masonliu.statusbarcolor.StatusBarColorUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before any content view is set, which subclasses do
		// only after calling this onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		StatusBarColorUtil.setStatusBarColorResourceAfterSetContentView(this, R.color.statusbar_transparent);
	}
	
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
}
