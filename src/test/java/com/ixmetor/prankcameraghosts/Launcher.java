// The start: does the launcher's part for the app under Robolectric, its host here, and writes
// what the screen shows to target/screen.png (mvn test -Dtest=Launcher).
package com.ixmetor.prankcameraghosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** Opens the manifest's MAIN/LAUNCHER activity on a device with a back and a front camera. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		// facing = id makes 0 the back camera and 1 the front, the values of CAMERA_FACING_BACK
		// and CAMERA_FACING_FRONT.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolved from the manifest, so this follows whichever activity is marked MAIN/LAUNCHER.
		String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		main.setClassName(app, name);
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
		Activity activity = controller.get();
		// The device's part: the preview surface comes up.
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceView);
		// Robolectric makes no surface on its own. Calling surfaceCreated on each registered
		// callback lets the activity start its preview.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// Runs whatever setup and the surface callbacks posted.
		shadowOf(activity.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		View screen = launch().get().getWindow().getDecorView();
		// Sizes come from the layout pass in setup(). A zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// A relative path, so it resolves against the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
