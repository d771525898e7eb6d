/*
 * Lets a user set a new password for the account identified by the "mobile" extra, reusing the
 * change-password layout with the current-password row hidden. modifyPwd checks that both
 * new-password fields are filled and match. modifyPwdTask then sends the mobile number and an MD5
 * hash of the new password to the server in the background while a spinner runs. On success the
 * screen closes; otherwise the server's message, or a fallback text, is toasted.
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
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPwdActivity extends Activity{
	private EditText currPwd_et,newPwd_et,againPwd_et;
	private TextView currPwd_tv;
	private String mobile;
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd);
		// Read once here and sent unchanged with the request.
		mobile=getIntent().getStringExtra("mobile");
		dock_left_iv=(ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv=(TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("重置密码");
		
		// The layout's current-password label and field are hidden because a reset asks only for
		// the new password twice.
		currPwd_tv=(TextView) findViewById(R.id.tv_current_pwd);
		currPwd_tv.setVisibility(View.GONE);
		currPwd_et=(EditText) findViewById(R.id.et_modify_pwd_currpwd);
		currPwd_et.setVisibility(View.GONE);
		newPwd_et=(EditText) findViewById(R.id.et_modify_pwd_newpwd);
		againPwd_et=(EditText) findViewById(R.id.et_modify_pwd_againpwd);
		
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard, which could otherwise stay up after this screen is gone.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(againPwd_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * The checks run in order and stop at the first failure: empty new password, then empty
	 * confirmation, then a mismatch. Only matching entries start the task.
	 */
	public void modifyPwd(View view){
		String newpwd = newPwd_et.getText().toString();
		if (TextUtils.isEmpty(newpwd)) {
			MyToast.show(ResetPwdActivity.this, "请输入您的新密码", Toast.LENGTH_SHORT);
		} else {
			String againpwd = againPwd_et.getText().toString();
			if (TextUtils.isEmpty(againpwd)) {
				MyToast.show(ResetPwdActivity.this, "请再次输入新密码", Toast.LENGTH_SHORT);
			} else {
				if (!newpwd.equals(againpwd)) {
					MyToast.show(ResetPwdActivity.this, "新密码两次不一致", Toast.LENGTH_SHORT);
				} else {
					new modifyPwdTask().execute(newpwd);
				}
			}
		}
	}
	
	private class modifyPwdTask extends AsyncTask<String, String, String> {
		/**
		 * Fallback text kept when the request fails before the server's Msg is read, for example
		 * on a parse error; it is replaced by the no-network text when offline.
		 */
		String msg = "修改失败";
		boolean flag = true;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ResetPwdActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);
				// The password goes into the request as its MD5 digest, under the key "password".
				map.put("password", MD5.getMD5(params[0]));
				try {
					String json = HttpTool.postHttp("API/User/FindPassword", map);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// Msg is read after Status, so a response without Msg throws, returns "n" and
					// shows the fallback text even if the status was "y".
					msg = ob.getString("Msg");
					if ("y".equals(status)) {
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "n";
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(ResetPwdActivity.this, "密码修改成功", Toast.LENGTH_SHORT);
				// clickLeft ignores its argument, so null is passed; this closes the screen with
				// the backward animation.
				clickLeft(null);
			} else if ("n".equals(result)) {
				MyToast.show(ResetPwdActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
}
