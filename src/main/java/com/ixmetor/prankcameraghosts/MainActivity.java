/*
 * Runs a live camera preview with a draggable ghost overlay picked from a strip of drawables, with
 * buttons that rotate, resize and fade the overlay, switch cameras and capture. A capture starts
 * the camera's picture and at once snapshots the overlay layout into Global as bm2. Later the JPEG
 * callback decodes, scales and rotates the photo into bm1 and opens FullScreenViewActivity, which
 * merges the two. The camera is opened in surfaceCreated, released in surfaceDestroyed and
 * restarted by refreshCamera, and camId must track which camera is open. Media scans of the save
 * folder run on create, resume, pause and back.
 */
package com.ixmetor.prankcameraghosts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixmetor.prankcameraghosts.utils.ImageAdapter;
import com.ixmetor.prankcameraghosts.utils.MyMediaScannerConnectionClient;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Top-left position last given to the overlay while dragging.
	 */
	float currX;
	float currY = 0;

	ImageView imageView;
	SurfaceHolder surfaceHolder;
	Gallery ghostStrip;

	/**
	 * Snapshot of the overlay layout made at each capture and handed to Global as bm2.
	 */
	Bitmap mBitmap;
	File file;

	ImageButton rotate_left, rotate_right, zoom_in, zoom_out, capture_ibnt,
			change_camera, brightness_reduse, brightness_increse;

	/**
	 * Drawables offered in the ghost strip. The strip position picks the overlay image from this
	 * same array, so both stay in step.
	 */
	Integer[] Frame_id = { R.drawable.t000, R.drawable.t001, R.drawable.t002,
			R.drawable.t003, R.drawable.t004, };

	Camera.PictureCallback jpegCallback;
	SurfaceView surfaceView;
	Camera camera;

	int camId;

	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP; moves reposition the overlay only while it is
	 * set.
	 */
	Boolean moving;
	Global global;
	/**
	 * The full decoded photo from the last capture, kept before it is scaled and rotated.
	 */
	public Bitmap bitmaptemp = null;
	/**
	 * True from a capture press until its picture callback runs, so a second press cannot call
	 * takePicture while a picture is pending.
	 */
	Boolean isClicked = false;
	/**
	 * Preview rotation in degrees, applied to every camera this activity opens.
	 */
	int displayOrientation = 90;
	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * Makes only the first back press go to the ad's back handler.
	 */
	private boolean firstTime = true;
	boolean firstTimePlay = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		setContentView(R.layout.activity_main);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);
		startAppAd.loadAd();

		imageView = findViewById(R.id.imageView);

		// Drag the overlay image around with the finger
		imageView.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					moving = true;
					break;
				case MotionEvent.ACTION_MOVE:

					if (moving) {
						// Centers the overlay under the finger: a raw touch at x 500 with a 200 px
						// wide view gives an x of 400.
						currX = event.getRawX() - imageView.getWidth() / 2;
						currY = event.getRawY() - imageView.getHeight() / 2;
						imageView.setX(currX);
						imageView.setY(currY);
					}
					break;
				case MotionEvent.ACTION_UP:
					moving = false;
					break;
				}
				return true;
			}

		});

		global = (Global) getApplicationContext();

		surfaceView = findViewById(R.id.surfaceView);

		surfaceHolder = surfaceView.getHolder();

		surfaceHolder.addCallback(this);

		// Push buffers were required for camera previews on early Android versions; later versions
		// set the type themselves and ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Id 0 matches the camera that Camera.open() opens in surfaceCreated, and the picture
		// callback chooses its rotation by this id.
		camId = 0;
		ghostStrip = findViewById(R.id.vf);

		rotate_left = findViewById(R.id.rotate_left);
		rotate_right = findViewById(R.id.rotate_right);

		zoom_in = findViewById(R.id.zoom_in);
		zoom_out = findViewById(R.id.zoom_out);

		brightness_reduse = findViewById(R.id.brightness_reduse);
		brightness_increse = findViewById(R.id.brightness_increse);

		change_camera = findViewById(R.id.change_camera);
		capture_ibnt = findViewById(R.id.capture_ibnt);

		ghostStrip.setAdapter(new ImageAdapter(this, Frame_id));

		rotate_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Java's remainder keeps the sign, so from 0 the angle runs -30, -60 and on to
				// -330, and the next press gives -360 % 360 = 0. Global keeps the angle truncated
				// to an int.
				imageView.setRotation((imageView.getRotation() - 30) % 360);
				global.setRotation((int) imageView.getRotation());
				
				
				
			}
		});

		rotate_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// From 0 the angle runs 30 up to 330, and the next press gives 360 % 360 = 0.
				imageView.setRotation((imageView.getRotation() + 30) % 360);
				global.setRotation((int) imageView.getRotation());
			}
		});
		
		zoom_in.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ViewGroup.LayoutParams ivLayoutParams_b = imageView.getLayoutParams();
		        // Grows from the measured size, not the layout values, so a wrap_content overlay
		        // of 200x150 becomes a fixed 230x180.
		        ivLayoutParams_b.height =imageView.getHeight()+30;
		        ivLayoutParams_b.width =imageView.getWidth() + 30;
		        imageView.setLayoutParams(ivLayoutParams_b);
				
			}
		});
		
		zoom_out.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ViewGroup.LayoutParams ivLayoutParams_b = imageView.getLayoutParams();
		        // Shrinks only while more than 50 px is left, as a zero or negative layout size
		        // would hide the overlay or take on a special meaning, such as match_parent.
		        if (imageView.getHeight() > 50 && imageView.getWidth() > 50) {
		        	ivLayoutParams_b.height =imageView.getHeight()- 50;
		        	ivLayoutParams_b.width =imageView.getWidth() - 50;
		        	imageView.setLayoutParams(ivLayoutParams_b);
		        }
				
			}
		});

		brightness_reduse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Lowers opacity by 0.2 per press; brightness_increse restarts from 0.2 once it is
				// at or below zero.
				imageView.setAlpha((float) (imageView.getAlpha() - 0.2));

				Log.i("alfa", imageView.getAlpha() + "");
			}
		});

		brightness_increse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Below 1 each press adds 0.2, for example 0.6 to 0.8; at 1 or above the alpha is
				// left as it is.
				if (imageView.getAlpha() <= 0.0f) {
					imageView.setAlpha(0.2f);
				} else if (imageView.getAlpha() < 1.0f) {
					imageView.setAlpha((float) (imageView.getAlpha() + 0.2));
				}

				Log.i("alfa", imageView.getAlpha() + "");

			}
		});

		change_camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openFrontFacingCamera();

			}
		});

		capture_ibnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isClicked == false) {
					isClicked = true;
					// takePicture returns at once and the photo arrives later in jpegCallback, so
					// the overlay below is captured as it stands at the press. jpegCallback is
					// assigned further down in onCreate, which finishes before any click can run.
					camera.takePicture(null, null, jpegCallback);
					// Snapshot of the overlay layout, used as the foreground
					RelativeLayout overlayLayout = findViewById(R.id.capture_id_rl);
					// The snapshot takes the layout's on-screen size, which is why
					// FullScreenViewActivity stretches it to the photo's size.
					mBitmap = Bitmap.createBitmap(overlayLayout.getWidth(), overlayLayout.getHeight(),
							Config.ARGB_8888);
					mBitmap = ThumbnailUtils.extractThumbnail(mBitmap,
							mBitmap.getWidth(), mBitmap.getHeight());

					Canvas canvas = new Canvas(mBitmap);
					// Renders the layout and its children, with the overlay's current position,
					// rotation, size and alpha, into the bitmap.
					overlayLayout.draw(canvas);

					global.setBm2(mBitmap);
					Log.i("forground width", mBitmap.getWidth() + "");
					Log.i("forground height", mBitmap.getHeight() + "");

				}
			}

		});

		jpegCallback = new Camera.PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Log.i("inside jpegcallback", data + "");
				bitmaptemp = BitmapFactory
						.decodeByteArray(data, 0, data.length);
				Log.i("bitmap created ", bitmaptemp + "");

				Matrix matrix = new Matrix();
				// Turns the image by 90 degrees for camera 0 and 270 for camera 1; any other id
				// leaves it unrotated.
				if (camId == 0) {
					matrix.postRotate(90);
				} else if (camId == 1) {
					matrix.postRotate(270);
				}

				// Every photo is forced to 1280x960 whatever its aspect, and the 90 or 270 degree
				// turn below makes it 960x1280.
				Bitmap b = Bitmap.createScaledBitmap(bitmaptemp, 1280, 960,
						true);

				Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), matrix, true);
				// bm1 is the background that FullScreenViewActivity draws bm2 over.
				global.setBm1(bitmap);

				
				Log.i("back width", bitmaptemp.getWidth() + "");
				Log.i("back height", bitmaptemp.getHeight() + "");

				
				Intent intent = new Intent(MainActivity.this,FullScreenViewActivity.class);
				
				 // Cleared before the next screen starts, so a new capture is allowed when the
				 // user comes back.
				 isClicked=false; 
				 
				 startActivity(intent);
				 
				 

				// The preview stops when a picture is taken, so it is restarted here for the next
				// capture.
				refreshCamera();
			}
		};

		ghostStrip.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes Frame_id, the same array given to the strip's adapter, so it
				// stays in range.
				imageView.setImageResource(Frame_id[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		scanMedia();
	}

	/**
	 * Toggles between camera ids 0 and 1, releasing the open camera first because a camera can be
	 * held by only one client at a time.
	 */
	public void openFrontFacingCamera() {
		// Switching needs a second camera. If the other camera does not open, the back camera is
		// opened again as at start, and camera stays null, as at start, if that fails too.
		int numberOfCam = Camera.getNumberOfCameras();
		if (numberOfCam > 1) {
			if (camId == 0) {
				camId = 1;
				Toast.makeText(getApplicationContext(), "CAMERA SWITCHED",
						Toast.LENGTH_SHORT).show();
				try {
					camera.release();
					camera = Camera.open(camId);
					camera.setDisplayOrientation(displayOrientation);
					camera.setPreviewDisplay(surfaceHolder);
					camera.startPreview();
				}  catch (RuntimeException | IOException e) {
					if (camera != null) {
						camera.release();
					}
					camera = null;
					camId = 0;
					// surfaceCreated opens the default back camera again, which is why camId
					// returns to 0.
					surfaceCreated(surfaceHolder);
				}
			} else if (camId == 1) {

				camId = 0;
				Toast.makeText(getApplicationContext(), "CAMERA SWITCHED",
						Toast.LENGTH_SHORT).show();
				try {
					camera.release();
					camera = Camera.open(camId);
					camera.setDisplayOrientation(displayOrientation);

					camera.setPreviewDisplay(surfaceHolder);
					camera.startPreview();
				}  catch (RuntimeException | IOException e) {
					if (camera != null) {
						camera.release();
					}
					camera = null;
					surfaceCreated(surfaceHolder);
				}
			}
		}
	}

	/**
	 * Restarts the preview on the current surface. It returns early with no surface, and any
	 * failure, including one from a null camera, is swallowed, so the preview just stays off.
	 */
	public void refreshCamera() {
		if (surfaceHolder.getSurface() == null) {

			return;

		}

		try {

			// Stopping first lets setPreviewDisplay run on a camera that is not previewing.
			camera.stopPreview();

		} catch (Exception e) {

		}

		try {

			camera.setPreviewDisplay(surfaceHolder);

			camera.startPreview();

		} catch (Exception e) {

		}

	}

	/**
	 * Only logs the request code, result code and data; no state changes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("requestcode", requestCode + "");
		Log.i("resultcode", resultCode + "");
		Log.i("data", data + "");

	}

	/**
	 * Builds an ImageView on the application context that scales its image to fit inside its
	 * bounds, keeping the aspect ratio.
	 */
	protected ImageView getNewImageView() {
		ImageView zoom_image_view = new ImageView(this.getApplicationContext());
		zoom_image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return zoom_image_view;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// The Surface has been created, acquire the camera and tell it where
		// to draw.

		try {
			// With no id this opens the first back-facing camera, matching camId 0. It returns
			// null on a device without one, and the next line's failure then ends in the catch
			// below.
			camera = Camera.open();
			camera.setDisplayOrientation(displayOrientation);
		} catch (RuntimeException e) {
			System.err.println(e);
			return;
		}

		Camera.Parameters param = camera.getParameters();

		// A fixed preview size. Cameras that do not support 352x288 throw from setParameters, and
		// then keep their own preview size.
		param.setPreviewSize(352, 288);
		try {
			camera.setParameters(param);
		} catch (RuntimeException e) {
			System.err.println(e);
		}

		try {

			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();

		} catch (Exception e) {
			System.err.println(e);
			return;
		}
	}

	@Override
	protected void onResume() {
		// Resets to match the default camera that surfaceCreated opens when the surface is made
		// again.
		camId = 0;
		refreshCamera();
		// Clears a capture flag left set if a picture callback never arrived.
		isClicked = false;
		scanMedia();
		
		startAppAd.onResume();

		super.onResume();
	}

	@Override
	protected void onPause() {
		scanMedia();
		
		startAppAd.onPause();

		super.onPause();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		// This method is called whenever the size of the Surface changes.
		// For instance, when the device is rotated.

		refreshCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Releasing frees the camera for other apps, and the null makes refreshCamera fail quietly
		// until surfaceCreated opens a camera again.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Asks the media scanner to index the prankCameraGhosts folder, where FullScreenViewActivity
	 * saves images.
	 */
	private void scanMedia() {

		// From KitKat on, apps cannot send ACTION_MEDIA_MOUNTED, so newer versions scan through a
		// scanner connection and older ones rescan all external storage with the broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/prankCameraGhosts");

			MyMediaScannerConnectionClient mscc = new MyMediaScannerConnectionClient(
					f);

			MediaScannerConnection msc = new MediaScannerConnection(this, mscc);
			// The client is given the connection before connect(), so the two are linked by the
			// time it comes up.
			mscc.setScanner(msc);
			msc.connect();

		} else {

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://" + Environment.getExternalStorageDirectory())));

		}

	}

	@Override
	public void onBackPressed() {
		// Scans on every back press, and the first press also goes to the ad's back handler.
		scanMedia();
		if (firstTime) {
			startAppAd.onBackPressed();
			firstTime = false;
		} else {
			super.onBackPressed();
			finish();
		}
		super.onBackPressed();
	}

}
