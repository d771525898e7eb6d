/*
 * Lets the signed-in user change their password. It reads the current, new and repeated passwords
 * and checks them on the device. It then MD5-hashes the current and new values and posts them,
 * with the user id from Common.currUser, from a background task. The task shows a loading overlay,
 * returns "y" or "n" to the UI thread, and on success closes the screen with a back slide. On
 * failure it toasts the task's msg text.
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
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class ModifyPwdActivity extends Activity{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;// 顶部标题文本
	private EditText currPwd_et,newPwd_et,againPwd_et;
	
	private LinearLayout common_progressbar;// 加载框
	private ImageView common_progress_iv;// 加载圈
	private TextView common_progress_tv;// 加载信息
	/**
	 * Taken once from the progress image's background, so the task can start it before the request
	 * and stop it afterwards.
	 */
	private AnimationDrawable animationDrawable;// 加载动画
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd);
		
		dock_left_iv=(ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		
		dock_center_tv=(TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("修改密码");
		
		//当前密码输入框
		currPwd_et = (EditText) findViewById(R.id.et_modify_pwd_currpwd);
		//新密码
		newPwd_et = (EditText) findViewById(R.id.et_modify_pwd_newpwd);
		//再次输入新密码
		againPwd_et = (EditText) findViewById(R.id.et_modify_pwd_againpwd);
		
		//加载框控件
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The cast holds only if loading_image inflates to an AnimationDrawable.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
		// Hides the soft keyboard using the window token of the repeat-password field.
		imm.hideSoftInputFromWindow(againPwd_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS) ;    
	}
	
	//返回上一界面
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
	
	//修改密码
	public void modifyPwd(View view){
		//当前密码
		String currpwd = currPwd_et.getText().toString();
		// Each check toasts and returns at once, so only the first failure is shown. For example,
		// if all three fields are empty, the user sees only the current-password prompt.
		if(TextUtils.isEmpty(currpwd)){
			MyToast.show(this, "请输入您的当前密码", Toast.LENGTH_SHORT);
			return;
		}
		//新密码
		String newpwd = newPwd_et.getText().toString();
		if(TextUtils.isEmpty(newpwd)){
			MyToast.show(this, "请输入您的新密码", Toast.LENGTH_SHORT);
			return;
		}
		//再次输入新密码
		String againpwd = againPwd_et.getText().toString();
		if(TextUtils.isEmpty(againpwd)){
			MyToast.show(this, "请再次输入新密码", Toast.LENGTH_SHORT);
			return;
		}
		// 判断当前密码和新密码(新密码不能与当前密码一致)
		if(currpwd.equals(newpwd)){
			MyToast.show(this, "新密码不能与当前密码一致", Toast.LENGTH_SHORT);
			return;
		}
		//新密码和确认密码必须输入的一致的
		if(!newpwd.equals(againpwd)){
			MyToast.show(this, "新密码两次不一致", Toast.LENGTH_SHORT);
			return;
		}
		//做修改密码的操作
		new modifyPwdTask().execute(new String[]{MD5.getMD5(currpwd),MD5.getMD5(newpwd)});
	}
	
	/** 修改密码 **/
	private class modifyPwdTask extends AsyncTask<String, String, String> {

		/**
		 * This default message is kept when the request or the JSON parsing throws. It is replaced
		 * by the network notice or by the server's Msg.
		 */
		String msg = "修改失败";
		/**
		 * False only when there is no network. The overlay still shows, but doInBackground skips
		 * the request and returns "n".
		 */
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ModifyPwdActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// 加载框显示
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("userId", Common.currUser.getId() + "");
			hashMap.put("oldPwd", params[0]);
			hashMap.put("newPwd", params[1]);
			
			try {
				// Any exception, such as I/O, bad JSON or a missing key, lands in the catch and
				// ends with "n".
				String msgStr = HttpTool.postHttp("API/SetUp/ModfiyPwd", hashMap);
				JSONObject ob = new JSONObject(msgStr);
				String status = ob.getString("Status");
				// Only an exact "y" status counts as success. Any other status takes the server's
				// Msg.
				if ("y".equals(status)) {
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden only while the animation runs. It was started in onPreExecute,
			// so this normally holds.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(ModifyPwdActivity.this, "修改成功,请重新登陆", Toast.LENGTH_SHORT);
				// Reuses back navigation. clickLeft ignores its view argument, so null is fine
				// here.
				clickLeft(null);
			} else if ("n".equals(result)) {
				MyToast.show(ModifyPwdActivity.this, msg, Toast.LENGTH_SHORT);
			}
		
		}

	}
}
