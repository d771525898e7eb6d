/*
 * Verifies a phone number with an SMS code and, when the server then answers Status "y" for that
 * number, moves on to ResetPwdActivity. getCode validates the number, starts a 60-second countdown
 * on the code button and asks SMSSDK to send a code. submit asks SMSSDK to check the entered code
 * for the trimmed number. SMSSDK reports back through the registered EventHandler, which turns
 * each result into a message for handler. A verified code launches FindPwdTask, which posts the
 * number to the server and, on success, passes it to the reset screen and finishes. The SDK is
 * initialised and the callback registered in onCreate and unregistered in onDestroy.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class BackPwdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back_pwd);
		
		// Initialises the SMS SDK with the app credentials from Common before the event handler is
		// registered below.
		SMSSDK.initSDK(this, Common.SMSAPP_ID, Common.SMSAPP_SECRET);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("找回密码");
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		mobile_et = (EditText) findViewById(R.id.et_mobile_authentication_mobile);
		code_et = (EditText) findViewById(R.id.et_mobile_authentication_code);
		code_but = (Button) findViewById(R.id.but_mobile_authentication);
	     //设置回调监听，处理回调事件
        eh=new EventHandler(){
            @Override
            public void beforeEvent(int arg0, Object arg1) {
                super.beforeEvent(arg0, arg1);
            }
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Every callback is forwarded to handler as a message, so view changes run on the
                // main thread where handler was created.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
                    	handler.sendEmptyMessage(BIJIAO_CODE);
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    	handler.sendEmptyMessage(SEND_CODE);
                    }
                } else {
                	// Any result that is not complete, whether for sending or for checking a code,
                	// shows the same wrong-code toast through message 4.
                	handler.sendEmptyMessage(4);
                    ((Throwable) data).printStackTrace();
                }
            }
        };
        SMSSDK.registerEventHandler(eh); // 注册短信回调
	}
	
    private EventHandler eh; // 事件接收器
	
	private Button code_but;
	private EditText mobile_et;
	private EditText code_et;

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	private String getcode;
	/** 提交验证码时的手机号: 验证通过的是它, 不是之后输入框里的号码 */
	private String code_mobile;
	/**
	 * Message codes: 1 ticks the countdown, 4 reports an SMS failure, and these two mark a sent
	 * code and a verified code.
	 */
	private int SEND_CODE = 10,BIJIAO_CODE = 11;
	/**
	 * Seconds left on the resend countdown; getCode resets it to 60 before each request.
	 */
	private int time = 60;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each tick decrements time and reposts itself one second later. The first tick is
			// sent at once, so the button shows 59 immediately and becomes clickable again about
			// 59 seconds after the tap, when time reaches 0.
			if (msg.what == 1) {
				time--;
				if (time > 0) {
					code_but.setText(time+"秒后重新获取");
					handler.sendEmptyMessageDelayed(1, 1000);
				} else if (time == 0) {
					getcode = "";
					code_but.setText("获取验证码");
					code_but.setClickable(true);
				}
			} else if (msg.what == SEND_CODE) {
				// 验证码已发送，无需处理
			} else if (msg.what == BIJIAO_CODE) {
				// Runs only after SMSSDK confirms the code; the task's result decides whether the
				// reset screen opens.
				new FindPwdTask().execute(code_mobile);
			} else if(msg.what == 4){
				MyToast.show(BackPwdActivity.this, "验证码错误", Toast.LENGTH_SHORT);
			}
		}
	};

	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}

	/**
	 * Checks for an empty number, then its format, then an empty code, stopping with a toast at
	 * the first failure; only a full pass sends anything.
	 */
	public void submit(View v) {
		String mobile = mobile_et.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			MyToast.show(BackPwdActivity.this, "请输入手机号", Toast.LENGTH_SHORT);
		} else {
			if (!Utils.isMobileNO(mobile)) {
				MyToast.show(BackPwdActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT);
			} else {
				String code = code_et.getText().toString();
				if(TextUtils.isEmpty(code)){
					MyToast.show(BackPwdActivity.this, "验证码不能为空", Toast.LENGTH_SHORT);
				}else{
					code_mobile = mobile.trim();
					// The country code is fixed at 86, and the result arrives later through eh
					// rather than from this call.
					SMSSDK.submitVerificationCode("86", code_mobile, code.trim());
				}
			}
		}
	}

	public void getCode(View v) {
		String mobile = mobile_et.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			MyToast.show(BackPwdActivity.this, "请输入手机号", Toast.LENGTH_SHORT);
		} else {
			if (!Utils.isMobileNO(mobile)) {
				MyToast.show(BackPwdActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT);
			} else {
				// Offline requests are refused before the countdown starts, so the button stays
				// usable.
				if(Utils.isOpenNetwork(getApplicationContext())){
					time = 60;
					// Blocks repeat requests until the countdown reaches 0 and handler makes the
					// button clickable again.
					code_but.setClickable(false);
					handler.sendEmptyMessage(1);
					 SMSSDK.getVerificationCode("86", mobile);
				}else{
					MyToast.show(BackPwdActivity.this, "当前网络不可用",Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Posts the number to the code endpoint and, on Status "y", stores the server's Data in
	 * getcode; any other status or any exception returns "n".
	 */
	private class Code extends AsyncTask<String, String, String> {

		private String msg = "获取验证码失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			try {
				String json = HttpTool.postHttp("API/User/SendCodeMessage", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					getcode = ob.getString("Data");
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {

			} else {
			}
		}

	}

	private class FindPwdTask extends AsyncTask<String, String, String> {

		private String msg;
		/**
		 * Kept so onPostExecute can hand the checked number to the reset screen.
		 */
		private String mobile;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(BackPwdActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			// The network was found unavailable in onPreExecute, so no request is made.
			if (!flag)
				return "n";
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			mobile = params[0];
			try {
				String json = HttpTool.postHttp("API/User/CheckMobileExist",map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				Intent intent = new Intent(BackPwdActivity.this,ResetPwdActivity.class);
				// ResetPwdActivity receives the number under the "mobile" extra.
				intent.putExtra("mobile", mobile);
				startActivity(intent);
				// Finishing removes this screen, so going back from the reset screen does not
				// return here.
				finish();
				overridePendingTransition(R.anim.translate_in_back,R.anim.translate_out_back);
			} else {
				MyToast.show(BackPwdActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Unregistering stops SMSSDK from delivering callbacks to this destroyed activity.
        SMSSDK.unregisterEventHandler(eh);  //销毁短信回调接口
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard that may still be open for the code field.
        imm.hideSoftInputFromWindow(code_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
