/*
 * Drives the camera screen under Robolectric, with Shutter shadowing the camera and Scanner the
 * media scanner. Both keep static state, which the setup clears before launching through Launcher.
 * Tests press the screen's controls and read its fields and Global to check the preview, the ghost
 * strip, dragging, turning, sizing and fading the ghost, switching cameras, shooting and scanning
 * saved files. A shot takes two steps: pressing Shoot only leaves the JPEG callback in
 * Shutter.taken, and the test then calls it with a picture whose red top half shows which way the
 * photo was turned.
 */
package com.ixmetor.prankcameraghosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * Both shadows apply to every test here, so each camera and scanner call from the screen reaches
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainActivityTest.Shutter.class, MainActivityTest.Scanner.class })
public class MainActivityTest {

	/**
	 * The device's camera: holds the JPEG callback until the test hands it a picture, opens only
	 * the cameras it has and that work, and refuses a preview size it does not list.
	 */
	@Implements(Camera.class)
	public static class Shutter extends ShadowCamera {
		/**
		 * JPEG callbacks in the order takePicture was called; shoot fires the last one.
		 */
		static List<Camera.PictureCallback> taken = new ArrayList<>();
		/**
		 * Id whose open throws; -1 matches no id, so every listed camera opens.
		 */
		static int failing = -1;

		/** Its state is static and outlives a test, so each test's setup starts here. */
		static void reset() {
			taken.clear();
			failing = -1;
		}

		@Implementation
		protected static Camera open(int id) {
			// An id at or beyond the listed count fails, so a test can take the front camera away
			// by clearing camera info.
			if (id >= Camera.getNumberOfCameras() || id == failing) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(id);
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Only a preview size found in the supported list is accepted; any other throws, and
			// the screen has to go on previewing after that refusal.
			Camera.Size size = parameters.getPreviewSize();
			for (Camera.Size listed : parameters.getSupportedPreviewSizes()) {
				if (listed.width == size.width && listed.height == size.height) {
					super.setParameters(parameters);
					return;
				}
			}
			throw new RuntimeException("setParameters failed");
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Nothing is delivered here; the test later calls the callback with its own JPEG, so
			// the screen waits in between.
			taken.add(jpeg);
		}
	}

	/** The device's media scanner: records the files it is handed and whether it is connected. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		/**
		 * Paths in the order handed over, across all connections; only the test's setup clears it.
		 */
		static List<String> scanned = new ArrayList<>();
		/**
		 * Connects minus disconnects, so zero means every connection was let go.
		 */
		static int connections;
		MediaScannerConnectionClient client;

		@Implementation
		protected void __constructor__(Context context, MediaScannerConnectionClient client) {
			// Kept so connect and scanFile can call back into it.
			this.client = client;
		}

		@Implementation
		protected void connect() {
			connections++;
			// Calls back at once on the same thread, so the client's scanning runs inside connect.
			client.onMediaScannerConnected();
		}

		@Implementation
		protected void scanFile(String path, String mimeType) {
			scanned.add(path);
			// Reports completion at once with a null Uri, so a client counting pending scans
			// reaches zero before connect returns.
			client.onScanCompleted(path, null);
		}

