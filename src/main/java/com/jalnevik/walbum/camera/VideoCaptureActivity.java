/*
 * An Activity that runs only the base onCreate, with no layout and no state.
 */
package com.jalnevik.walbum.camera;

import android.app.Activity;
import android.os.Bundle;

public class VideoCaptureActivity extends Activity

{
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
	}
}
