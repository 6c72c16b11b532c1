/*
 * Loads bitmaps from drawable resources or image files and keeps them in a concurrent map of soft
 * references, so the garbage collector may reclaim them under memory pressure. Resources are keyed
 * by their id as a string and files by absolute path. Each load method checks the map first and
 * only decodes on a miss. A null result is stored as well, but it reads back as a miss, so the
 * next call tries to decode again.
 */
package com.brinotro.diandian.ui.waiter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public final class BitmapCache {
	private final int width, height;
	public final ConcurrentHashMap<String, SoftReference<Bitmap>> cache;

	public BitmapCache(int width, int height) {
		this.width = width;
		this.height = height;
		cache = new ConcurrentHashMap<>();
	}

	/**
	 * Returns null both for a key never stored and for one whose bitmap was already reclaimed, so
	 * callers treat either case as a miss.
	 */
	private Bitmap get(String key) {
		SoftReference<Bitmap> b = cache.get(key);
		if(b != null)
			return b.get();
		return null;
	}

	public Bitmap loadResource(Resources res, int id) {
		String key = Integer.toString(id);
		Bitmap bitmap = get(key);
		if(bitmap == null) {
			Drawable drawable = res.getDrawable(id);
			if(drawable == null)
				bitmap = null;
			else {
				// The drawable is stretched to exactly width by height, with no aspect correction,
				// and RGB_565 keeps no alpha channel.
				bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
				final Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, this.width, this.height);
				drawable.draw(canvas);
			}

			cache.put(key, new SoftReference<>(bitmap));
		}

		return bitmap;
	}

	public Bitmap loadFile(File file) {
		String path = file.getAbsolutePath();
		Bitmap bitmap = get(path);
		if(bitmap == null) {
			// The longer configured side bounds the decode; e.g. a 200x100 cache gives maxSize
			// 200.
			final int maxSize = Math.max(width, height);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This first pass reads only the image dimensions into opts and allocates no pixels.
			BitmapFactory.decodeFile(path, opts);
			// A non-positive height means the bounds pass found no image, and the result is null.
			if(opts.outHeight <= 0) {
				bitmap = null;
			} else {
				double ar = ((double) opts.outWidth) / opts.outHeight;
				int targetWidth;
				if(ar > 1) {
					targetWidth = maxSize;
				} else {
					targetWidth = (int) (ar * maxSize);
				}
				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				// Example with maxSize 200: a 1600x1200 file has ar 1.33, so targetWidth is 200
				// and inSampleSize is 8; a 600x1200 file has ar 0.5, so targetWidth is 100 and
				// inSampleSize is 6.
				opts.inSampleSize = Math.max(1, opts.outWidth / targetWidth);
				bitmap = BitmapFactory.decodeFile(path, opts);
			}
			cache.put(path, new SoftReference<>(bitmap));
		}

		return bitmap;
	}
}
