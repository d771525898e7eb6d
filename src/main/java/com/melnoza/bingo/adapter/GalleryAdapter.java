/*
 * Feeds a Gallery with images whose paths are appended to Common.HOST and loaded by Universal
 * Image Loader, each item a square as wide as the screen. The display options are built once in
 * the constructor and reused for every item.
 */
package com.melnoza.bingo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class GalleryAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private Activity mContext;
	private String[] mImageIds;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public GalleryAdapter(Activity c, String[] ImageIds) {
		mContext = c;
		mImageIds = ImageIds;
		// The default background stands in while loading, for an empty path and on failure. Images
		// are cached in memory and on disk and decoded with a whole-number downsampling factor.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_background).showImageForEmptyUri(R.drawable.default_image_background).showImageOnFail(R.drawable.default_image_background).cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ALPHA_8).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the image path.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Size is set only on inflation; a recycled view already carries its square layout params.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.gallery_item, null);
			FrameLayout main_item_fl = (FrameLayout) convertView.findViewById(R.id.main_item_fl);

			float width = Utils.getScreenWidth(mContext);
			Gallery.LayoutParams params = new Gallery.LayoutParams((int) width, (int) width);
			main_item_fl.setLayoutParams(params);
		}
		ImageView gallery_item_iv = (ImageView) convertView.findViewById(R.id.gallery_item_iv);
		// Each call loads the image for this position, so a recycled view is given its new image.
		imageLoader.displayImage(Common.HOST + mImageIds[position], gallery_item_iv, options);

		return convertView;
	}

	/**
	 * Scale halves with each step away from the centre: offset 0 gives 1, ±1 gives 0.5 and ±2
	 * gives 0.25.
	 */
	public float getScale(boolean focused, int offset) {
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}
}
