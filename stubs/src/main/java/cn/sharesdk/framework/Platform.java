// Stand-in for ShareSDK's Platform (a third-party sign-in such as Sina Weibo or WeChat): authorising
// or asking for the user's info completes on a background thread with the user id and name taken
// from the settings bingo.share.userId (default "10001") and bingo.share.userName (default
// "tester"), both system properties.
package cn.sharesdk.framework;

import android.content.Context;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_AUTHORIZING = 1;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public Platform(Context context) {
    }

    public abstract String getName();

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.put(null, null);
    }

    /** There is no platform client to hand the sign-in over to, so the setting changes nothing. */
    public void SSOSetting(boolean disabled) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        complete(ACTION_AUTHORIZING);
    }

    /** account null asks for the info of the user who authorises. */
    public void showUser(String account) {
        complete(ACTION_USER_INFOR);
    }

    private void complete(final int action) {
        new Thread(new Runnable() {
            public void run() {
                String userId = System.getProperty("bingo.share.userId", "10001");
                String userName = System.getProperty("bingo.share.userName", "tester");
                db.put(userId, userName);
                listener.onComplete(Platform.this, action, null);
            }
        }).start();
    }
}
