package galvivex.aleph.weather.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.InputStream;

import galvivex.aleph.weather.WeatherApplication;

/**
 * Loads a picture chosen by the user (a content or file URI) as a bitmap, used as the app's
 * background.
 */
public class UriBitmapLoader {
	private final Uri uri;
	private final Context context;

	public UriBitmapLoader(Uri uri, Context context) {
		this.uri = uri;
		this.context = context;
	}

	/**
	 * @param downscale if true, the picture is decoded at the largest power-of-two reduction that
	 *        still covers the screen; otherwise at full size.
	 * @return the bitmap, or null if the picture can't be read.
	 */
	public Bitmap loadBitmap(boolean downscale) {
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (downscale) {
				opts.inJustDecodeBounds = true;
				in = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(in, null, opts);
				in.close();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int sample = 1;
				while (opts.outWidth / (sample * 2) >= dm.widthPixels && opts.outHeight / (sample * 2) >= dm.heightPixels) {
					sample *= 2;
				}
				opts = new BitmapFactory.Options();
				opts.inSampleSize = sample;
			}
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Throwable t) {
			WeatherApplication.logError("UriBitmapLoader", "lb=" + uri, t);
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable ignored) {
			}
		}
	}
}
