/*
 * Launches the app under Robolectric as a user would: the splash starts, and after
 * AppHost.idle(1100) the intent it started must name OnboardingActivity. That intent then opens
 * the onboarding screen, whose login panel must be visible before the screen is printed and saved
 * as a PNG.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalnevik.walbum.activities.OnboardingActivity;
import com.jalnevik.walbum.utils.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the replacement web service on a loopback port, then the launcher activity AppStart, whose
 * splash hands over to OnboardingActivity. Prints the screen's texts and writes its picture
 * (README: mvn -B -q test -Dtest=StartAppTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void startShowsOnboardingWithTheLoginPanel() throws Exception {
		AppHost.server();
		// windowFocusChanged(true) delivers window focus after setup, as a shown activity would
		// get it.
		AppStart splash = Robolectric.buildActivity(AppStart.class).setup().windowFocusChanged(true).get();
		AppHost.idle(1100);
		// This returns null if the splash started nothing within the wait, so the next line would
		// then fail with a NullPointerException rather than an assertion.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

		// Reusing the recorded intent passes on whatever extras the splash put in it.
		Activity shown = Robolectric.buildActivity(OnboardingActivity.class, next).setup().windowFocusChanged(true).get();
		AppHost.idle(100);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.layout_login_subview).getVisibility());

		View screen = shown.getWindow().getDecorView();
		System.out.println("Showing: " + shown.getClass().getName());
		System.out.println("Texts: " + AppHost.visibleTexts(screen));
		// Bitmap.createBitmap throws IllegalArgumentException if the decor view was never laid out
		// (width or height 0). NATIVE graphics mode makes draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File(System.getProperty("java.io.tmpdir"), "walbum-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
