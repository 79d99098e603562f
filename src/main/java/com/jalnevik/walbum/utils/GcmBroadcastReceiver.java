/*
 * Receives push broadcasts. When the intent has extras and the main activity is registered in
 * DataKeeper, the extras go to that activity right away. Each broadcast is then retargeted to
 * GcmIntentService and started as a wakeful service, so the device stays awake while it launches,
 * and the result is reported as OK.
 */
package com.jalnevik.walbum.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalnevik.walbum.model.DataKeeper;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		Bundle    extra = intent.getExtras();
		if ( extra != null && DataKeeper.keeper().mMainActivity != null)
			DataKeeper.keeper().mMainActivity.onReceiveNotification(extra);
		
	    // The incoming intent itself is retargeted, so its extras reach the service unchanged.
	    ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
	    // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);		
	}

}
