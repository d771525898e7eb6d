/*
 * Runs a phone-number sign-up screen: the user requests an SMS code, fills in the password fields,
 * and registration is posted to the server only after SMSSDK reports that the code matched. Layout
 * click handlers (getCode, clickRegister, clickTab and others) start the steps, while SMSSDK
 * results arrive in the EventHandler and go as message codes to the Handler, which runs the
 * countdown, shows the error toast or starts the Register task. The selected tab index currIndex
 * sets the group_id sent and whether a protocol dialog must be accepted first, and type with
 * assetid and assetname attaches a Sina or WeChat account. A successful Register saves the user
 * locally, creates a chat account named by the server's Data value and closes the screen.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends Activity {

	/**
	 * 请输入手机号码
	 */
	private EditText mobile_et;
	/**
	 * 请输入密码
	 */
	private EditText pwd_et;
	/**
	 * 重复输入的密码
	 */
	private EditText again_pwd_et;
	/**
	 * 验证码
	 */
	private EditText code_et;
	/**
	 * Loading overlay, shown with its frame animation only while the Register task runs.
	 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Overlay revealed by message 9 after the intro animation; the back key and either of its two
	 * buttons hide it again.
	 */
	private RelativeLayout jiantou;
	/**
	 * 第三方登录时候的参数
	 */
	private String assetname;
	private String assetid;
	/**
	 * -1 表示新浪微博等都没有 1 新浪 2微信
	 */
	private int type = -1;

	private EventHandler eh;
	/**
	 * Handler消息码
	 */
	private int SEND_CODE = 10;
	private int BIJIAO_CODE = 11;

	private boolean CODE_RIGHT = false;
	/** 提交验证码时的手机号: 验证通过的是它, 不是之后输入框里的号码 */
	private String code_mobile;

	/**
	 * 验证码 60秒
	 */
	private int time = 60;
	/**
	 * 获取验证码按钮
	 */
	private Button register_code_but;
	/**
	 * 服务器返回的验证码
	 */
	private String getcode;

	/** 滚动条偏移量 */
	private int offset = 0;
	/** 滚动条当前位置 */
	private int currIndex = 0;
	/** 抖动动画 */
	private Animation shake;
	/** 滚动条 */
	private View register_slider;
	private ScrollView register_sv;
	/**
	 * Set once the user accepts the protocol dialog on tab 1, so later submits skip the dialog; a
	 * failed verification (message 4) resets it.
	 */
	private boolean clickAgree = false;

	/**
	 * 分类标签
	 */
	private List<TextView> list = new ArrayList<>();

	/**
	 * Created on the main thread, so every message runs there; this is how SMSSDK callbacks reach
	 * the views. Codes: 1 ticks the countdown, BIJIAO_CODE starts registration, 4 reports a wrong
	 * code, 9 shows the overlay.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				register_sv.setVisibility(View.VISIBLE);
				ViewPropertyAnimator.animate(register_sv).setDuration(2000);
				ViewPropertyAnimator.animate(register_sv).rotationYBy(180);
			} else if (msg.what == 1) {
				// getCode sets time to 60 and sends the first tick at once, so the button first
				// reads 59 and then counts down one per second.
				time = time - 1;
				if (time > 0) {
					register_code_but.setText(String.valueOf(time) + "秒后重新获取");
					// Re-posting itself each second keeps the countdown going until time reaches
					// 0.
					handler.sendEmptyMessageDelayed(1, 1000);
				} else if (time == 0) {
					// At zero the stored server code is cleared and the button becomes clickable
					// again, so a new code can be requested.
					getcode = "";
					register_code_but.setText("获取验证码");
					register_code_but.setClickable(true);
				}
			} else if (msg.what == SEND_CODE) {
				// 验证码已发送，无需处理
			} else if (msg.what == BIJIAO_CODE) {
				// Tab index 0 or 1 becomes group_id 1 or 2. The number is the one the code was
				// verified against, but the password is read from the field now.
				new Register().execute(String.valueOf(currIndex + 1), code_mobile, pwd_et.getText()
						.toString().trim());
			} else if (msg.what == 4) {
				// Clearing the flag makes the protocol dialog on tab 1 appear again on the next
				// attempt.
				clickAgree = false;
				MyToast.show(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT);
			} else if (msg.what == 9) {
				jiantou.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Must run before the event handler is registered and before any code is requested or
		// submitted.
		SMSSDK.initSDK(this, Common.SMSAPP_ID,Common.SMSAPP_SECRET);
		// With no extra, type stays -1 and no third-party name or id is read.
		type = getIntent().getIntExtra("type", -1);
		if (type != -1) {
			assetname = getIntent().getStringExtra("name");
			assetid = getIntent().getStringExtra("id");
		}
		initView();
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		mobile_et = (EditText) findViewById(R.id.et_mobile);
		pwd_et = (EditText) findViewById(R.id.et_pwd);
		again_pwd_et = (EditText) findViewById(R.id.et_again_pwd);
		code_et = (EditText) findViewById(R.id.et_code);
		// When the code field loses focus holding four characters while the number field is empty,
		// the number field shakes as a hint.
		code_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					EditText et = (EditText) v;
					if (et.getText().toString().length() == 4) {
						String mobile = mobile_et.getText().toString();
						if (TextUtils.isEmpty(mobile)) {
							mobile_et.startAnimation(shake);
						}
					}
				}
			}
		});
		register_code_but = (Button) findViewById(R.id.register_but_code);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		jiantou = (RelativeLayout) findViewById(R.id.jiantou);

		// Called back by SMSSDK for both requesting and submitting a code; it only posts messages
		// so the UI work happens on the main thread.
		eh = new EventHandler() {

			@Override
			public void beforeEvent(int arg0, Object arg1) {
				super.beforeEvent(arg0, arg1);
			}

			@Override
			public void afterEvent(int event, int result, Object data) {
				// Only a completed submit leads to registration; a completed request needs no
				// action.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						handler.sendEmptyMessage(BIJIAO_CODE);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						handler.sendEmptyMessage(SEND_CODE);
					}
				} else {
					// Any failed event, request or submit, shows the wrong-code toast, and data is
					// taken to be the Throwable.
					handler.sendEmptyMessage(4);
					((Throwable) data).printStackTrace();
				}
			}
		};
		// Paired with the unregister in onDestroy.
		SMSSDK.registerEventHandler(eh);

		TextView queren = (TextView) findViewById(R.id.dialog_queren);
		ImageView quxiao = (ImageView) findViewById(R.id.dialog_quxiao);
		// Both buttons only hide the overlay.
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jiantou.setVisibility(View.GONE);
			}
		});
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jiantou.setVisibility(View.GONE);
			}
		});
	}

	private void showAlterDialog() {
		// Builds its own dialog from the alert layout; each button hides the overlay and dismisses
		// it.
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View
				.inflate(RegisterActivity.this, R.layout.dialog_register_alert,
						null);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		ImageView quxiao = (ImageView) view.findViewById(R.id.dialog_quxiao);
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jiantou.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jiantou.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		// Only the two buttons or the back key close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back closes the overlay first and leaves the screen only when no overlay is showing.
		if (jiantou.getVisibility() == View.VISIBLE) {
			jiantou.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops SMSSDK from delivering results to this activity's handler after it is gone.
		SMSSDK.unregisterEventHandler(eh);
	}

	public void initView() {
		register_slider = findViewById(R.id.register_slider);
		// The slider is half of the screen width minus an 80dp margin: if that width comes to 840
		// px, offset is 420 and tab 1 starts at x = 420.
		float width = Utils.getScreenWidth(this)
				- Utils.dip2px(RegisterActivity.this, 80);
		offset = (int) (width / 2);
		register_slider.setLayoutParams(new LinearLayout.LayoutParams(offset,
				Utils.dip2px(RegisterActivity.this, 2)));
		list.add((TextView) findViewById(R.id.register_tv_category_1));
		list.add((TextView) findViewById(R.id.register_tv_category_2));
		register_sv = (ScrollView) findViewById(R.id.register_sv);
		register_sv.setVisibility(View.GONE);
		// A 5 ms turn of 60 degrees on the hidden view; its end fires the listener below with tag
		// 0, which starts the visible part.
		ViewPropertyAnimator.animate(register_sv).setDuration(5);
		ViewPropertyAnimator.animate(register_sv).rotationYBy(60);
		register_sv.setTag(0);
		// The tag records the phase: 0 fades the view in and turns it back 60 degrees, 1 shakes it
		// sideways, 2 does nothing further.
		ViewPropertyAnimator.animate(register_sv).setListener(
				new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						// This listener is attached to the view property animator, so the alpha
						// and translation animators started here do not call it.
						int id = Integer.valueOf(register_sv.getTag()
								.toString());
						if (id == 0) {
							register_sv.setVisibility(View.VISIBLE);
							register_sv.setTag(1);
							ViewPropertyAnimator.animate(register_sv)
									.setDuration(1000);
							// Alpha held at 0 for the first half of the second, then rising to 1.
							ObjectAnimator animator = ObjectAnimator.ofFloat(
									register_sv, "alpha", 0f, 0f, 1f);
							animator.setDuration(1000).start();
							ViewPropertyAnimator.animate(register_sv)
									.rotationYBy(-60);
						} else if (id == 1) {
							register_sv.setTag(2);
							ViewHelper
									.setPivotX(register_sv,
											register_sv.getWidth() / 2.0f);
							ViewHelper.setPivotY(register_sv,
									register_sv.getHeight() / 2.0f);
							// Shakes 50 px left and right about the centre pivot set above and
							// comes to rest where it started.
							ObjectAnimator animator = ObjectAnimator.ofFloat(
									register_sv, "translationX", 0, -50, 50, 0);
							animator.setDuration(1000).start();

						}
						// Each time the listener fires, the overlay is shown one second later.
						handler.sendEmptyMessageDelayed(9, 1000);
					}

					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
	}

	/**
	 * 注册点击事件
	 * 
	 * @param view
	 */
	public void clickRegister(View view) {
		String mobile = mobile_et.getText().toString();
		String pwd = pwd_et.getText().toString();
		String again_pwd = again_pwd_et.getText().toString();
		String code = code_et.getText().toString();

		// Checks run in order and stop at the first problem: empty fields shake, bad values show a
		// toast.
		if (TextUtils.isEmpty(mobile)) {
			mobile_et.startAnimation(shake);
		} else if (!Utils.isMobileNO(mobile)) {
			MyToast.show(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(pwd)) {
			pwd_et.startAnimation(shake);
		} else if (pwd.length() < 6 || pwd.length() > 12) {
			MyToast.show(RegisterActivity.this, "密码在6到12位", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(again_pwd)) {
			again_pwd_et.startAnimation(shake);
		} else if (!again_pwd.equals(pwd)) {
			MyToast.show(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(code)) {
			code_et.startAnimation(shake);
		} else {
			if (Utils.isOpenNetwork(getApplicationContext())) {
				// Tab 1 needs the protocol accepted; the code is submitted only from the dialog's
				// agree button.
				if (currIndex == 1 && !clickAgree) {
					final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
					View view1 = View.inflate(RegisterActivity.this,
							R.layout.dialog_protocol, null);
					TextView agree_btn = (TextView) view1
							.findViewById(R.id.btn_agree);
					agree_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickAgree = true;
							// Records the number now, so registration uses the number the code was
							// submitted for.
							code_mobile = mobile_et.getText().toString().trim();
							SMSSDK.submitVerificationCode("86", code_mobile, code_et
									.getText().toString().trim());
							dialog.dismiss();
						}
					});
					dialog.setContentView(view1);
					dialog.show();
				} else {
					// Country code 86 is sent with every request and submit here.
					code_mobile = mobile.trim();
					SMSSDK.submitVerificationCode("86", code_mobile, code_et
							.getText().toString().trim());
				}
			} else {
				MyToast.show(RegisterActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 点击分类标签事件
	 * 
	 * @param view
	 */
	public void clickTab(View view) {
		// The tab's tag gives its index, 0 or 1, which also indexes list.
		int item = Integer.valueOf(view.getTag().toString());
		Animation animation = new TranslateAnimation(currIndex * offset, item
				* offset, 0, 0);
		// Keeps the slider at the new tab after the animation instead of jumping back.
		animation.setFillAfter(true);
		animation.setDuration(300);
		register_slider.startAnimation(animation);
		list.get(currIndex).setTextColor(Color.WHITE);
		currIndex = item;
		list.get(currIndex).setTextColor(
				getResources().getColor(R.color.common_green));
	}

	/**
	 * 去登陆界面
	 * 
	 * @param view
	 */
	public void clickLogin(View view) {
		clickLeft(null);
	}

	/**
	 * 清除密码
	 * 
	 * @param view
	 */
	public void clear(View view) {
		// Tag 1 clears the password field; any other tag clears the repeat field.
		if (Integer.parseInt(view.getTag().toString()) == 1) {
			pwd_et.setText("");
		} else {
			again_pwd_et.setText("");
		}
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void clickLeft(View view) {
		this.finish();
		// Sets the exit animation right after finish.
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	/**
	 * 获取验证码
	 * 
	 * @param view
	 */
	public void getCode(View view) {
		String mobile = mobile_et.getText().toString().trim();
		if (TextUtils.isEmpty(mobile)) {
			mobile_et.startAnimation(shake);
		} else if (!Utils.isMobileNO(mobile)) {
			MyToast.show(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT);
		} else {
			if (Utils.isOpenNetwork(getApplicationContext())) {
				// Resets the counter and disables the button so a second request cannot start
				// while the countdown runs.
				time = 60;
				register_code_but.setClickable(false);
				handler.sendEmptyMessage(1);
				SMSSDK.getVerificationCode("86", mobile);
			} else {
				MyToast.show(RegisterActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 获取验证码
	 * 
	 */
	private class Code extends AsyncTask<String, String, String> {

		/**
		 * Replaced by the server's Msg once a response is parsed.
		 */
		private String msg= "获取验证码失败";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if the request or parsing throws, otherwise "y" or "n" from Status.
			String m = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			try {
				String json = HttpTool.postHttp("API/User/SendCodeMessage", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg= ob.getString("Msg");
				// On success the server's code is kept in getcode for the activity.
				if ("y".equals(status)) {
					getcode = ob.getString("Data");
					m = "y";
				}else{
					m = "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return m;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * 注册请求
	 * 
	 */
	private class Register extends AsyncTask<String, String, String> {
		private String msg= "注册失败";

		private String IM="";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在注册中...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			String m= null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("group_id", params[0]);
			map.put("mobile", params[1]);
			// The password is sent as its MD5 hash, while the local record below gets the plain
			// text.
			map.put("password", MD5.getMD5(params[2]));
			// Type 1 adds the Sina fields and type 2 the WeChat fields; any other value sends
			// neither.
			if (type != -1) {
				if (type == 1) {
					map.put("sinaid", assetid);
					map.put("sinaname", assetname);
				} else if (type == 2) {
					map.put("wechatid", assetid);
					map.put("wechatname", assetname);
				}
			}
			try {
				String json = HttpTool.postHttp("API/User/Register", map);
				JSONObject ob = new JSONObject(json);
				String status =  ob.getString("Status");
				msg=  ob.getString("Msg");

				if("y".equals(status)) {
					IM = ob.getString("Data");
					// Saved with isLogin false, so the account is stored but not marked as signed
					// in.
					UserEntity entity = new UserEntity(params[1], params[2]);
					entity.setisLogin(false);
					UserEntity.saveToLocal(entity);
					m = "y";
				}else{
					m = "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A network or JSON failure counts as "n", so the screen stays open and the
				// default message shows.
				m = "n";
			}
			return m;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			MyToast.show(RegisterActivity.this, msg, Toast.LENGTH_SHORT);
			if ("y".equals(result)) {
				// The chat account is created off the main thread, using the server's Data value
				// as both name and password; a failure there is only printed.
				new Thread(new Runnable() {
					public void run() {
						try {
							EMChatManager.getInstance().createAccountOnServer(IM, IM);
						} catch (EaseMobException e) {
							 e.printStackTrace();
						}
					}
				}).start();
				// The screen closes at once without waiting for the chat account call.
				clickLeft(null);
			}
		}
	}
}
