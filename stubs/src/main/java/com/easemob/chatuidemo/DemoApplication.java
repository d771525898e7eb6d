// Stand-in for the EaseMob chat demo's application object: here a plain singleton (the app's
// Application is com.melnoza.bingo.common.MyApplication) holding the signed-in chat account and
// signing it out of the chat service.
package com.easemob.chatuidemo;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

public class DemoApplication {

    /** The nickname of the signed-in chat account. */
    public static String currentUserNick = "";

    private static final DemoApplication instance = new DemoApplication();

    private String userName;
    private String password;

    private DemoApplication() {
    }

    public static DemoApplication getInstance() {
        return instance;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Signs out of the chat service, forgets the account, then reports success to callback if given. */
    public void logout(EMCallBack callback) {
        EMChatManager.getInstance().logout();
        userName = null;
        password = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
