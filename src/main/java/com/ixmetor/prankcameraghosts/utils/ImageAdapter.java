/*
 * Shows a Gallery image for each drawable resource id in the given array, all at a fixed size over
 * a background resource read once from the theme.
 */
package com.ixmetor.prankcameraghosts.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ixmetor.prankcameraghosts.R;

public class ImageAdapter extends BaseAdapter {

	private Context ctx;
	int imageBackground;
	Integer[] Frame_id;

	public ImageAdapter(Context c, Integer[] Frame_id) {
		ctx = c;
		this.Frame_id = Frame_id;
		// Item background comes from the first attribute of the Gallery1 styleable
		TypedArray ta = c.obtainStyledAttributes(R.styleable.Gallery1);
		// If the attribute holds no resource id, getResourceId returns the default 1.
		imageBackground = ta.getResourceId(0, 1);
		// The TypedArray is recycled once its value has been read.
		ta.recycle();
	}

	@Override
	public int getCount() {
		return Frame_id.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself, not the drawable id at that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call builds a new ImageView; convertView goes unused.
		ImageView mImageView = new ImageView(ctx);
		mImageView.setImageResource(Frame_id[position]);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// 200 by 200 pixels, and FIT_XY stretches the image to fill it whatever its aspect ratio.
		mImageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
		mImageView.setBackgroundResource(imageBackground);
		return mImageView;
	}

}
