package com.ixmetor.prankcameraghosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithPreviewAndGhostStrip() throws Exception {
		MainActivity main = (MainActivity) Launcher.launch();
		assertSame(main.getApplicationContext(), main.global);
		assertTrue(main.global instanceof Global);
		assertTrue(shadowOf(main.camera).isPreviewing());
		assertEquals(90, shadowOf(main.camera).getDisplayOrientation());
		assertEquals(5, main.ga.getAdapter().getCount());
		assertEquals(R.drawable.t000, shadowOf(main.imageView.getDrawable()).getCreatedFromResId());
	}
}
