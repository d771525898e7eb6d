/*
 * Runs the payment screen for the order held in Common.findServiceEntity, letting the user pay
 * from account balance, Alipay, WeChat, or balance plus one of the two. payment() checks the
 * choice, then getOrderNumber asks the server for an order number and, for WeChat, a prepay id.
 * Its result goes either to handler message 0, which sends the WeChat request or starts the
 * balance-only OrderPayment, or to ZFBPAY. Alipay results come back as handler message 100 and
 * WeChat results as a "PAY_STATUS" broadcast, and both are confirmed through PaySuccess. The steps
 * share payType, OrderNumber, PrepayID and the text of chongzhiMoney_tv, where the exact string
 * "余额充足" marks that the balance alone covers the order.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.bingo.R;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.LogUtil;
import com.melnoza.bingo.util.MyToast;
import com.melnoza.bingo.util.PayResult;
import com.melnoza.bingo.util.Utils;
import com.melnoza.bingo.util.WXPAYUtil;
import com.melnoza.bingo.util.ZFBPAYUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OrderPaymentActivity extends Activity {

	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private CheckBox userYue_cb;
	private TextView orderMoney_tv;
	private TextView zhanghuYue_tv;
	private TextView chongzhizhanghao_tv;
	private TextView currentYue_tv;
	private TextView chongzhiMoney_tv;
	private RelativeLayout zhifubao_rl,weixin_rl;
	/**
	 * Check-mark images indexed the same way as payType: position 0 is Alipay and position 1 is
	 * WeChat.
	 */
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();
	/**
	 * Registered with the WeChat app id in onCreate and used by the handler to send the signed
	 * PayReq.
	 */
	private IWXAPI api;
	private PayReq request;
	private BroadcastReceiver payBroadcastReceiver;
	/**
	 * OrderNumber is written by getOrderNumber on its background thread and read later by ZFBPAY,
	 * the handler and both confirmation paths; PrepayID is filled only on the WeChat path.
	 */
	private String OrderNumber,PrepayID;
	
	/**
	 * Created on the UI thread, so its messages run there. Message 0 comes from getOrderNumber on
	 * a "y" result, and message 100 comes from the Alipay payment thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// WeChat with a shortfall builds and sends a PayReq from PrepayID; a balance-only
				// order goes to OrderPayment. Alipay never reaches message 0 unless the balance is
				// sufficient, because getOrderNumber returns "z" for it.
				if(payType ==1 &&!chongzhiMoney_tv.getText().toString().equals("余额充足")) {
				request= new PayReq();
				genPayReq();
				api.sendReq(request);
				}else if(chongzhiMoney_tv.getText().toString().equals("余额充足")){
					new OrderPayment().execute(OrderNumber);
				}
				break;
			case 100:
				// msg.obj is the raw string returned by PayTask.pay.
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// Confirms with the server using the order number that getOrderNumber stored.
					new PaySuccess().execute(OrderNumber);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						// No confirmation task is started for this status; only the toast is
						// shown.
						Toast.makeText(OrderPaymentActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					}
				}
				break;

			}
		};
	};
	
	
	
	/**
	 * 支付方式。0：支付宝，1：微信
	 */
	private int payType = -1;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_payment);
		
		// The WeChat app must be registered and the "PAY_STATUS" receiver set up before any
		// payment starts; the receiver is removed again in onDestroy.
		api = WXAPIFactory.createWXAPI(this, null);
		// ----------------------注册--------------------------
		api.registerApp(Common.WXPAY_APP_ID);
		payBroadcastReceiver = new PayBroadcaseReciver();
		IntentFilter filter = new IntentFilter("PAY_STATUS");
		registerReceiver(payBroadcastReceiver, filter);
		// --------------------------------------------------
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("订单支付");

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// This one AnimationDrawable serves as the loading spinner for every AsyncTask in the
		// class.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		userYue_cb = (CheckBox) findViewById(R.id.cb_my_order_payment_yue);
		
		orderMoney_tv = (TextView) findViewById(R.id.my_order_payment_money);
		
		zhanghuYue_tv = (TextView) findViewById(R.id.tv_zhanghuyue);
		chongzhizhanghao_tv = (TextView) findViewById(R.id.tv_recharge_account);
		currentYue_tv = (TextView) findViewById(R.id.tv_current_balance);
		chongzhiMoney_tv = (TextView) findViewById(R.id.tv_recharge_money);
		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		// The index passed in becomes payType and selects the matching check mark in
		// right_iv_list.
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		weixin_rl.setOnClickListener(new RlClickListener(1));
		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		

		// The balance is parsed once here and captured by the checkbox listener, so later changes
		// to Common.currUser's amount are not reflected in it. A balance of zero or less hides the
		// balance option.
		final double money = Double.parseDouble(Common.currUser.getAmount());
		if(money > 0){//判断是否有余额
			userYue_cb.setVisibility(View.VISIBLE);
			zhanghuYue_tv.setText("当前账户余额：￥"+Common.currUser.getAmount());	
		}else{
			zhanghuYue_tv.setText("当前账户余额：￥"+Common.currUser.getAmount()+"，不足以完成本次支付，请选择其它支付方式");
			userYue_cb.setVisibility(View.GONE);
		}
		
		orderMoney_tv.setText(Common.findServiceEntity.getMoney());
		chongzhizhanghao_tv.setText(Common.currUser.getMobile());
		currentYue_tv.setText(Common.currUser.getAmount());
		// Starts at the full order price, which is what a third-party payment charges when the
		// balance is not used.
		chongzhiMoney_tv.setText(Common.findServiceEntity.getMoney());
		
		userYue_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Example: price 50.00 and balance 30 give m = 20, so "20.00" is left for the
				// third party. Balance 60 gives m = -10, and balance 50 gives m = 0, and both show
				// "余额充足".
				BigDecimal sfz = new BigDecimal(Common.findServiceEntity.getMoney());
				BigDecimal currYue = BigDecimal.valueOf(money);
				BigDecimal m = sfz.subtract(currYue);
				if(isChecked){
					// 余额不足时显示差额(两位小数), 由第三方支付; 余额等于或大于订单价时充足
					if(m.signum() > 0){
						chongzhiMoney_tv.setText(String.format("%.2f", m));
					}
					else{
						chongzhiMoney_tv.setText("余额充足");
					}
				}else{
					chongzhiMoney_tv.setText(Common.findServiceEntity.getMoney());
				}
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(payBroadcastReceiver);
	}
	/**
	 * 支付
	 * @param view
	 */
	public void payment(View view){
		// The checks run in order: nothing selected; balance checked but short with no third party
		// chosen; balance sufficient, which wins even if a third party is also ticked and asks for
		// confirmation; otherwise the chosen third party.
		if(payType==-1 && !userYue_cb.isChecked()){
			MyToast.show(OrderPaymentActivity.this, "请选择支付方式", Toast.LENGTH_SHORT);
		}
		else if(userYue_cb.isChecked() && !chongzhiMoney_tv.getText().toString().equals("余额充足") && payType == -1){
			MyToast.show(OrderPaymentActivity.this, "余额不足", Toast.LENGTH_SHORT);
		}
		else if(userYue_cb.isChecked()&& chongzhiMoney_tv.getText().toString().equals("余额充足")){
			showAlterDialog();
		} else if(payType ==0){//支付宝支付
			new getOrderNumber().execute();
		}else if (payType == 1) {//微信支付
			new getOrderNumber().execute();
		}
	}
	
	/**
	 * Reached only for balance-only payment. Confirming starts getOrderNumber, while cancelling or
	 * touching outside closes the dialog without any request.
	 */
	private void showAlterDialog(){
		final Dialog dialog = new Dialog(this,R.style.Theme_dialog);
		
		View view = View.inflate(this, R.layout.dialog, null);
		
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) view.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.dialog_queren);
		
		title.setText("温馨提醒");
		content.setText("确认付款吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new getOrderNumber().execute();
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * The view is not used, so the tasks call this with null after a successful payment.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
	
	private class PayBroadcaseReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 100 and is reported as a failure. A value of -2 (cancel)
			// shows nothing.
			int errCode = intent.getIntExtra("errCode", 100);
			if(errCode==0){
				new PaySuccess().execute(OrderNumber);
			}else if(errCode==-1){
				//支付失败
				MyToast.show(OrderPaymentActivity.this, "支付失败", Toast.LENGTH_SHORT);
			}else if(errCode==-2){
				//支付取消
			}else if(errCode==100){
				MyToast.show(OrderPaymentActivity.this, "支付失败", Toast.LENGTH_SHORT);
			}
		}
	}
	private void ZFBPAY(){
		// Charges whatever chongzhiMoney_tv shows, which is either the full price or the shortfall
		// after the balance.
		final String orderInfo = ZFBPAYUtil.getOrderInfo("订单", "订单支付", chongzhiMoney_tv.getText().toString(), OrderNumber);   // 订单信息
		String sign = ZFBPAYUtil.sign(orderInfo);
		try {
		/**
		 * 仅需对sign 做URL编码
		 */
		sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		// If encoding fails the exception is only printed, and the unencoded sign is still
		// appended.
		e.printStackTrace();
		}
		/**
		 * 完整的符合支付宝参数规范的订单信息
		 */
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + ZFBPAYUtil.getSignType();
		
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and hands its
		// result to the handler as message 100.
		Runnable payRunnable = new Runnable() {
			
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(OrderPaymentActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = 100;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// 在后台线程中调用支付接口
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	/**
	 * Needs request to be created and PrepayID set first, as the handler does. The sign parameters
	 * use lowercase keys in alphabetical order, and the resulting sign is stored on the request.
	 */
	private void genPayReq() {
		request.appId = Common.WXPAY_APP_ID;
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId =PrepayID;
		request.packageValue = "Sign=WXPay";
		request.nonceStr = WXPAYUtil.genNonceStr();
		request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());

		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));

		request.sign = WXPAYUtil.genAppSign(signParams);
		
	}
	
	
	
	
	/**
	 * Returns "y" to go to handler message 0, "z" to start ZFBPAY, or "n" to show msg, which is
	 * either the server's Msg or the default text.
	 */
	private class getOrderNumber extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(OrderPaymentActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			// When offline the spinner was still started, and onPostExecute hides it again.
			if(!flag){
				return "n";
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserId", Common.currUser.getId() + "");
				map.put("Types", "0");
				map.put("TaskId", Common.findServiceEntity.getID() + "");
				// 余额足以支付
				if(userYue_cb.isChecked() && chongzhiMoney_tv.getText().toString().equals("余额充足")){
					map.put("ChargeType", "0");
					map.put("ymoney", Common.findServiceEntity.getMoney());
				}
				// 余额不足，余额加第三方支付
				else if(userYue_cb.isChecked() && !chongzhiMoney_tv.getText().toString().equals("余额充足")){
					// 支付宝
					if(payType == 0){
						map.put("ChargeType", "3");
						map.put("ymoney", Common.findServiceEntity.getMoney());
						map.put("tmoney", chongzhiMoney_tv.getText().toString());
					}
					// 微信
					else if(payType == 1){
						map.put("ChargeType", "4");
						map.put("ymoney", Common.findServiceEntity.getMoney());
						map.put("tmoney", chongzhiMoney_tv.getText().toString());
					}
				} 
				// 支付宝
				else if(payType == 0){
					map.put("ChargeType", "1");
					map.put("tmoney", chongzhiMoney_tv.getText().toString());
				} 
				// 微信
				else if(payType == 1){
					map.put("ChargeType", "2");
					map.put("tmoney", chongzhiMoney_tv.getText().toString());
				}
				try {
					String json = HttpTool.postHttp("API/UserCenter/GetOrderNum", map);
					LogUtil.i("ordernumber", json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					msg = ob.getString("Msg");
					if("y".equals(status)){
						OrderNumber = ob.getString("Data");
						// A balance-only order skips all third-party setup and returns "y".
						if(!chongzhiMoney_tv.getText().toString().equals("余额充足")){
							if(payType ==1){//微信支付
								HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("out_trade_no", OrderNumber);
								map2.put("body", "订单支付");
								// total_fee is sent in cents. For example "20.00" becomes 2000,
								// and Math.round turns a product such as 0.29*100 =
								// 28.999999999999996 into 29 instead of truncating it.
								map2.put("total_fee", Math.round(100*Double.parseDouble(chongzhiMoney_tv.getText().toString()))+ "");
								map2.put("trade_type", "APP");
								
								String json2 = HttpTool.postHttp("API/Weixin/Index", map2);
								JSONObject obj = new JSONObject(json2);
								String status2 = obj.getString("Status");
								if("y".equals(status2)){
									// Forward slashes are removed from Data before it is parsed as
									// JSON to read prepay_id.
									JSONObject jsb = new JSONObject(obj.getString("Data").replaceAll("/", ""));
									PrepayID = jsb.getString("prepay_id");
									return "y";
								}else{
									msg = obj.getString("Msg");
									return "n";
								}
							}else if(payType == 0){
								// Alipay is launched from onPostExecute on the UI thread, not from
								// here.
								return "z";
							}
						}
						return "y";
					}
				} catch (Exception e) {
					// Any network or JSON error falls through to "n".
					e.printStackTrace();
				}
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar is hidden only if the animation is still running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if("y".equals(result)){
				handler.sendEmptyMessage(0);
			}else if("z".equals(result)){
				ZFBPAY();
			}
			else{
				MyToast.show(OrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
				
			}
		}
	}
	
	/**
	 * Runs after a third-party payment reports success. It posts the order number to CheckPaid
	 * and, for balance-plus-third-party payments, lowers the local balance by the part the balance
	 * covered.
	 */
	private class PaySuccess extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(OrderPaymentActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("OrderNum",params[0]);
				try {
					String json = HttpTool.postHttp("API/Trade/CheckPaid", map);
					LogUtil.i("ordernumber", json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					msg = ob.getString("Msg");
					if("y".equals(status)){
						if(userYue_cb.isChecked()&& !chongzhiMoney_tv.getText().toString().equals("余额充足")){
							// 余额只付了订单价减去第三方支付的那部分
							BigDecimal balance = new BigDecimal(Common.currUser.getAmount());
							// Example: balance 30, price 50 and shortfall 20 give a balance part
							// of 30, leaving "0.00". A pure third-party payment leaves the balance
							// unchanged.
							BigDecimal balancePart = new BigDecimal(Common.findServiceEntity.getMoney()).subtract(new BigDecimal(chongzhiMoney_tv.getText().toString()));
							BigDecimal left = balance.subtract(balancePart);
							Common.currUser.setAmount(String.format("%.2f", left));
						}
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if("y".equals(result)){
				MyToast.show(OrderPaymentActivity.this, "支付成功", Toast.LENGTH_SHORT);
				// Marks the order entity with status "3" and closes the screen.
				Common.findServiceEntity.setStatus("3");
				clickLeft(null);
			}
			else{
				MyToast.show(OrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Balance-only payment. It reports the order to OrderPaid and, on success, subtracts the full
	 * price from the local balance.
	 */
	private class OrderPayment extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		private String status;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(OrderPaymentActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("TaskId",Common.findServiceEntity.getID()+"");
				map.put("UserId", Common.currUser.getId()+"");
				map.put("money", Common.findServiceEntity.getMoney());
				map.put("OrderNum", params[0]);
				try {
					String json = HttpTool.postHttp("API/Trade/OrderPaid", map);
					LogUtil.i("orderpayment", json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					msg = ob.getString("Msg");
					if("y".equals(status)){
						// Data is read but not used; getString throws if the key is missing, which
						// sends the task to the catch and a result of "n".
						ob.getString("Data");
						double balance = Double.parseDouble(Common.currUser.getAmount());
						double price = Double.parseDouble(Common.findServiceEntity.getMoney());
						// Example: balance 60 and price 50 store "10.00".
						double left = balance - price;
						Common.currUser.setAmount(String.format("%.2f", left));
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if("y".equals(result)){
				Common.findServiceEntity.setStatus("3");
				clickLeft(null);
			}
			else{
				MyToast.show(OrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	
	/**
	 * 修改任务状态
	 */
private class modifyStatus extends AsyncTask<String, String, String>{
		
		String msg="加载失败";
		private boolean flag = true;
		private String status;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(OrderPaymentActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				// Expects params in the order TaskId, PhotographerId, Status. The status is kept
				// in the field so that onPostExecute can copy it to the order entity.
				status = params[2];
				map.put("TaskId", params[0]);
				map.put("PhotographerId", params[1]);
				map.put("Status", status);
				/**
				 * 向服务器发送数据
				 */
				try {
					String json = HttpTool.postHttp("API/Task/SetOrderStatus", map);
					LogUtil.i("hezuo", json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					msg = ob.getString("Msg");
					if("y".equals(status)){
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if("y".equals(result)){
				Common.findServiceEntity.setStatus(status);
			}else{
				MyToast.show(OrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Makes exactly one payment row selected by showing its check mark, hiding the others and
	 * setting payType to its index.
	 */
	private class RlClickListener implements View.OnClickListener{

		private int index;
		public RlClickListener(int index) {
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			for(int i = 0;i<right_iv_list.size();i++){
				if(i==index){
					// WeChat can only be chosen when the WeChat app is installed; otherwise a
					// toast is shown and the method returns before setting payType.
					if(i==1){
						IWXAPI api = WXAPIFactory.createWXAPI(OrderPaymentActivity.this, "");
						if(!api.isWXAppInstalled()){
							MyToast.show(OrderPaymentActivity.this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
							return;
						}
					}
					payType = i;
					right_iv_list.get(i).setVisibility(View.VISIBLE);
				}else{
					right_iv_list.get(i).setVisibility(View.GONE);
				}
			}
		}
		
	}
}
