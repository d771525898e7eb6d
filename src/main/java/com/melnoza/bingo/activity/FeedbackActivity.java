/*
 * Collects feedback text and an email address, checks them, and posts them to a server endpoint in
 * the background while a loading animation plays. onCreate binds the header, the two input fields
 * and a progress panel whose frame animation the submit task starts and stops. submit checks that
 * the content is present, then that the email is present, then that it is well formed, and shows a
 * toast at the first failure. Only when all three pass does it start SubmitFeedBack. That task
 * returns "y" or "n": on "y" it clears the form and closes the screen, and on "n" it shows the
 * task's stored message.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 意见反馈
 *
 *
 */
public class FeedbackActivity extends Activity {

    private TextView dock_center_tv;
    private ImageView dock_left_iv;
    private EditText content_et, email_et;
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    /**
     * Frame animation taken from the progress image's background in onCreate; the submit task
     * starts it before the request and checks isRunning before stopping it and hiding the panel.
     */
    private AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("意见反馈");
        content_et = (EditText) findViewById(R.id.et_feedback_content);
        email_et = (EditText) findViewById(R.id.et_feedback_email);
        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        // The background must be set from the animation resource before getBackground is read,
        // because the cast on the next line only holds if that resource is a frame animation.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the content field's window token so the soft keyboard opened for either field is
        // dismissed when the screen is destroyed.
        imm.hideSoftInputFromWindow(content_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 返回
     *
     * @param view
     */
    public void clickLeft(View view) {
        finish();
        // Called after finish so the back slide animations replace the default exit transition;
        // the success path calls this with a null view, which works because view is not used.
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }

    public void submit(View view) {
        String content = content_et.getText().toString();
        if (TextUtils.isEmpty(content)) {
            MyToast.show(this, "请填写您的反馈内容", Toast.LENGTH_SHORT);
        } else {
            String email = email_et.getText().toString();
            if (TextUtils.isEmpty(email)) {
                MyToast.show(this, "请填写邮箱地址", Toast.LENGTH_SHORT);
            } else {
                if (!Utils.isEmail(email)) {
                    MyToast.show(this, "请填写正确的邮箱地址", Toast.LENGTH_SHORT);
                } else {
                    // Argument order matters: doInBackground reads params[0] as the email and
                    // params[1] as the contents.
                    new SubmitFeedBack().execute(email, content);
                }
            }
        }
    }

    /**
     * 意见反馈
     *
     *
     */
    private class SubmitFeedBack extends AsyncTask<String, String, String> {

        /**
         * msg is what onPostExecute toasts on failure; onPreExecute replaces it with a network
         * message, or doInBackground replaces it with the server's Msg field.
         */
        String msg = "列表获取失败";
        /**
         * Cleared when there is no network, so doInBackground skips the request and returns "n" at
         * once.
         */
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request; the progress panel is still shown
            // afterwards, so onPostExecute hides it on both paths.
            if (!Utils.isOpenNetwork(FeedbackActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... params) {
            // Default result, returned when offline, when the request or JSON parsing throws, or
            // when Status is not "y". This means onPostExecute always receives "y" or "n".
            String status = "n";
            if (!flag) {
                return status;
            }
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("email", params[0]);
            paramsMap.put("contents", params[1]);

            try {
                String result = HttpTool.postHttp("API/SetUp/FeedBack", paramsMap);
                JSONObject ob = new JSONObject(result);
                // Msg is read before Status, so a failing response's message still replaces the
                // default text. If Msg is absent, getString throws, the catch keeps the earlier
                // message, and the result is "n".
                msg = ob.getString("Msg");
                // any status other than "y" counts as failure
                if ("y".equals(ob.getString("Status"))) {
                    return "y";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // Success clears both fields, thanks the user and leaves through clickLeft, so the
            // back transition is played here too.
            if ("y".equals(result)) {
                content_et.setText("");
                email_et.setText("");
                MyToast.show(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT);
                clickLeft(null);
            } else if ("n".equals(result)) {
                MyToast.show(FeedbackActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }
    }
}