		@Implementation
		protected void disconnect() {
			connections--;
		}
	}

	ActivityController<? extends android.app.Activity> controller;
	MainActivity main;

	@Before
	public void launch() throws Exception {
		// Cleared before launching, since launching and resuming the screen can already connect
		// the scanner.
		Shutter.reset();
		Scanner.scanned.clear();
		Scanner.connections = 0;
		// Launcher opens the screen with a back and a front camera and brings up the preview
		// surface.
		controller = Launcher.launch();
		main = (MainActivity) controller.get();
	}

	/** A landscape JPEG as the sensor gives it: top half red, bottom half blue. */
	static byte[] jpeg() {
		// 640x480 like a landscape sensor: blue everywhere first, then the clip limits red to the
		// top 240 rows.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		Canvas top = new Canvas(photo);
		top.clipRect(0, 0, 640, 240);
		top.drawColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG shifts colours a little, which isRed's loose thresholds allow for.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Taps Shoot and lets the camera deliver the JPEG. */
	static void shoot(MainActivity main) {
		main.capture_ibnt.performClick();
		// Fires the newest callback, so after several shots the picture goes to the latest one.
		Shutter.taken.get(Shutter.taken.size() - 1).onPictureTaken(jpeg(), main.camera);
	}

	void idle() {
		shadowOf(main.getMainLooper()).idle();
	}

	static boolean isRed(int pixel) {
		// For example red 250 with blue 10 counts, while blue 255 with red 0 does not.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void opensWithPreviewAndGhostStrip() {
		// Global is the application object itself.
		assertSame(main.getApplicationContext(), main.global);
		assertTrue(main.global instanceof Global);
		// The camera does not list 352x288: it refuses that size, and the preview runs all the same.
		assertTrue(shadowOf(main.camera).isPreviewing());
		// 90 degrees turns the landscape preview upright in portrait.
		assertEquals(90, shadowOf(main.camera).getDisplayOrientation());
		// Five ghosts in the strip, the first, t000, shown on launch.
		assertEquals(5, main.ghostStrip.getAdapter().getCount());
		assertEquals(R.drawable.t000, shadowOf(main.imageView.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void choosingAGhostShowsIt() {
		// The selection reaches the listener through the looper, hence the idle before checking.
		main.ghostStrip.setSelection(3);
		idle();
		assertEquals(R.drawable.t003, shadowOf(main.imageView.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dragCentresTheGhostOnTheFingerUntilLifted() {
		// Half the width is used for both axes: after a move to (250, 400) the view's left and top
		// are 250 - half and 400 - half, putting the finger at its centre.
		int half = main.imageView.getWidth() / 2;
		main.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
		main.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 250, 400, 0));
		main.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 250, 400, 0));
		assertEquals(250 - half, main.imageView.getX(), 0.5);
		assertEquals(400 - half, main.imageView.getY(), 0.5);
		// After ACTION_UP further moves are ignored, so the ghost stays where it was.
		main.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_MOVE, 10, 10, 0));
		assertEquals(250 - half, main.imageView.getX(), 0.5);
	}

	@Test
	public void rotateStepsThirtyDegreesKeptInGlobal() {
		// Each press turns 30 degrees, left negative: -30, then two right presses give +30, and
		// the view follows Global.
		main.rotate_left.performClick();
		assertEquals(-30, main.global.getRotation());
		main.rotate_right.performClick();
		main.rotate_right.performClick();
		assertEquals(30, main.global.getRotation());
		assertEquals(30f, main.imageView.getRotation(), 0f);
	}

	@Test
	public void rotationWrapsAtAFullTurn() {
		// Eleven left presses give -330; the twelfth would reach -360, a full turn, and is stored
		// as 0.
		for (int i = 0; i < 11; i++) {
			main.rotate_left.performClick();
		}
		assertEquals(-330, main.global.getRotation());
		main.rotate_left.performClick();
		assertEquals(0, main.global.getRotation());
	}

	@Test
	public void growAndShrinkTheGhost() {
		int size = main.imageView.getWidth();
		// Zoom in adds 30 pixels to each side and zoom out takes 50 off that, leaving size - 20;
		// sizes update only after a looper pass.
		main.zoom_in.performClick();
		idle();
		assertEquals(size + 30, main.imageView.getWidth());
		assertEquals(size + 30, main.imageView.getHeight());
		main.zoom_out.performClick();
		idle();
		assertEquals(size - 20, main.imageView.getWidth());
		assertEquals(size - 20, main.imageView.getHeight());
	}

	@Test
	public void fadeAndBringBackStopAtFullOpacity() {
		// Each fade step takes 0.2 off: 1 to 0.8; two bring-back steps give 1.0, held at full
		// opacity.
		main.brightness_reduse.performClick();
		assertEquals(0.8f, main.imageView.getAlpha(), 0.001f);
		main.brightness_increse.performClick();
		main.brightness_increse.performClick();
		assertEquals(1f, main.imageView.getAlpha(), 0.001f);
	}

	@Test
	public void bringBackStartsFromAFifthOnceFadedOut() {
		// Six fades take alpha from 1 to zero or below; bringing back then sets 0.2 rather than
		// adding to that value.
		for (int i = 0; i < 6; i++) {
			main.brightness_reduse.performClick();
		}
		assertTrue(main.imageView.getAlpha() <= 0f);
		main.brightness_increse.performClick();
		assertEquals(0.2f, main.imageView.getAlpha(), 0f);
	}

	@Test
	public void switchCameraGoesToFrontAndBack() {
		Camera back = main.camera;
		main.change_camera.performClick();
		// The front camera has id 1; the back camera is released and the new one previews.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(main.camera).isPreviewing());
		assertEquals("CAMERA SWITCHED", ShadowToast.getTextOfLatestToast());
		main.change_camera.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, main.camId);
	}

	@Test
	public void switchThatCannotOpenTheFrontKeepsTheBackCameraReadyToShoot() {
		// With one camera listed, switching does nothing: no toast, and id 0 stays.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		main.change_camera.performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.camId);

		// Two cameras, and the front one does not open.
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// The front camera throws on open; the back camera must stay unreleased and previewing,
		// and a shot still gives a 960-wide photo.
		Shutter.failing = 1;
		main.change_camera.performClick();
		assertFalse(shadowOf(main.camera).isReleased());
		assertTrue(shadowOf(main.camera).isPreviewing());
		assertEquals(0, main.camId);
		shoot(main);
		assertEquals(960, main.global.getBm1().getWidth());
	}

	@Test
	public void shootKeepsPhotoAndGhostLayerThenOpensResult() {
		// A second press before the picture arrives starts no second takePicture.
		main.capture_ibnt.performClick();
		main.capture_ibnt.performClick();
		assertEquals(1, Shutter.taken.size());
		Shutter.taken.get(0).onPictureTaken(jpeg(), main.camera);

		Bitmap photo = main.global.getBm1();
		// The 640x480 landscape shot becomes a 960x1280 portrait photo.
		assertEquals(960, photo.getWidth());
		assertEquals(1280, photo.getHeight());
		// Back camera: turned 90 degrees clockwise, so the sensor's top lands on the right.
		assertTrue(isRed(photo.getPixel(900, 640)));
		assertFalse(isRed(photo.getPixel(60, 640)));
		android.view.View layer = main.findViewById(R.id.capture_id_rl);
		// The ghost layer is kept at the size of the layer over the preview.
		assertEquals(layer.getWidth(), main.global.getBm2().getWidth());
		assertEquals(layer.getHeight(), main.global.getBm2().getHeight());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FullScreenViewActivity.class.getName(), next.getComponent().getClassName());

		// Free again once the picture is in; the front camera turns it the other way.
		main.change_camera.performClick();
		shoot(main);
		assertEquals(2, Shutter.taken.size());
		// Red at x = 60 shows the sensor's top landed on the left.
		assertTrue(isRed(main.global.getBm1().getPixel(60, 640)));
	}

	@Test
	public void firstBackGoesToTheAdAndEndsTheScreen() {
		// Even the first back ends the screen.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void savedImagesAreScannedOnResumePauseAndBack() throws Exception {
		// Nothing saved yet: no folder, nothing scanned, the connection let go.
		assertTrue(Scanner.scanned.isEmpty());
		assertEquals(0, Scanner.connections);

		File dir = new File(Environment.getExternalStorageDirectory(), "prankCameraGhosts");
		dir.mkdirs();
		File a = new File(dir, "image1.jpg"), b = new File(dir, "image2.jpg");
		a.createNewFile();
		b.createNewFile();
		// Pausing scans the folder, so both files are handed over.
		controller.pause();
		assertEquals(2, Scanner.scanned.size());
		assertTrue(Scanner.scanned.contains(a.getAbsolutePath()));
		assertTrue(Scanner.scanned.contains(b.getAbsolutePath()));
		// Resume and back each scan both files again, 2 + 2 + 2 = 6, and each connection is let go
		// after its last scan, so connections ends at 0.
		controller.resume();
		main.onBackPressed();
		assertEquals(6, Scanner.scanned.size());
		assertEquals(0, Scanner.connections);
	}
}
