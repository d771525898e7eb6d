/*
 * Runs the login screen, which offers a phone-and-password form and two third-party sign-ins; each
 * path ends in a server call and then a login to the Easemob chat server before MainActivity
 * opens. Password login runs the Login task, which posts to API/User/Login, stores the returned
 * user in Common.currUser and on disk, and then calls LoginChat. Sina Weibo sign-in goes through
 * PlatFormListener and handler message 11, and WeChat goes through this activity's own
 * PlatformActionListener callbacks and UIHandler's MSG_AUTH_COMPLETE. Both start AssistLogin with
 * the platform user id kept in the shared username and userid fields. When the chat login
 * succeeds, it sends message 0 to handler, which hides the progress overlay and switches to
 * MainActivity. Common.currUser must be set before LoginChat runs, because LoginChat and its
 * callbacks read it.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoApplication;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.mob.tools.utils.UIHandler;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * 本页面是登录的页面
 */

public class LoginActivity extends Activity implements Handler.Callback, PlatformActionListener {

    private EditText login_name;// 用户名
    private EditText login_pwd;// 密码
    /**
     * Shake animation played on an input field that is left empty when the user taps login.
     */
    private Animation shake;
    private LinearLayout login_xinlang;
    private LinearLayout login_weixin;
    /**
     * Name and id of the third-party account from the latest onComplete; userid is sent as
     * logininfo, and both prefill RegisterActivity when the server does not accept the account.
     */
    private String username = "";
    private String userid = "";
    /**
     * Container of the form; it stays hidden until the opening animation in onCreate has run its
     * first stage.
     */
    private ScrollView login_sv;
    /**
     * Loading overlay that both tasks show in onPreExecute and that success, failure and chat
     * errors hide again.
     */
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    /**
     * Frame animation taken from the overlay image; the isRunning checks elsewhere make sure the
     * overlay is only hidden while this animation plays.
     */
    private AnimationDrawable animationDrawable;

