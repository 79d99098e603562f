// Stand-in for net.masonliu's StatusBarColor library (served by no registry): colours the status bar from a colour
// resource (Android 5.0 and later; earlier versions keep their own status bar).
package net.masonliu.statusbarcolor;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarColorUtil {
	public static void setStatusBarColorResourceAfterSetContentView(Activity activity, int colorRes) {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}
}
