/*
 * Checks two filter tags on a flat-colour 4x4 bitmap: tag 0 hands back the very same bitmap
 * object, while tag 6 yields pixels that differ yet keep red above green above blue.
 */
package com.jalnevik.walbum.library;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLibraryTest {

	@Test
	public void filterChangesPixels() {
		Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.rgb(200, 100, 50));
		assertSame(src, ImageLibrary.filterImageWithTag(0, src, RuntimeEnvironment.getApplication()));
		Bitmap sepia = ImageLibrary.filterImageWithTag(6, src, RuntimeEnvironment.getApplication());
		int p = sepia.getPixel(2, 2);
		assertNotEquals(src.getPixel(2, 2), p);
		assertTrue(Color.red(p) > Color.green(p) && Color.green(p) > Color.blue(p));
		// The source still holds its colour, so tag 6 must draw into a new bitmap.
		assertEquals(Color.rgb(200, 100, 50), src.getPixel(2, 2));
	}
}
