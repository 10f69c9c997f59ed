package com.ixmetor.prankcameraghosts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Shows the camera photo with the overlay snapshot drawn on top, and lets the user share or save
 * the result. Both source bitmaps are read from Global, so MainActivity must set them before
 * starting this activity.
 */
public class FullScreenViewActivity extends Activity {
	ImageView iv;
	Bitmap bm1, bm2, mybitmap = null;
	Button btnClose, btnShare, btnSave;
	Global mGlobal;
	ProgressDialog progress;
	File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		setContentView(R.layout.activity_full_screen_view);

		mGlobal = (Global) getApplicationContext();
		bm1 = mGlobal.getBm1();
		bm2 = mGlobal.getBm2();

		iv = findViewById(R.id.imgDisplay);
		btnClose = findViewById(R.id.btnClose);
		btnShare = findViewById(R.id.btnShare);
		btnSave = findViewById(R.id.btnSave);

		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This inserts a copy into the media store on every share, and the parsed content
				// URI is what the receiving app reads. If mybitmap is still null here, the insert
				// has nothing to store and returns null, and the screen stays.
				String pathofBmp = MediaStore.Images.Media.insertImage(
						getContentResolver(), mybitmap, "title", null);
				if (pathofBmp == null) {
					Toast.makeText(FullScreenViewActivity.this, "Image not shared",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Uri bmpUri = Uri.parse(pathofBmp);
				final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/*");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				startActivity(Intent.createChooser(sharingIntent,
						"Share image using"));
				// Closes this screen as soon as the chooser opens, so returning from the share
				// leads back to the camera.
				finish();
			}
		});

		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new SaveFile(mybitmap).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// This starts as soon as the views are wired, so the dialog shows while the two bitmaps
		// are merged off the UI thread.
		new MergeImages().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	class MergeImages extends AsyncTask<String, String, Bitmap> {
		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(FullScreenViewActivity.this, "",
					"Please wait...");

		}

		/**
		 * Combines the captured photo and the overlay into one bitmap in
		 * background thread
		 * */
		@Override
		protected Bitmap doInBackground(String... f_url) {
			Log.i("asynk call ", "from");

			try {
				// The result takes the photo's size. If bm1 or bm2 is null, the exception is
				// logged and mybitmap is null, so the view shows nothing, Save stays hidden and
				// Share finds nothing to store.
				mybitmap = Bitmap.createBitmap(bm1.getWidth(), bm1.getHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(mybitmap);

				Drawable d1 = new BitmapDrawable(bm1);

				Drawable d2 = new BitmapDrawable(bm2);

				// The size difference between photo and overlay. Example: a 960x1280 photo and a
				// 720x1100 overlay give 240 and 180. The overlay is stretched by that much, so it
				// covers the photo as it covered the preview.
				int extraWidth = mybitmap.getWidth() - bm2.getWidth();
				int extraHeight = mybitmap.getHeight() - bm2.getHeight();

				d1.setBounds(0, 0, bm1.getWidth(), bm1.getHeight());
				d2.setBounds(0, 0, bm2.getWidth() + extraWidth, bm2.getHeight()
						+ extraHeight);

				// The photo is drawn first so the overlay lands on top.
				d1.draw(canvas);
				d2.draw(canvas);

			} catch (Exception e) {
				Log.i("asynk call ", "in catch" + e);
				mybitmap = null;
			}
			Log.i("asynk call end  ", "from");
			return mybitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread. Save stays hidden until the combined bitmap exists, so it
			// cannot be tapped while mybitmap is still being built.
			iv.setImageBitmap(result);
			btnSave.setVisibility(result == null ? View.GONE : View.VISIBLE);
			progress.dismiss();
		}
	}

	/**
	 * Writes the given bitmap as a JPEG into a folder named prankCameraGhosts on external storage.
	 * MainActivity scans that folder so saved images appear in the gallery.
	 */
	class SaveFile extends AsyncTask<String, String, String> {
		Bitmap bmp;

		public SaveFile(Bitmap result) {
			bmp = result;
		}

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(FullScreenViewActivity.this, "",
					"Please wait...");

		}

		/**
		 * Saving the image to external storage in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			Log.i("asynk call ", "from");

			Calendar cal = Calendar.getInstance();
			File filepath = Environment.getExternalStorageDirectory();

			File dir = new File(filepath.getAbsolutePath() + "/"
					+ "prankCameraGhosts");

			dir.mkdirs();

			// The millisecond timestamp keeps each save from overwriting an earlier one.
			String mImagename = "image" + cal.getTimeInMillis() + ".jpg";

			file = new File(dir, mImagename);
			try (OutputStream output = new FileOutputStream(file)) {
				// Compress into jpeg format image with 100% quality; false when the write fails
				if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
					throw new IOException("Image not written: " + file);
				}
				output.flush();

			} catch (Exception e) {
				e.printStackTrace();
				// If the write fails, the dialog is dismissed here and again in onPostExecute,
				// which reports the failure.
				progress.dismiss();
				Log.i("captureImage call + in catch   ", "" + e);
				return null;
			}

			Log.i("asynk call end  ", "from");
			return file.getAbsolutePath();
		}

		@Override
		protected void onPostExecute(String result) {
			// Save is hidden after one use, so the same image is not written twice. After a
			// failed write it stays, so the user can try again.
			btnSave.setVisibility(result == null ? View.VISIBLE : View.GONE);
			progress.dismiss();
			Toast.makeText(FullScreenViewActivity.this,
					result == null ? "Image not saved" : "Image Saved...", Toast.LENGTH_SHORT).show();
		}
	}

}
