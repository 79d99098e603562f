package com.jalnevik.walbum.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: the photo filters of ImageFilterActivity, JPEG files for upload, thumbnails
 * of picked pictures and EXIF rotation.
 */
public class ImageLibrary {

	/**
	 * Filters 1..12 (Adventure, Wander, Morning, River, McFeely, 1839, Winter, Bourbon, Coffee,
	 * Salk, Circa, Retro) as {saturation, contrast, red, green, blue multipliers, added brightness}.
	 * Saturation 0 gives grey, which the channel multipliers then tint (1839 and Coffee: sepia).
	 */
	private static final float[][] FILTERS = {
		{1.3f, 1.15f, 1.08f, 1.0f, 0.9f, 0},
		{0.8f, 0.85f, 1.0f, 1.0f, 1.0f, 20},
		{1.1f, 1.0f, 1.06f, 1.03f, 0.95f, 18},
		{1.0f, 1.05f, 0.9f, 1.05f, 1.15f, 0},
		{0.85f, 1.1f, 0.95f, 1.08f, 0.95f, 5},
		{0f, 1.05f, 1.07f, 0.85f, 0.62f, 10},
		{0.6f, 1.0f, 0.9f, 1.0f, 1.15f, 10},
		{1.1f, 1.05f, 1.15f, 1.0f, 0.8f, 0},
		{0.3f, 1.15f, 1.0f, 0.82f, 0.65f, -10},
		{0f, 1.35f, 1.0f, 1.0f, 1.0f, 0},
		{0.5f, 0.9f, 1.1f, 1.0f, 0.85f, 15},
		{0.9f, 1.1f, 1.05f, 1.05f, 0.75f, 10},
	};

	/** Returns a new bitmap with filter filterIdx applied to every pixel; 0 returns src itself. */
	public static Bitmap filterImageWithTag(int filterIdx, Bitmap src, Context context) {
		if (filterIdx <= 0 || filterIdx > FILTERS.length)
			return src;
		float[] f = FILTERS[filterIdx - 1];
		int width = src.getWidth(), height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			float r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			float grey = 0.299f * r + 0.587f * g + 0.114f * b;
			r = ((grey + (r - grey) * f[0]) - 128) * f[1] + 128;
			g = ((grey + (g - grey) * f[0]) - 128) * f[1] + 128;
			b = ((grey + (b - grey) * f[0]) - 128) * f[1] + 128;
			pixels[i] = (p & 0xff000000) | (clamp(r * f[2] + f[5]) << 16) | (clamp(g * f[3] + f[5]) << 8) | clamp(b * f[4] + f[5]);
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	private static int clamp(float value) {
		return value < 0 ? 0 : value > 255 ? 255 : (int) value;
	}

	/** Writes the bitmap as a JPEG into the app's cache folder; null if it can't be written. */
	public static File convertBitmapToFile(Bitmap bitmap, Context context) {
		try {
			File file = File.createTempFile("upload", ".jpg", context.getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Decodes the picture at uri, subsampled by the largest power of two that keeps its longer side at least maxSize. */
	public static Bitmap getThumbnail(Context context, Uri uri, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(input, null, options);
		input.close();
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= maxSize)
			options.inSampleSize *= 2;
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();
		return bitmap;
	}

	/** Turns the bitmap upright according to its EXIF orientation. */
	public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
		Matrix matrix = new Matrix();
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setRotate(180); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			default: return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
