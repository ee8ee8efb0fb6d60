/*
 * Serves six drawable resources, in fixed order, to a Gallery. Every view is a new ImageView
 * holding one drawable, with the gallery item background from the theme behind it. The
 * background's resource id is read once in the constructor from the Gallery1 styled attributes and
 * reused for every view; when the theme lacks the attribute the id is 0.
 */
package com.lorvorix.BubbleFace;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The six how-to pictures for the how-to Gallery, in order.
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private int mGalleryItemBackground;
	private int[] mImageIds = {
		R.drawable.howto_1,
		R.drawable.howto_2,
		R.drawable.howto_3,
		R.drawable.howto_4,
		R.drawable.howto_5,
		R.drawable.howto_6
	};

	public ImageAdapter(Context c) {
		mContext = c;
		TypedArray a = c.obtainStyledAttributes(R.styleable.Gallery1);
		mGalleryItemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
		// The id has already been copied into the field, so the TypedArray can be recycled at
		// once.
		a.recycle();
	}

	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		return mImageIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call returns a new view.
		ImageView i = new ImageView(mContext);
		i.setImageResource(mImageIds[position]);
		i.setBackgroundResource(mGalleryItemBackground);
		return i;
	}
}
