/*
 * Checks the result screen that follows a shot. Each test's setup shoots on the camera screen with
 * the shadowed camera, then builds this screen from the intent that shot started. AsyncTask work
 * runs on a paused executor, so a test sees the screen before the merge finishes and calls
 * runInBackground to let it through. The merged picture is judged by its size, the ghost's colour
 * at the centre and the red photo in a corner, whether shown, saved to a file or shared through
 * the media store.
 */
package com.ixmetor.prankcameraghosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Shutter.class)
public class FullScreenViewActivityTest {

	/**
	 * Holds AsyncTask work queued until runAll, so the wait dialog and the hidden Save button can
	 * be checked before the merge completes.
	 */
	PausedExecutorService background = new PausedExecutorService();
	FullScreenViewActivity result;

	/** Shoots on the camera screen and opens the result screen it starts. */
	@Before
	public void shoot() throws Exception {
		// Set before either screen is built, so tasks started while building land on the paused
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The camera shadow's callback list and failing id are static, so they are cleared before
		// shooting.
		MainActivityTest.Shutter.reset();
		MainActivity main = (MainActivity) Launcher.launch().get();
		MainActivityTest.shoot(main);
		// Built from the very intent the camera screen started, with whatever extras it carries.
		result = Robolectric.buildActivity(FullScreenViewActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@After
	public void release() {
		// Puts back the default executor so the override does not reach later test classes.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Runs every queued task first, then idles the main looper so the results they post to the UI
	 * thread, such as dismissing the dialog or showing Save, take effect.
	 */
	void runInBackground() {
		background.runAll();
		shadowOf(result.getMainLooper()).idle();
	}

	/**
	 * The ghost over the photo as on the screen: its colour in the middle, where it sits in the
	 * layer that covers the preview, and the red photo in a corner.
	 */
	void assertMerged(Bitmap merged) {
		// The same 960x1280 that the camera screen keeps as the photo, so the merge keeps the
		// photo's size.
		assertEquals(960, merged.getWidth());
		assertEquals(1280, merged.getHeight());
		// The ghost covers the centre; each channel may be off by 8 to allow for blending and for
		// JPEG loss when read back from a file.
		int ghost = merged.getPixel(480, 640);
		assertEquals(0x90, Color.red(ghost), 8);
		assertEquals(0xA4, Color.green(ghost), 8);
		assertEquals(0xAE, Color.blue(ghost), 8);
		// Near the bottom-right corner the photo shows through: the back camera turns the sensor's
		// red top half to the right side.
		assertTrue(MainActivityTest.isRed(merged.getPixel(940, 1260)));
	}

	@Test
	public void resultIsMergedBehindAWaitDialogThenSaveAppears() {
		// Shown at once, while the merge task is still held on the paused executor.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Please wait...", shadowOf(wait).getMessage());
		assertEquals(View.GONE, result.btnSave.getVisibility());
		runInBackground();
		assertFalse(wait.isShowing());
		assertEquals(View.VISIBLE, result.btnSave.getVisibility());
		assertMerged(((BitmapDrawable) result.iv.getDrawable()).getBitmap());
	}

	@Test
	public void saveWritesTheMergedJpegOnce() {
		runInBackground();
		result.btnSave.performClick();
		runInBackground();
		// Saved files go to prankCameraGhosts under external storage; one click must give exactly
		// one file.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "prankCameraGhosts").listFiles();
		assertEquals(1, saved.length);
		// For example image1.jpg: the word image, digits, then .jpg.
		assertTrue(saved[0].getName().matches("image\\d+\\.jpg"));
		assertMerged(BitmapFactory.decodeFile(saved[0].getPath()));
		assertEquals("Image Saved...", ShadowToast.getTextOfLatestToast());
		// Save hides after success, so the same image is not written twice.
		assertEquals(View.GONE, result.btnSave.getVisibility());
	}

	@Test
	public void aFailedSaveSaysSoAndKeepsSave() throws Exception {
		runInBackground();
		// A file stands where the folder should be, so the write fails.
		new File(Environment.getExternalStorageDirectory(), "prankCameraGhosts").createNewFile();
		result.btnSave.performClick();
		runInBackground();
		assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
		// After a failed write Save stays visible, so it can be pressed again.
		assertEquals(View.VISIBLE, result.btnSave.getVisibility());
	}

	@Test
	public void shareSendsTheStoredImageThroughAChooser() throws Exception {
		runInBackground();
		result.btnShare.performClick();
		// Sharing starts a chooser that wraps the SEND intent, not the SEND itself.
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stored = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image goes out as a media store content URI, which the test opens through the
		// resolver to check it holds the merged picture.
		assertTrue(stored.toString().startsWith("content://media/"));
		assertMerged(BitmapFactory.decodeStream(result.getContentResolver().openInputStream(stored)));
		// The screen closes once it has shared.
		assertTrue(result.isFinishing());
	}

	@Test
	public void shareWithNoPhotoSaysSoAndStays() {
		// Opened again after the app was restarted: Global holds no photo.
		result.mGlobal.setBm1(null);
		// Built without the camera screen's intent, so it has only what Global holds.
		result = Robolectric.buildActivity(FullScreenViewActivity.class).setup().get();
		runInBackground();
		result.btnShare.performClick();
		assertEquals("Image not shared", ShadowToast.getTextOfLatestToast());
		// No chooser starts and the screen stays open.
		assertNull(shadowOf(result).getNextStartedActivity());
		assertFalse(result.isFinishing());
	}

	@Test
	public void closeEndsTheScreen() {
		result.btnClose.performClick();
		assertTrue(result.isFinishing());
	}
}
