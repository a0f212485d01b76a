/*
 * Keeps downloaded bitmaps in memory by URL. A missing one is fetched on DataAccess's shared
 * background thread while the caller waits for it.
 */
package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalralor.helpers.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** Downloaded images, kept in memory by URL. */
public class ImageAccess {
	private static final String TAG = ImageAccess.class.getName();
	private static ImageAccess instance;
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static synchronized ImageAccess getInstance(){
		if(instance == null)
			instance = new ImageAccess();
		return instance;
	}

	/** The image at url, or null when it can't be had. */
	public Bitmap getImage(final String url, Context context){
		// Only successfully decoded images are ever stored, so a hit is always a usable bitmap.
		Bitmap image = images.get(url);
		if(image == null){
			try {
				// Downloaded on the background thread, never the caller's, and waited for.
				image = DataAccess.BACKGROUND.submit(new Callable<Bitmap>() {
					public Bitmap call() throws Exception {
						byte[] data = DataAccess.download(url);
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if(bitmap == null)
							throw new IOException("Not an image: " + url);
						return bitmap;
					}
				}).get();
				// Runs only after get() returns. By then the image and every download queued ahead
				// of it have finished, so the caller was blocked for all of them.
				images.put(url, image);
			} catch(Exception e){
				// Failures are logged, nothing is stored and null is returned, so a later call
				// tries again. This includes a body that BitmapFactory can't decode.
				Logger.loge(TAG, e.toString());
			}
		}
		return image;
	}
}
