/*
 * Lets the signed-in user set a safety code after confirming their phone through an SMS
 * verification code. getCode starts a 60-second countdown on the code button and asks the SMS SDK
 * to text the user's mobile. submit checks the form and asks the SDK to verify the typed code. The
 * SDK callback eh turns each result into a message for handler. On a passed check, handler hashes
 * the safety code and starts SetupSafetyCode, which posts it to the server, then saves it on
 * Common.currUser and opens the withdrawal screen.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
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
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设置安全码
 */
public class SetupSafetyCodeActivity extends Activity {

	private TextView dock_center_tv;
	private ImageView dock_left_iv;

	private EditText mobile_et;//手机号码
	private EditText yanzhengma_et;//验证码
	private EditText safety_code_et;//安全码
	private EditText safety_code_again_et;//再次输入安全码
	private Button code_but;
	private Button submit_but;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	private EventHandler eh;
	//网络请求
	private int SEND_CODE = 10;
	private int BIJIAO_CODE = 11;
	
	//验证码
	private String getcode;
	//获取验证码倒时计
	private int time = 60; //秒
	
	/**
	 * Created as a field, so it runs on the UI thread and can touch views even when the SDK calls
	 * afterEvent on another thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				// getCode sets time to 60 and sends the first message at once, so the button first
				// shows 59 seconds, then counts down once per second.
				time --;
				if(time > 0){
					code_but.setText(time + "秒后重新获取");
					//循环通知执行 
    				handler.sendEmptyMessageDelayed(1, 1000);//1秒钟后通知（handler）执行更新
				}else if(time == 0){
					// At zero the countdown stops rescheduling itself, clears any stored code and
					// lets the button be pressed again.
					getcode = "";
					code_but.setText("获取验证码");
					code_but.setClickable(true);
				}
			}else if(msg.what == SEND_CODE){
				//验证码已发送，无需处理
			}else if(msg.what == BIJIAO_CODE){
				// The server gets a hash, not the raw code: the first MD5 result from index 16 on,
				// hashed again. The input is trimmed here but not when submit compares the two
				// entries.
				String paycode = MD5.getMD5(MD5.getMD5(safety_code_et.getText().toString().trim()).substring(16));
				new SetupSafetyCode().execute(paycode);
				
			}else if(msg.what == 4){
				MyToast.show(SetupSafetyCodeActivity.this, "验证码错误", Toast.LENGTH_SHORT);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_safety_code);
		
		//初始化短信验证SDK
		SMSSDK.initSDK(this, Common.SMSAPP_ID, Common.SMSAPP_SECRET);
		
		initView();
	}
	
	private void initView(){
		dock_left_iv = (ImageView)findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView)findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("设置安全码");
		//进度条
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// 通过AnimationDrawable类的引用来调用背景图片
		animationDrawable = (AnimationDrawable)common_progress_iv.getBackground();
		
		mobile_et = (EditText)findViewById(R.id.et_setup_safety_code_mobile);
		mobile_et.setInputType(InputType.TYPE_NULL);
		// Assumes the stored mobile has at least 7 characters. Only the first three and the part
		// from index 7 on are shown.
		String phone = Common.currUser.getMobile();
		//隐藏手机号中间四位
		phone = phone.substring(0, 3) + "****" + phone.substring(7);
		mobile_et.setText(phone);
		yanzhengma_et = (EditText)findViewById(R.id.et_setup_safety_code_code);
		safety_code_et = (EditText)findViewById(R.id.et_setup_safety_code);
		safety_code_again_et = (EditText)findViewById(R.id.et_setup_safety_code_again);
		code_but = (Button)findViewById(R.id.but_setup_safety_code_code);
		submit_but = (Button)findViewById(R.id.but_setup_safe_submit);
		submit_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
        //创建EventHandler对象
        eh = new EventHandler(){
			@Override
			public void beforeEvent(int event, Object data) {
				super.beforeEvent(event, data);
			}

            @Override
            public void afterEvent(int event, int result, Object data) {
            	// A complete result on the verify event moves on to saving the code; a complete
            	// result on the send event needs no action. Any other result is treated as a
            	// failure and shows the wrong-code toast.
            	if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) { // 验证码校验通过
						handler.sendEmptyMessage(BIJIAO_CODE);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) { // 获取验证码
						handler.sendEmptyMessage(SEND_CODE);
					}
				} else {
					handler.sendEmptyMessage(4);
					((Throwable) data).printStackTrace();
				}
            }
        };
        //注册回调监听接口
        SMSSDK.registerEventHandler(eh); 
	}
	
	//销毁的时候要注销这个监听
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销回调接口registerEventHandler必须和unregisterEventHandler配套使用，否则可能造成内存泄漏。
		SMSSDK.unregisterEventHandler(eh);
	}
	
	/**
	 * Checks run in this order and stop at the first failure: verification code, safety code,
	 * repeated safety code, then whether the two entries match. Only a form that passes all four
	 * reaches the SDK, which answers through eh.
	 */
	public void submit(){
		String yanzhengma = yanzhengma_et.getText().toString();
        if (TextUtils.isEmpty(yanzhengma)) {
			MyToast.show(this, "验证码不能为空", Toast.LENGTH_SHORT);
        }else {
        	String safety_code = safety_code_et.getText().toString();
        	if(TextUtils.isEmpty(safety_code)){
        		MyToast.show(this, "请输入安全码", Toast.LENGTH_SHORT);
        	}else {
        		String safety_code_again = safety_code_again_et.getText().toString();
            	if(TextUtils.isEmpty(safety_code_again)){
            		MyToast.show(this, "请再次输入安全码", Toast.LENGTH_SHORT);
            	}else if(!safety_code.equals(safety_code_again)){
            		MyToast.show(this, "两次输入的安全码不一致", Toast.LENGTH_SHORT);
            	}else  {
            		//提交验证码，校验是否正确
    				SMSSDK.submitVerificationCode("86", Common.currUser.getMobile(), yanzhengma.trim());
            	}
			}
		}
	}
	
	
	public void clickLeft(View v){
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
	
	
	
	/**
	 * Disabling the button stops a second request while the countdown runs; handler enables it
	 * again when time reaches 0. With no network, nothing is sent and the button stays usable.
	 */
	public void getCode(View v){
		if(Utils.isOpenNetwork(getApplicationContext())){
    		time = 60;
			code_but.setClickable(false);
    		handler.sendEmptyMessage(1);
    		
    		//发送验证码
			SMSSDK.getVerificationCode("86", Common.currUser.getMobile());
			
		}else {
			MyToast.show(this, "当前网络不可用", Toast.LENGTH_SHORT);
		}
	}
	
	/*发送验证码*/
	private class Code extends AsyncTask<String, String, String>{

		private String msg = "获取验证码失败";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "n";
			JSONObject ob = null;
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			try {
				String str = HttpTool.postHttp("API/User/SendCodeMessage", map);
				ob = new JSONObject(str);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if("y".equals(status)){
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
		}
	}
	
	/*设置安全码*/
	private class SetupSafetyCode extends AsyncTask<String, String, String>{
		
		private String msg;
		private String safeCode;
		private boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is still shown when offline, so onPostExecute can hide it again and show
			// the no-network message.
			if(!Utils.isOpenNetwork(SetupSafetyCodeActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			
			String result = "n";
			JSONObject ob = null;
			HashMap<String,String> map = new HashMap<String, String>();
			safeCode = params[0];
			// The endpoint gets the current user's id plus the hash passed in from handler.
			map.put("UserId", Common.currUser.getId()+"");
			map.put("safecode",params[0]);
			try {
				String str = HttpTool.postHttp("API/UserCenter/SetSafeCode", map);
				LogUtil.i(str);
				ob = new JSONObject(str);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if("y".equals(status)){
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
			// The progress view is hidden only while its animation is running, which onPreExecute
			// always starts.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if("y".equals(result)){
				// The local user keeps the same hashed value that was sent, and it is saved so
				// later screens see that a safety code is set.
				Common.currUser.setSafecode(safeCode);
				UserEntity.saveToLocal(Common.currUser);
				MyToast.show(SetupSafetyCodeActivity.this, "安全码设置成功", Toast.LENGTH_SHORT);
				Intent intent = new Intent(SetupSafetyCodeActivity.this, IWantWithdrawalsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				finish();
			}else {
				MyToast.show(SetupSafetyCodeActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	
}
