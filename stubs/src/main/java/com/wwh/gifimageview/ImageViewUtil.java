// Stand-in for the gif image view library's helper class; only its listener of an image load is used.
package com.wwh.gifimageview;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewUtil {

    public interface OnPushImageListener {
        void onPushImageBegin();

        void onPushImageEnd(ImageView imageView, Bitmap bitmap);
    }
}