    /**
     * Codes posted through UIHandler by the WeChat callbacks; of these three, only
     * MSG_AUTH_COMPLETE has a case in handleMessage.
     */
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private static final int MSG_AUTH_COMPLETE = 5;
    /** 授权登陆 */
    private static final int MSG_LOGIN = 2;
    /** 社交平台发来的id的消息回调 */
    private static final int MSG_USERID_FOUND = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        login_sv = (ScrollView) findViewById(R.id.login_sv);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        login_name = (EditText) findViewById(R.id.login_name);
        login_pwd = (EditText) findViewById(R.id.login_pwd);
        login_xinlang = (LinearLayout) findViewById(R.id.login_xinlang);
        login_weixin = (LinearLayout) findViewById(R.id.login_weixin);
        // The opening animation is a small state machine driven by the view tag: 0 is the hidden
        // pre-rotation, 1 is the visible rotation back, and 2 means finished.
        login_sv.setVisibility(View.GONE);
        // First stage: a 5 ms turn of 300 degrees about the Y axis while the form is hidden; its
        // end fires the listener with tag 0.
        ViewPropertyAnimator.animate(login_sv).setDuration(5);
        ViewPropertyAnimator.animate(login_sv).rotationYBy(300);
        login_sv.setTag(0);
        ViewPropertyAnimator.animate(login_sv).setListener(
                new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The tag is stored as an Integer, so it is read back through toString and
                        // Integer.valueOf.
                        int tag = Integer.valueOf(login_sv.getTag().toString());
                        switch (tag) {
                            case 0:
                                login_sv.setVisibility(View.VISIBLE);
                                login_sv.setTag(1);
                                ViewPropertyAnimator.animate(login_sv).setDuration(1000);
                                // Alpha keyframes 0, 0, 1 over 1000 ms keep the form fully
                                // transparent for about the first half, then fade it in.
                                ObjectAnimator.ofFloat(login_sv,
                                        "alpha", 0, 0, 1).setDuration(1000).start();
                                // Adds 60 degrees to the earlier 300, for a full 360 that faces
                                // the form forward again; the end of this turn fires the listener
                                // with tag 1.
                                ViewPropertyAnimator.animate(login_sv).rotationYBy(60);
                                break;
                            case 1:
                                login_sv.setTag(2);
                                // Centres the pivot, for example at 360 on a 720 px wide view,
                                // before the horizontal wobble.
                                ViewHelper.setPivotX(login_sv, login_sv.getWidth() / 2.0F);
                                ViewHelper.setPivotY(login_sv, login_sv.getHeight() / 2.0F);
                                // Wobble of 50 px right, 50 px left and back over one second; tag
                                // 2 has no case, so later animation ends do nothing.
                                ObjectAnimator.ofFloat(login_sv, "translationX", 0 ,50 , -50 , 0).setDuration(1000).start();
                                break;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        // The loading drawable is set as a background and cast back, so it can be started and
        // stopped as an AnimationDrawable.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
    }

    /**
     * 用户点击新浪微博后调用
     *
     * @param v
     */
    public void sinaLogin(View v) {
        LogUtil.i("xinlangOnclick");
        // The SDK is initialised before getPlatform is called.
        ShareSDK.initSDK(this);
        final Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        // Removes any saved authorisation, so authorize always asks the user again and the
        // platform database holds the fresh account.
        if (weibo.isAuthValid()) {
            weibo.removeAccount(true);
        }
        weibo.SSOSetting(true);// 用手机客户端注册的情况下不会超时 否则会超时
        weibo.setPlatformActionListener(new PlatFormListener());
        // The result arrives in PlatFormListener.onComplete, which hands over to handler.
        weibo.authorize();
        LogUtil.i("xinlangOnclickend");
    }

    public void wxchatLogin(View v) {
        // The API object is used only to check whether the WeChat app is installed; the sign-in
        // itself goes through ShareSDK.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "");
        if (!api.isWXAppInstalled()) {
            MyToast.show(this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
        } else {
            ShareSDK.initSDK(this);
            Platform weixin = new Wechat(this);
            if (weixin.isAuthValid()) {
                weixin.removeAccount(true);
            }
            weixin.setPlatformActionListener(this);
            weixin.SSOSetting(true);// 用手机客户端注册的情况下不会超时和错误返回到activity 否则会超时
            // Requests the user's profile, so the callbacks report ACTION_USER_INFOR, which
            // onComplete, onError and onCancel filter on.
            weixin.showUser(null);
        }
    }

    /**
     * Weibo callbacks, kept apart from the activity's own callbacks, which serve WeChat; an error
     * is only printed and a cancel is ignored, and neither shows any message.
     */
    private class PlatFormListener implements PlatformActionListener {

        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
            username = plat.getDb().getUserName();
            userid = plat.getDb().getUserId();
            // Message 11 makes handler start AssistLogin with type sina and the stored userid.
            handler.sendEmptyMessage(11);
        }

        @Override
        public void onError(Platform plat, int action, Throwable t) {
            t.printStackTrace();
        }

        @Override
        public void onCancel(Platform plat, int action) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the saved user each time the screen returns and replaces Common.currUser with
        // it, which may be null.
        UserEntity ue = UserEntity.toRead();
        Common.currUser = ue;
        if (ue != null) {
            // Login saves the typed mobile number and unhashed password, so the form refills with
            // what was last entered.
            login_name.setText(ue.getMobile());
            login_pwd.setText(ue.getPassword());
        }
    }

    /**
     * 登录
     *
     * @param v
     */
    public void clickLogin(View v) {
        // Checks run in order and stop at the first failure: empty name, not a mobile number,
        // empty password, and then length, where 5 characters is rejected and 6 or 12 are
        // accepted.
        String username = login_name.getText().toString();
        String password = login_pwd.getText().toString();
        if (TextUtils.isEmpty(username)) {
            login_name.startAnimation(shake);
        } else if (!Utils.isMobileNO(username)) {
            MyToast.show(this, "请输入手机号", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(password)) {
            login_pwd.startAnimation(shake);
        } else if (password.length() < 6 || password.length() > 12) {
            MyToast.show(this, "密码在6到12位", Toast.LENGTH_SHORT);
        } else {
            if (Utils.isOpenNetwork(getApplicationContext())) {
                // The plain password is passed in; Login hashes it in doInBackground.
                new Login().execute(username, password);
            } else {
                MyToast.show(this, "当前网络不可用", Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * 登录环信账户
     */
    public void LoginChat() {
        // 调用sdk登陆方法登陆聊天服务器以bingo的规则来的
        EMChatManager.getInstance().login(Common.currUser.getImaccount(),
                Common.currUser.getImaccount(), new EMCallBack() {

                    @Override
                    public void onSuccess() {
                        DemoApplication.getInstance().setUserName(
                                Common.currUser.getImaccount());
                        DemoApplication.getInstance().setPassword(
                                Common.currUser.getImaccount());// 把用户信息加载到application中
                        runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                        try {
                            // 第一次登录或者之前logout后再登录，加载所有本地群和回话
                            EMChatManager.getInstance().loadAllConversations();
                            DemoApplication.currentUserNick = Common.currUser.getUser_name();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    DemoApplication.getInstance().logout(null);
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.login_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // Runs after message 0 is queued, so it can still be in progress while
                        // MainActivity opens.
                        EMChatManager.getInstance().updateCurrentUserNick(Common.currUser.getUser_name());
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        // Chat errors hide the overlay and then show the failure text with the
                        // server message appended, in two posts that run in that order.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (animationDrawable.isRunning()) {
                                    animationDrawable.stop();
                                    common_progressbar.setVisibility(View.GONE);
                                }
                            }
                        });
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.Login_failed) + message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * 找回密码
     *
     * @param v
     */
    public void BackPwd(View v) {
        Intent intent = new Intent(this, BackPwdActivity.class);
        startActivity(intent);
        // The transition is set right after startActivity so the slide applies to this switch.
        overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    /**
     * 注册
     *
     * @param v
     */
    public void clickRegister(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    /**
     * 直接进入主页面
     *
     * @param v
     */
    public void clickEnterMain(View v) {
        // Entering without logging in resets the shared state: first page, isRun off, and no
        // current user.
        Common.pageIndex = 0;
        Common.isRun = false;
        Common.currUser = null;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    /**
     * 返回
     *
     * @param v
     */
    public void clickLeft(View v) {
        finish();
        // Uses the back-direction slide, the reverse of the forward screens.
        overridePendingTransition(R.anim.translate_out_back,
                R.anim.translate_in_back);
    }

    /**
     * 清空
     *
     * @param v
     */
    public void clear(View v) {
        login_pwd.setText("");
    }


    /**
     * Created as a field on the UI thread, so its messages are handled there; 0 comes from
     * LoginChat and 11 from PlatFormListener.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (animationDrawable.isRunning()) {
                        animationDrawable.stop();
                        common_progressbar.setVisibility(View.GONE);
                    }
                    // getTokeStatus must hold a decimal integer string, or parseInt throws here.
                    Common.isRun = true;
                    Common.msgsetup = Integer.parseInt(Common.currUser.getTokeStatus());
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack once MainActivity
                    // opens.
                    finish();
                    overridePendingTransition(R.anim.login_translate_in, R.anim.login_translate_out);
                    break;
                case 11:
                    new AssistLogin().execute("sina", userid);
                    break;
            }
        }
    };

    /**
     * 获取指定平台的图标
     */
    private Bitmap getIcon(Platform plat) {
        // Builds the resource name from the platform name, for example SinaWeibo gives
        // logo_sinaweibo, and decodes that bitmap; it returns null for a null platform or a null
        // name.
        Bitmap icon = null;
        if (plat != null) {
            String plName = plat.getName();
            if (plName == null) {
                return null;
            }
            String resName = "logo_" + plat.getName();
            int resId = com.mob.tools.utils.R.getBitmapRes(this, resName.toLowerCase());
            icon = BitmapFactory.decodeResource(getResources(), resId);
        }
        return icon;
    }

    /**
     * Receives the codes that the WeChat callbacks post through UIHandler; MSG_AUTH_COMPLETE
     * starts AssistLogin with type wechat.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOGIN: {
                getString(R.string.logining, msg.obj);
                System.out.println("---------------");
                break;
            }
            case MSG_AUTH_COMPLETE: {
                new AssistLogin().execute("wechat", userid);
                break;
            }

        }
        return false;
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        System.out.println("------User Name ---------" + plat.getDb().getUserName());
        // The name and id are stored before posting, because AssistLogin and its registration
        // branch read these fields.
        username = plat.getDb().getUserName();
        userid = plat.getDb().getUserId();
        System.out.println("------User ID ---------" + plat.getDb().getUserId());
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
        }
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
        }
        t.printStackTrace();

    }

    @Override
    public void onCancel(Platform plat, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
        }
    }

    /**
     * 登录
     */
    private class Login extends AsyncTask<String, String, String> {
        /**
         * Default text shown if the request fails before the server Msg is read.
         */
        private String msg = "登录失败";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在登陆中...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> map = new HashMap<>();
            // Sends the mobile number, the MD5 hash of the password and the channel id.
            map.put("mobile", params[0]);
            map.put("pwd", MD5.getMD5(params[1]));
            map.put("channel_id", Common.CHANNEL_ID);
            // Starts as n, so an exception during the request or parsing also takes the failure
            // branch and shows msg.
            String ret = "n";
            try {
                String data = HttpTool.postHttp(
                        "API/User/Login", map);
                JSONObject jsonObject = new JSONObject(data);
                String status = jsonObject.getString("Status");
                msg = jsonObject.getString("Msg");
                if ("y".equals(status)) {
                    JSONObject did = jsonObject.getJSONObject("Data");
                    UserEntity user = UserEntity.getInstance(did);
                    // The DataA field of the response holds the company name stored on the user.
                    user.setCommpany(jsonObject.getString("DataA"));
                    user.setisLogin(true);
                    // Common.currUser must be set before onPostExecute calls LoginChat, which
                    // reads it.
                    Common.currUser = user;
                    user.setMobile(params[0]);
                    // The unhashed password is saved locally so onResume can refill the form.
                    user.setPassword(params[1]);
                    UserEntity.saveToLocal(user);
                    ret = "y";
                } else {
                    ret = "n";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("y".equals(result)) {
                // The page to open comes from the index extra of the launching intent, or 0 if
                // that extra is missing.
                Common.pageIndex = getIntent().getIntExtra("index", 0);
                LoginChat();
            } else {
                if (animationDrawable.isRunning()) {
                    animationDrawable.stop();
                    common_progressbar.setVisibility(View.GONE);
                }
                MyToast.show(LoginActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 辅助登录类
     */
    private class AssistLogin extends AsyncTask<String, String, String> {
        /**
         * Remembers which platform was used, so onPostExecute can tell RegisterActivity the type.
         */
        private String msg = "登录失败";
        private String type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在登陆中...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> map = new HashMap<>();
            type = params[0];
            map.put("logintype", params[0]);
            // The platform user id is the login info; no password is sent on this path.
            map.put("logininfo", params[1]);
            map.put("channel_id", Common.CHANNEL_ID);
            String ret = "n";
            try {
                String data = HttpTool.postHttp(
                        "API/User/AssistLogin", map);
                JSONObject jsonObject = new JSONObject(data);
                String status = jsonObject.getString("Status");
                msg = jsonObject.getString("Msg");
                if ("y".equals(status)) {
                    JSONObject did = jsonObject.getJSONObject("Data");
                    // Carries over the password of any locally saved user, or an empty string if
                    // none is saved, into the new record, so onResume keeps refilling the same
                    // field.
                    UserEntity user = UserEntity.toRead();// 获取本地的用户信息
                    // 登录后的保存在本地
                    UserEntity u = UserEntity.getInstance(did);
                    if (user != null) {
                        u.setPassword(user.getPassword());
                    } else {
                        u.setPassword("");
                    }
                    u.setCommpany(jsonObject.getString("DataA"));// 将修改过的公司名称赋值
                    u.setisLogin(true);// 是登入状态
                    Common.currUser = u;
                    UserEntity.saveToLocal(u);
                    ret = "y";
                } else {
                    ret = "n";
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = "e";// 网络或数据出错, 不能当作账号未绑定
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The overlay is stopped here on every result, so on success LoginChat runs without
            // it.
            animationDrawable.stop();
            common_progressbar.setVisibility(View.GONE);
            if ("y".equals(result)) {
                Common.pageIndex = getIntent().getIntExtra("index", 0);
                LoginChat();
            } else if ("e".equals(result)) {
                MyToast.show(LoginActivity.this, msg, Toast.LENGTH_SHORT);
            } else {
                // An n result opens registration with type 1 for sina and 2 for any other
                // platform, passing the third-party name and id.
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                if ("sina".equals(type)) {
                    intent.putExtra("type", 1);
                } else {
                    intent.putExtra("type", 2);
                }
                intent.putExtra("name", username);
                intent.putExtra("id", userid);
                startActivity(intent);
                overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        }
    }

}
