/*
 * Runs the withdrawal screen, where a user picks a bank card, enters an amount, a safety code and
 * an SMS code, and submits a withdrawal. getCode starts a 60-second countdown on the button and
 * asks SMSSDK to text a code to the current user's mobile. submit checks the fields, the balance
 * and the safety-code hash locally, then asks SMSSDK to verify the SMS code. Only a successful
 * verification, relayed through the SDK event handler to handler, launches WithdrawalsTask. On
 * server success, the shared Common.currUser balance is reduced and the screen closes.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.melnoza.bingo.entity.BankCardEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 我要提现页面
 */
public class IWantWithdrawalsActivity extends Activity{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private TextView money_tv;
	private EditText safy_code_et;
	private EditText bank_card_et;
	private EditText tixian_money_et;
	private EditText yanzhengma_et;
	/**
	 * Set only from the card-selection result; the card field's text is set at the same moment, so
	 * a non-empty card field in submit implies this is non-null.
	 */
	private BankCardEntity bankCardEntity;
	private Button code_but;
	private EventHandler eh;
	private int SEND_CODE = 10;
	private int BIJIAO_CODE = 11;
	/**
	 * Seconds left on the resend countdown; reset to 60 by each getCode call.
	 */
	private int time = 60;
	/**
	 * Written by the Code task on success and cleared to "" when the countdown reaches zero.
	 */
	private String getcode;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// getCode sets time to 60 and sends message 1 at once, so the button first shows
				// 59; after 59 more one-second ticks time hits 0, the chain of delayed messages
				// stops and the button becomes clickable again.
				time--;
				if (time > 0) {
					code_but.setText(String.valueOf(time) + "秒后"
							+ "重新获取");
					handler.sendEmptyMessageDelayed(1, 1000);

				} else if (time == 0) {
					getcode = "";
					code_but.setText("获取验证码");
					code_but.setClickable(true);
				}

			} else if (msg.what == SEND_CODE) {
				
			} else if (msg.what == BIJIAO_CODE) {
				// The arguments are in the order WithdrawalsTask reads them: amount as params[0],
				// card id as params[1], raw safety code as params[2].
				new WithdrawalsTask().execute(tixian_money_et.getText().toString(),String.valueOf(bankCardEntity.getID()),safy_code_et.getText().toString());
				
			}else if(msg.what == 4){
				// Message 4 is posted for any SDK event that does not complete, including a failed
				// send, so this toast also appears then.
				MyToast.show(IWantWithdrawalsActivity.this, "验证码错误", Toast.LENGTH_SHORT);
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_want_withdrawals);
		// Initialisation comes before registerEventHandler below and before any code request from
		// getCode.
		SMSSDK.initSDK(this, Common.SMSAPP_ID, Common.SMSAPP_SECRET);
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("我要提现");
		money_tv = (TextView) findViewById(R.id.tv_i_want_withdrawals_money);
		money_tv.setText("账户可用余额："+"￥"+Common.currUser.getAmount());
		
		//公共加载条的初始化
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		safy_code_et = (EditText) findViewById(R.id.et_i_want_withdrawals_saft_code);
		bank_card_et = (EditText) findViewById(R.id.et_i_want_withdrawals_bankcard);
		// TYPE_NULL stops keyboard input, so the field's text only ever comes from
		// onActivityResult.
		bank_card_et.setInputType(InputType.TYPE_NULL);
		bank_card_et.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IWantWithdrawalsActivity.this, BankcardAuthenticationActivity.class);
				intent.putExtra("select", 1);
				// Request code 100 is the one onActivityResult matches.
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		tixian_money_et = (EditText) findViewById(R.id.et_i_want_withdrawals_tixian_money);
		yanzhengma_et = (EditText) findViewById(R.id.et_i_want_withdrawals_yanzhengma);
		code_but = (Button) findViewById(R.id.but_yanzhengma);
		
		eh = new EventHandler() {
			@Override
			public void beforeEvent(int i, Object o) {
				super.beforeEvent(i, o);
			}

			@Override
			public void afterEvent(int event, int result, Object data) {
				// Results are not acted on here; they go to handler as messages, so the toast,
				// countdown and task launch run on the thread that created handler.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						handler.sendEmptyMessage(BIJIAO_CODE);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						handler.sendEmptyMessage(SEND_CODE);
					}
				}else {
					handler.sendEmptyMessage(4);
					((Throwable) data).printStackTrace();
				}
			}
		};
		SMSSDK.registerEventHandler(eh);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		SMSSDK.unregisterEventHandler(eh);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(yanzhengma_et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 with result code 500 and non-null data replaces the card; any other
		// result keeps the previous selection.
		if (requestCode == 100 && resultCode == 500 && data != null) {
			bankCardEntity = (BankCardEntity) data.getSerializableExtra("bankCard");
			bank_card_et.setText(bankCardEntity.getBankCard());
		}
	}
	
	/**
	 * Checks run in a fixed order and the first failure shows its toast and stops; only when every
	 * check passes is the SMS code sent for verification.
	 */
	public void submit(View view){
		//检验各个数据   提交提现申请
		String safy_code = safy_code_et.getText().toString();
		if(TextUtils.isEmpty(safy_code)){
			MyToast.show(IWantWithdrawalsActivity.this, "请输入安全码", Toast.LENGTH_SHORT);
		}else{
			String bankCard = bank_card_et.getText().toString();
			if(TextUtils.isEmpty(bankCard)){
				MyToast.show(IWantWithdrawalsActivity.this, "请选择银行卡", Toast.LENGTH_SHORT);
			}else{
				String money = tixian_money_et.getText().toString();
				if(TextUtils.isEmpty(money)){
					MyToast.show(IWantWithdrawalsActivity.this, "请输入提现金额", Toast.LENGTH_SHORT);
				}else if(!money.matches("\\d+\\.?\\d*|\\.\\d+")){
					MyToast.show(IWantWithdrawalsActivity.this, "请输入正确的提现金额", Toast.LENGTH_SHORT);
				}else{
					String code = yanzhengma_et.getText().toString();
					if(TextUtils.isEmpty(code)){
						MyToast.show(IWantWithdrawalsActivity.this, "验证码不能为空", Toast.LENGTH_SHORT);
					}else{
							// With a balance of "100.00" and an amount of "150", 100.0 < 150.0 and
							// the withdrawal is refused here.
							if(Double.parseDouble(Common.currUser.getAmount()) < Double.parseDouble(money)){
								MyToast.show(IWantWithdrawalsActivity.this, "账户余额不足", Toast.LENGTH_SHORT);
							}else{
								// The entered code is hashed, the hash is cut from index 16 on,
								// and that piece is hashed again; the result must equal the stored
								// safecode.
								if(! MD5.getMD5(MD5.getMD5(safy_code).substring(16)).equals(Common.currUser.getSafecode())){
									MyToast.show(IWantWithdrawalsActivity.this, "安全码验证错误", Toast.LENGTH_SHORT);
								}else{
									//进行验证码是否正确的校验
									SMSSDK.submitVerificationCode("86" , Common.currUser.getMobile(), code.trim());
								}
							}
					}
				}
			}
		}
	}
	
	/**
	 * Tied to the code button by the layout's click attribute.
	 */
	public void getCode(View view){
		// When offline the countdown is not started and the button stays clickable.
		if(Utils.isOpenNetwork(this)){
			//倒计时60秒
			time = 60;
			//设置为不可点
			code_but.setClickable(false);
			//点击后立刻执行
			handler.sendEmptyMessage(1);
			//网络请求接口获取验证码
			SMSSDK.getVerificationCode("86",Common.currUser.getMobile());
		}else{
			MyToast.show(IWantWithdrawalsActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Also called with null after a successful withdrawal, since view is not used.
	 */
	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * 获取验证码
	 */
	private class Code extends AsyncTask<String, String, String>{
		
		private String msg = "获取验证码失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String , String> map = new HashMap<String , String >();
			map.put("mobile", params[0]);
			String status;
			try {
				String result = HttpTool.postHttp("API/User/SendCodeMessage", map);
				JSONObject ob = new JSONObject(result);
				status = ob.getString("Status");
				msg = ob.getString("Msg");
				if("y".equals(status)){
					getcode = ob.getString("Data");
				}else{
					status = "n";
				}
			} catch (Exception e) {
				status = "n";
				e.printStackTrace();
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("y".equals(result)){
			}else{
				
			}
		}
		
	}
	
	/**
	 * 提交提现申请
	 * 
	 */
	private class WithdrawalsTask extends AsyncTask<String, String, String>{
		/**
		 * Cleared in onPreExecute when there is no network, so doInBackground returns "n" without
		 * a request and onPostExecute shows the offline message.
		 */
		private boolean flag = true;
		private String msg;
		private String money;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(IWantWithdrawalsActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			// The loading bar is shown even when offline; onPostExecute hides it in every case.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			
			if(!flag){
				//网络无连接
				return "n";
			}
			
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("UserId", Common.currUser.getId()+"");
			maps.put("money", params[0]);
			maps.put("BankId", params[1]);
			// 服务端凭此验证码核对安全码, 算法同安全码验证页(SafetyCodeActivity)
			maps.put("IdentifyCode", MD5.getMD5(MD5.getMD5(new SimpleDateFormat("yyyyMMddHH").format(new Date())
					+ Common.currUser.getId() + MD5.getMD5(MD5.getMD5(params[2]).substring(16)) + params[0]).substring(16)));
			// Kept for onPostExecute, which subtracts it from the cached balance.
			money = params[0];
			LogUtil.i(maps.toString());
			try {
				String result = HttpTool.postHttp("API/UserCenter/SetMoney", maps);
				LogUtil.i(result);
				JSONObject ob = new JSONObject(result);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// A non-"y" status or any exception ends in "n"; msg then holds the server's
				// message if the response was parsed that far.
				if("y".equals(status)){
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
			// Stopping and hiding only while running avoids stopping an animation that is not
			// running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if("y".equals(result)){
				// BigDecimal keeps the subtraction exact before rounding to two places: "100.00"
				// minus "30.5" is 69.50, stored as "69.50".
				Common.currUser.setAmount(String.format("%.2f", new BigDecimal(Common.currUser.getAmount()).subtract(new BigDecimal(money))));
				MyToast.show(IWantWithdrawalsActivity.this, "提现成功", Toast.LENGTH_SHORT);
				clickLeft(null);
			}else{
				MyToast.show(IWantWithdrawalsActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
}
