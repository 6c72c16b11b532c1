/*
 * Displays a bitmap behind a fixed crop window. The user pans it with one finger and pinch-zooms
 * it with two, and the view then renders the covered region into an output bitmap. setImageURI
 * decodes a downsampled bitmap, and layoutCrop, run from onSizeChanged, sizes the crop window to
 * ratioX:ratioY inside the view and fits the image to it. getCropBitmap maps the crop window back
 * into bitmap pixels. Touch events pass from onTouchEvent to the scale and gesture detectors,
 * whose callbacks move or resize imageRect, and each such change goes through constrainRect so the
 * image keeps covering cropRect.
 */
package com.brinotro.diandian.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.brinotro.diandian.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageCropView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private Bitmap bitmap;
	private Paint maskPaint;
	private Paint borderPaint;
	
	/**
	 * True between onScaleBegin and onScaleEnd; onTouchEvent uses it to keep one-finger panning
	 * off during a pinch.
	 */
	private boolean scaling = false;
	/**
	 * Product of all pinch factors so far; onScale only uses its ratio to the previous value, and
	 * layoutCrop does not reset it.
	 */
	private float scale = 1.0F;
	/**
	 * Where the whole bitmap is drawn, in view coordinates; it may extend past the view, and every
	 * pan, zoom and layout keeps it covering cropRect.
	 */
	private RectF imageRect = new RectF();
	/**
	 * The crop window in view coordinates, set only by layoutCrop.
	 */
	private RectF cropRect = new RectF();
	
	// 图片剪裁比例,default = 1:1
	int ratioX = 1;
	/**
	 * Read only by layoutCrop, so a change takes effect at the next layout.
	 */
	int ratioY = 1;
	// 输出图片的大小，default=400x400
	int outputWidth = 400;
	/**
	 * getCropBitmap stretches the crop window to exactly this size, whatever ratioX:ratioY is.
	 */
	int outputHeight = 400;
	
	public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ImageCropView(Context context) {
		super(context);
		initialize(context);
	}
	
	/**
	 * Decodes in two passes: the bounds-only pass fills outWidth/outHeight, then the real decode
	 * uses sample size longest side / 1920 (integer division), at least 1. Example: 4000x3000
	 * gives 2, so about 2000x1500 is decoded; 3000x2000 gives 1 and stays full size. RGB_565
	 * stores 2 bytes per pixel with no alpha.
	 */
	private static Bitmap decodeSampled(String path) {
		final int maxSize = 1920;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight)/maxSize);
		return BitmapFactory.decodeFile(path, options);
	}
	
	private void initialize(Context context) {
		scaleDetector = new ScaleGestureDetector(context, this);
		gestureDetector = new GestureDetector(context, this);
		
		maskPaint = new Paint();
		maskPaint.setARGB(160, 0, 0, 0);
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3);
		borderPaint.setColor(Color.GREEN);
	}
	
	/**
	 * Makes rect cover cropRect. If it is smaller in either dimension, it is grown from its
	 * top-left corner at its own aspect ratio until the tighter side matches, e.g. crop 300x300
	 * and rect 200x100 (ratio 2 > 1) become 600x300. Then any edge lying inside the crop window is
	 * pushed back out by moving the whole rect, each axis on its own, without resizing.
	 */
	private void constrainRect(RectF rect) {
		if (rect.width() < cropRect.width() || rect.height() < cropRect.height()) {
			float ratio = rect.width()/rect.height();
			if (ratio > cropRect.width()/cropRect.height()) {
				rect.right = rect.left + cropRect.height()*ratio;
				rect.bottom = rect.top + cropRect.height();
			} else {
				rect.right = rect.left + cropRect.width();
				rect.bottom = rect.top + cropRect.width()/ratio;
			}
		}
		
		float left = rect.left;
		float top = rect.top;
		// After the resize the rect is at least as wide as the window, so only one side per axis
		// can fall inside it and one branch suffices.
		if (rect.left > cropRect.left) {
			// image left touch crop left, left to crop left
			left = cropRect.left;
		} else if (rect.right < cropRect.right) {
			// image right touch crop right, right to crop right
			left = rect.left + (cropRect.right - rect.right);
		}
		
		if (rect.top > cropRect.top) {
			// image top touch crop top, top to crop top
			top = cropRect.top;
		} else if (rect.bottom < cropRect.bottom) {
			// image bottom touch crop bottom, bottom touch crop bottom
			top = rect.top + (cropRect.bottom - rect.bottom);
		}
		rect.offsetTo(left, top);
	}
	
	/**
	 * Picks the largest ratioX:ratioY box that fits the view, shrinks each side by the blank_size
	 * dimension, centres it and truncates it to whole pixels. Example: a 1080x1920 view at 1:1
	 * gives 1080x1080; with a blank size of 40 that is 1040x1040 at left 20, top 440.
	 */
	final void layoutCrop() {
		float cropRatio = (float)getWidth()/getHeight();
		float ratio = (float)ratioX/ratioY;
		float width, height;
		if (cropRatio > ratio) {
			height = getHeight();
			width = height * ratio;
		} else {
			width = getWidth();
			height = width / ratio;
		}
		
		float blankSize = getResources().getDimension(R.dimen.image_crop_blank_size);
		width -= blankSize;
		height -= blankSize;
		
		float left = (getWidth()-width)/2;
		float top = (getHeight()-height)/2;
		cropRect.set((int)left, (int)top, (int)(left+width), (int)(top+height));
		
		// imageRect is rebuilt only here: the image is set to the crop width at the origin, then
		// constrainRect grows and shifts it to cover the window, discarding any earlier pan or
		// zoom.
		if (bitmap != null) {
			cropRatio = (float)bitmap.getWidth()/bitmap.getHeight();
			imageRect.set(0, 0, cropRect.width(), cropRect.width()/cropRatio);
			constrainRect(imageRect);
		}
	}
	
	/**
	 * Returns null with no bitmap. scale converts view pixels to bitmap pixels, and src is
	 * cropRect measured from imageRect's corner in bitmap pixels. Example: a 2000-px-wide bitmap
	 * drawn 1000 wide gives scale 2; with cropRect.left 20 and imageRect.left -100, src.left is
	 * 240. Width alone gives the factor because the image is always drawn at its own aspect ratio.
	 */
	public Bitmap getCropBitmap() {
		Bitmap cropBitmap = null;
		if (bitmap != null) {
			cropBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(cropBitmap);
			float scale = bitmap.getWidth() / imageRect.width();
			Rect src = new Rect((int)((cropRect.left-imageRect.left)*scale),
								(int)((cropRect.top-imageRect.top)*scale),
								(int)((cropRect.right-imageRect.left)*scale),
								(int)((cropRect.bottom-imageRect.top)*scale));
			Rect dst = new Rect(0, 0, outputWidth, outputHeight);
			canvas.drawBitmap(bitmap, src, dst, null);
		}
		return cropBitmap;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Frees the pixels; if the view is attached again, it draws no image until setImageURI is
		// called.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, imageRect, null);
		}
		canvas.drawRect(0, 0, getWidth(), cropRect.top, maskPaint);
		canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
		canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, maskPaint);
		canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), maskPaint);
		canvas.drawRect(cropRect, borderPaint);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float prevScale = scale;
		scale *= detector.getScaleFactor();
		float deltaScale = scale/prevScale;
		float focusX = detector.getFocusX() - imageRect.left;
		float focusY = detector.getFocusY() - imageRect.top;
		float left = detector.getFocusX() - focusX*deltaScale;
		float top = detector.getFocusY() - focusY*deltaScale;
		imageRect.left *= deltaScale;
		imageRect.top *= deltaScale;
		imageRect.right *= deltaScale;
		imageRect.bottom *= deltaScale;
		imageRect.offsetTo(left, top);
		constrainRect(imageRect);
		invalidate();
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		scaling = true;
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		scaling = false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX/Y are the previous position minus the current one, so they are negated to make
		// the image follow the finger.
		imageRect.offset(-distanceX, -distanceY);
		constrainRect(imageRect);
		invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutCrop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event so it can notice a second finger; the gesture
		// detector is skipped during a pinch so pinching does not also pan. Returning true keeps
		// the event stream coming to this view.
		scaleDetector.onTouchEvent(event);
		if (!scaling) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}
	
	/**
	 * Releases the old bitmap first. A failed decode leaves bitmap null, so only the mask is drawn
	 * and getCropBitmap returns null. imageRect keeps its current value here.
	 */
	public void setImageURI(Uri uri) {
	
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// load image via content provider
			try {
				final int maxSize = 1920;
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream in = getContext().getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight)/maxSize);
				in = getContext().getContentResolver().openInputStream(uri);
				// The stream is opened a second time because the bounds pass consumed the first;
				// the sample size follows the same rule as decodeSampled.
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			// load image via file
			bitmap = decodeSampled(uri.getPath());
			
		} else {
			// otherwise treat the whole uri as a file path
			bitmap = decodeSampled(uri.toString());
		}
		invalidate();
	}
}
