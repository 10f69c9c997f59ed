/*
 * Keeps two bitmaps and an integer rotation in the application object for the whole process, so
 * one activity can store the captured photo and overlay snapshot and another can read them.
 */
package com.ixmetor.prankcameraghosts;

import android.app.Application;
import android.graphics.Bitmap;

public class Global extends Application {
	private Bitmap bm1, bm2;
	private int rotation = 0;

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}


	public Bitmap getBm2() {
		return bm2;
	}

	public void setBm2(Bitmap bm2) {
		this.bm2 = bm2;
	}

	public Bitmap getBm1() {
		return bm1;
	}

	public void setBm1(Bitmap bm1) {
		this.bm1 = bm1;
	}

}
