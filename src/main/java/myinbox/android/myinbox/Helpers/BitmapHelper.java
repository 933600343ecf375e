package myinbox.android.myinbox.Helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class BitmapHelper {
	/**
	 * Computes the sample size used to load a downscaled Bitmap without overhead
	 */
	public static int calculateInSampleSize(BitmapFactory.Options option, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = option.outHeight;
		// option must already hold the raw size, as from a decode with inJustDecodeBounds; a 0x0
		// size gives 1.
		final int width = option.outWidth;
		int inSampleSize = 1;

		// Example: 4000x3000 raw for 1000x750 doubles to 2, then 4, and stops at 500 < 1000,
		// decoding 1000x750. reqWidth and reqHeight must be positive, or the loop ends in division
		// by zero once inSampleSize overflows to 0.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap rotate(String path, Bitmap bitmap) throws IOException {
		Log.d("MyInbox","Path: "+path);
		ExifInterface exif= new ExifInterface(path);

		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Log.d("MyInbox","Rotation: "+String.valueOf(orientation));

		int rotationAngle = 0;
		// Only the three rotate values turn the image; any other value, flips included, leaves the
		// angle at 0.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotationAngle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotationAngle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotationAngle = 270;
				break;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngle);
		// For 90 and 270 the output width and height are swapped; filtering smooths the rotated
		// pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
