// Stand-in for the gif image view library's UrlImageView: an ImageView that loads an image from a
// URL in the background and shows it (a GIF shows its first frame, without animation). The
// listener is told when the load begins and when it ends (with a null Bitmap if it failed).
package com.wwh.gifimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlImageView extends ImageView {

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(final String url, final ImageViewUtil.OnPushImageListener listener) {
        listener.onPushImageBegin();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                Bitmap loaded = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    try {
                        loaded = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final Bitmap bitmap = loaded;
                main.post(new Runnable() {
                    public void run() {
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        }
                        listener.onPushImageEnd(UrlImageView.this, bitmap);
                    }
                });
            }
        }).start();
    }
}
