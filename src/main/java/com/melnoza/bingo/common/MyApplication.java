package com.melnoza.bingo.common;

import android.app.Application;

import com.easemob.EMCallBack;
import com.easemob.chatuidemo.DemoApplication;
import com.melnoza.bingo.activity.WelcomeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The app's Application. The chat account itself is kept by DemoApplication.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Screens restored without passing through WelcomeActivity still need the image loader.
        if (!ImageLoader.getInstance().isInited()) {
            WelcomeActivity.initImageLoader(this);
        }
    }

    /** Logs out of the chat server; callback may be null. */
    public void logout(EMCallBack callback) {
        DemoApplication.getInstance().logout(callback);
    }
}
