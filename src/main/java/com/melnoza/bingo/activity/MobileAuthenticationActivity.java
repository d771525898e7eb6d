/*
 * Lets the signed-in user replace the bound mobile number after an SMS verification round. getCode
 * starts a one-second countdown on the handler and asks SMSSDK for a code. The registered
 * EventHandler turns SDK results into message codes for the handler. The handler shows toasts or,
 * once a submitted code is confirmed, starts ResetMobileTask with the number typed in mobile_et.
 * That task posts the new number to the server and, on success, updates Common.currUser and the
 * masked label. The countdown state in time is shared by the handler, getCode and the task.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Context;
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
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileAuthenticationActivity extends Activity {

	private TextView dock_center_tv;// 标题
	private ImageView dock_left_iv;// 左侧图片
	private LinearLayout common_progressbar;// 进度条
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	private EditText mobile_et;// 手机
	private TextView mobile_tv;// 手机
	private EditText code_et;// 验证码
	private Button code_but;// 获取

	private EventHandler eh;

	/**
	 * Message codes that the SDK callback posts to the handler; 1 is the countdown tick and 4
	 * marks any failed SDK result.
	 */
	private int SEND_CODE=10;
	private int BIJIAO_CODE=11;
	/**
	 * Seconds left on the resend countdown; only the handler decrements it, and getCode and
	 * ResetMobileTask reset it.
	 */
	private int time = 60;// 剩下多少秒
	private String getcode;

	/**
	 * All view changes caused by SDK results go through here so they run on the main thread. For
	 * what == 1, each tick decrements time and schedules the next tick one second later while time
	 * stays positive. At 0 the button is re-enabled. For example, starting from 60 the label reads
	 * 59 down to 1, and the sixtieth tick restores the button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				time--;
				if (time > 0) {
					code_but.setText(String.valueOf(time) + "秒后重新获取");
					handler.sendEmptyMessageDelayed(1, 1000);
				} else if (time == 0) {
					getcode = "";
					code_but.setText("获取验证码");
					code_but.setClickable(true);
				}
			} else if(msg.what==SEND_CODE){
				MyToast.show(MobileAuthenticationActivity.this, "验证码已发送", Toast.LENGTH_SHORT);
			}else if(msg.what==BIJIAO_CODE){
				// Reached only after SMSSDK reports the submitted code as verified, so the server
				// update happens only for a confirmed code.
				new ResetMobileTask().execute(new String[]{mobile_et.getText().toString().trim()});
			}else if(msg.what==4){
				MyToast.show(MobileAuthenticationActivity.this, "验证码错误", Toast.LENGTH_SHORT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_authentication);
		// Must run before registerEventHandler and before any code request or submission below.
		SMSSDK.initSDK(this,Common.SMSAPP_ID,Common.SMSAPP_SECRET);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("修改手机");
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		mobile_et = (EditText) findViewById(R.id.et_mobile_authentication_mobile);
		mobile_tv = (TextView) findViewById(R.id.tv_mobile_authentication_mobile);
		code_et = (EditText) findViewById(R.id.et_mobile_authentication_code);
		code_but = (Button) findViewById(R.id.but_mobile_authentication);

		String mobile=Common.currUser.getMobile();
		// Keeps the first three characters and everything from index 7, masking indices 3 to 6.
		// For example, 13812345678 becomes 138****5678. The stored number needs at least 7
		// characters.
		mobile=mobile.substring(0, 3) + "****" + mobile.substring(7);
		mobile_tv.setText(mobile);
		eh=new EventHandler(){

			@Override
			public void beforeEvent(int arg0, Object arg1) {
				super.beforeEvent(arg0, arg1);
			}

			@Override
			public void afterEvent(int event, int result, Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event ==  SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){//提交验证码成功
						handler.sendEmptyMessage(BIJIAO_CODE);
					}else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
						handler.sendEmptyMessage(SEND_CODE);
					}
				}else{
					// Any result other than complete, for either event, is reported as a wrong
					// code; in that case data holds the error.
					handler.sendEmptyMessage(4);
					((Throwable) data).printStackTrace();
				}
			}};
		// Paired with unregisterEventHandler in onDestroy, so the SDK drops its reference to this
		// activity when it closes.
		SMSSDK.registerEventHandler(eh); //注册短信回调
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eh);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(code_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void clickLeft(View view) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	/**
	 * Checks the new number and the code, then hands the code to SMSSDK; the reset itself happens
	 * later, when BIJIAO_CODE arrives. The code is checked against the currently bound number,
	 * while mobile_et holds the number that will replace it.
	 */
	public void submit(View view){
		String mobile=mobile_et.getText().toString();
		if(TextUtils.isEmpty(mobile)){
			MyToast.show(this, "请输入手机号", Toast.LENGTH_SHORT);
			return;
		}else if(!Utils.isMobileNO(mobile)){
			MyToast.show(this, "请输入正确的手机号", Toast.LENGTH_SHORT);
			return;
		}
		String code=code_et.getText().toString();
		if(TextUtils.isEmpty(code)){
			MyToast.show(this, "验证码不能为空", Toast.LENGTH_SHORT);
			return;
		}
		SMSSDK.submitVerificationCode("86", Common.currUser.getMobile(), code.trim());
	}

	// 获取验证码
	public void getCode(View view) {
		if (Utils.isOpenNetwork(getApplicationContext())) {
			// The countdown is reset and the button disabled before the first tick; that tick is
			// sent at once, so the label shows 59 immediately.
			time = 60;
			code_but.setClickable(false);
			handler.sendEmptyMessage(1);
			SMSSDK.getVerificationCode("86", Common.currUser.getMobile());
		} else {
			MyToast.show(this,"当前网络不可用", Toast.LENGTH_SHORT);
		}

	}
	// 发送验证码
	private class Code extends AsyncTask<String, String, String> {
		private String msg = "获取验证码失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays "n" on any exception or on a status other than "y"; on success the server's
			// Data value is stored in the shared getcode field.
			String result = "n";
			Map<String, String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			try {
				String json = HttpTool.postHttp("API/User/SendCodeMessage", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					getcode = ob.getString("Data");
					result = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {
				
			}
		}
	}

	// 重新绑定手机
	private class ResetMobileTask extends AsyncTask<String, String, String> {
		/**
		 * Set in onPreExecute when offline, otherwise taken from the server reply; it is shown as
		 * the failure toast.
		 */
		private String msg;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Being offline is only recorded here, so doInBackground can skip the request; the
			// spinner is still shown and is hidden again in onPostExecute.
			if (!Utils.isOpenNetwork(MobileAuthenticationActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";
			Map<String, String> map = new HashMap<String, String>();
			map.put("UserId", String.valueOf(Common.currUser.getId()));
			map.put("newMobile", params[0]);// 新的号码
			try {
				String json = HttpTool.postHttp("API/UserCenter/ResetMobile", map);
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
			// The spinner is hidden only while its animation is still running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(MobileAuthenticationActivity.this, "修改成功",
						Toast.LENGTH_SHORT);
				// The stored number is read from mobile_et when the task finishes, not taken from
				// the value that was sent.
				Common.currUser.setMobile(mobile_et.getText().toString());
				String mobile=Common.currUser.getMobile();
				mobile=mobile.substring(0, 3) + "****" + mobile.substring(7);
				mobile_tv.setText(mobile);
				mobile_et.setText("");
				code_et.setText("");
				// Setting time to 1 and sending one tick makes the handler drop it to 0 and
				// restore the button at once, which ends the countdown on both outcomes.
				time = 1;// 关闭倒计时
				handler.sendEmptyMessage(1);
			}else {
				MyToast.show(MobileAuthenticationActivity.this, msg,
						Toast.LENGTH_SHORT);
				time = 1;// 关闭倒计时
				handler.sendEmptyMessage(1);
			}
		}
	}
}
