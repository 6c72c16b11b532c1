/*
 * Crops the image at the intent's data URI with an ImageCropView set up from the aspect_x,
 * aspect_y, output_x and output_y extras, which default to 1:1 and 200 by 200. OK saves the crop
 * as a JPEG temp file in the cache directory and returns the File as "output_file".
 */
package com.brinotro.diandian.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brinotro.diandian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends Activity {
	private ImageCropView cropView;

	private File saveTempJpeg(Bitmap bitmap) throws IOException {
		File outputFile;
		FileOutputStream stream = null;
		try {
			outputFile = File.createTempFile("crop", ".jpg", getCacheDir());
			stream = new FileOutputStream(outputFile);
			// Quality is 100; the stream is closed in finally even when writing fails.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} finally {
			if (stream != null)
				stream.close();
		}
		return outputFile;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		cropView = (ImageCropView)findViewById(R.id.imageview);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			int aspectX = intent.getIntExtra("aspect_x", 1);
			int aspectY = intent.getIntExtra("aspect_y", 1);
			int outputX = intent.getIntExtra("output_x", 200);
			int outputY = intent.getIntExtra("output_y", 200);
			
			cropView.ratioX = aspectX;
			cropView.ratioY = aspectY;
			cropView.outputWidth = outputX;
			cropView.outputHeight = outputY;
			cropView.layoutCrop();
			
			cropView.setImageURI(uri);
		}
		
		Button okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bitmap bitmap = cropView.getCropBitmap();
				
				// With no bitmap or a failed save, finish() runs without setResult, so the caller
				// gets RESULT_CANCELED.
				if (bitmap != null) {
					try {
						File file = saveTempJpeg(bitmap);
						Intent data = new Intent();
						// File is Serializable, so it travels as a serializable extra.
						data.putExtra("output_file", file);
						setResult(RESULT_OK, data);
						
					}
					catch (IOException exp) {
					}
				}
				
				finish();
			}
		});
	}
}
