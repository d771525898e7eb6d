/*
 * Verifies the user's safety code with the server and, on success, moves to a next screen chosen
 * by the "index" extra. submit hashes the typed code together with an hour stamp and the current
 * user's id and amount, then runs GetSafetyCode with the amount and that code. The task posts them
 * off the main thread and, when the status is "y", sends index to handler, which opens the
 * matching screen and finishes this one. onPreExecute shows the progress overlay and onPostExecute
 * hides it again. The activity reads Common.currUser but never changes it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SafetyCodeActivity extends Activity {
	private EditText safety_code_et;// 填写安全码
	private LinearLayout common_progressbar;// 进度条
	private ImageView common_progress_iv;// 进度条动画
	private TextView common_progress_tv;// 进度条提示
	private AnimationDrawable animationDrawable;// 进度条动画面
	private TextView setup_safety_code_tv;
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	/**
	 * Taken from the launching intent, or -1 if absent; it becomes the handler message id, and
	 * only 0, 1 and 2 lead to another screen.
	 */
	private int index;
	/**
	 * Runs on the main thread; each case finishes this activity after starting the next one, so
	 * going back skips this screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent intent11 = new Intent(SafetyCodeActivity.this,
						OrderPaymentActivity.class);
				SafetyCodeActivity.this.startActivity(intent11);
				SafetyCodeActivity.this.finish();
				break;
			case 1:
				// 缴纳保证金
				if (Common.currUser.getDeposit() == 0) {
					// A deposit of 0 opens the deposit payment screen; any other value opens the
					// deposit-done screen.
					Intent intent2 = new Intent(SafetyCodeActivity.this,
							BZJActivity.class);
					SafetyCodeActivity.this.startActivity(intent2);
				} else {
					Intent intent2 = new Intent(SafetyCodeActivity.this,
							BZJOKActivity.class);
					SafetyCodeActivity.this.startActivity(intent2);
				}
				SafetyCodeActivity.this.finish();
				break;
			case 2:// VIP
				Intent intent = new Intent(SafetyCodeActivity.this,
						VIPActivity.class);
				SafetyCodeActivity.this.startActivity(intent);
				SafetyCodeActivity.this.finish();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safety_code);
		index = getIntent().getIntExtra("index", -1);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the soft keyboard that the code field may have opened.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(safety_code_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 初始化控件
	private void initView() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("安全码验证");
		safety_code_et = (EditText) findViewById(R.id.et_safety_code);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// 实例化动画执行面
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The cast holds because loading_image was set as the background just above; onPreExecute
		// and onPostExecute start and stop this object.
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		setup_safety_code_tv = (TextView) findViewById(R.id.tv_setup_safety_code);
		setup_safety_code_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored code counts as set unless it is empty or the literal text "null"; only
				// then is the setup screen kept from opening.
				if(!TextUtils.isEmpty(Common.currUser.getSafecode())&&!"null".equals(Common.currUser.getSafecode())){
					MyToast.show(SafetyCodeActivity.this, "您已有安全码", Toast.LENGTH_SHORT);
				}else{
					Intent intent = new Intent(SafetyCodeActivity.this,
							SetupSafetyCodeActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			}
		});
	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	};

	/**
	 * 提交验证
	 */
	public void submit(View view) {
		String safety_code = safety_code_et.getText().toString();
		if (TextUtils.isEmpty(safety_code)) {
			MyToast.show(this, "安全码不能为空", Toast.LENGTH_SHORT);
		} else {
			// Only an empty stored code is rejected here.
			if(TextUtils.isEmpty(Common.currUser.getSafecode())){
				MyToast.show(this, "您还未设置安全码", Toast.LENGTH_SHORT);
			}else{
				// Hour precision means a code derived at 14:59 differs from one derived at 15:00.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
				LogUtil.i(sdf.format(new Date())+Common.currUser.getId()+Common.currUser.getAmount());
				// The typed code is hashed, the text after its first 16 characters is kept, and
				// that part is hashed again.
				safety_code = MD5.getMD5(MD5.getMD5(safety_code).substring(16));
					// The same double hash is applied to the hour stamp, user id, hashed code and
					// amount, joined in that order; reordering them changes the result.
					String code = MD5.getMD5(MD5.getMD5(sdf.format(new Date())+Common.currUser.getId()+safety_code+Common.currUser.getAmount()).substring(16));
				// The amount goes in as params[0] and the code as params[1], matching the keys
				// that doInBackground fills.
				new GetSafetyCode().execute(Common.currUser.getAmount(),code);
			}
		}
	}

	/**
	 * 验证安全码
	 *
	 */
	private class GetSafetyCode extends AsyncTask<String, String, String> {
		/**
		 * The server or offline message, which onPostExecute reads to pick a toast; it stays null
		 * if the request fails before Msg is read.
		 */
		private String msg;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Being offline does not cancel the task; it only marks the request to be skipped, and
			// the overlay is still shown briefly.
			if (!Utils.isOpenNetwork(SafetyCodeActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			// With no network this returns "n" at once, and because msg then holds the offline
			// text, the user sees the generic failure toast.
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");
			map.put("money", params[0]);
			map.put("IdentifyCode", params[1]);

			String json = null;
			// Any exception from the request or from JSON parsing is swallowed and falls through
			// to "n".
			try {
				json = HttpTool.postHttp("API/UserCenter/GetAttestationCode",
						map);
				LogUtil.i(json);
				JSONObject ob;
				ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// Only status "y" counts as success; any other status returns "n" with msg set
				// from the server.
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
			// The overlay is hidden only while the animation is running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				handler.sendEmptyMessage(index);
			} else {
				// Only this exact server message maps to the wrong-code toast; every other
				// failure, including a null msg, shows the generic one.
				if("验证码匹配有误".equals(msg)){
					MyToast.show(SafetyCodeActivity.this, "安全码错误",
							Toast.LENGTH_SHORT);
				}else{
					MyToast.show(SafetyCodeActivity.this, "安全码验证失败",
							Toast.LENGTH_SHORT);
				}
			}
		}

	}

}
