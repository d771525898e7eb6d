/*
 * Lets the current user pay the VIP fee (Common.currUser.getViplimit()) from one of three rows:
 * Alipay through PayTask, WeChat through IWXAPI, or the yue row, which charges the account amount.
 * Tapping a row sets payType, and submit starts getOrderNumber; its result picks the path. Alipay
 * runs ZFBPAY, whose result comes back as handler message 100, while WeChat and yue go through
 * handler message 0, which either sends a WeChat PayReq or runs PayBZJ. WeChat results arrive as a
 * "PAY_STATUS" broadcast, and both external paths end in PaySuccess, which asks the server whether
 * the order is paid. OrderNumber and PrepayID are written on a background thread and read later on
 * the main thread, so the order request has to finish before any payment step.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VIPActivity extends Activity {
	/**
	 * WeChat API object registered with Common.WXPAY_APP_ID in onCreate; handler message 0 uses it
	 * to send the payment request.
	 */
	private IWXAPI api;

	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private RelativeLayout zhifubao_rl;
	private RelativeLayout weixin_rl;
	private RelativeLayout yue_rl;
	/**
	 * Check-mark images in row order Alipay, WeChat, yue, so a list index equals the
	 * RlClickListener index and the payType chosen.
	 */
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();
	private TextView yue_tv;
	private TextView recharge_money_tv;
	private AnimationDrawable animationDrawable;
	private BroadcastReceiver payBroadcastReceiver;
	private PayReq request;
	/**
	 * Set by getOrderNumber for the WeChat path only, from the prepay_id in the second server
	 * reply.
	 */
	private String PrepayID;
	/**
	 * Set on every successful order request, then read by PaySuccess, PayBZJ and ZFBPAY.
	 */
	private String OrderNumber;
	private TextView shuoming_tv;

	/**
	 * Created as a field on the main thread, so handleMessage runs on the main thread even when
	 * the Alipay worker thread sends the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 订单号已获取，发起支付
			case 0:
				if (payType == 1) {
					// A new PayReq for each payment; genPayReq fills and signs it from PrepayID,
					// which getOrderNumber set before posting this message.
					request = new PayReq();
					genPayReq();
					api.sendReq(request);
				} else if (payType == 2) {
					// yue path: the order number now exists, so PayBZJ posts the charge of the VIP
					// fee against it.
					new PayBZJ().execute(String.valueOf(Common.currUser.getViplimit()), OrderNumber);
				}
				break;
			case 100:
				// msg.obj is the raw string that PayTask.pay returned in ZFBPAY.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					new PaySuccess().execute(OrderNumber);
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						// Only 8000 gets a toast; every other non-9000 status ends silently.
						Toast.makeText(VIPActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * -1 until a row is tapped, then 0 for Alipay, 1 for WeChat, 2 for yue; getOrderNumber also
	 * reads it on its background thread.
	 */
	private int payType = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		// Created with a null app id; registerApp on the next line supplies it.
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(Common.WXPAY_APP_ID);
		// Registered for the activity's lifetime and unregistered in onDestroy; it carries the
		// WeChat payment result back here.
		payBroadcastReceiver = new PayBroadcaseReciver();
		IntentFilter filter = new IntentFilter("PAY_STATUS");
		registerReceiver(payBroadcastReceiver, filter);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("VIP会员");

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);

		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The background must be set from the animation resource before this cast; the three tasks
		// start and stop it.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		yue_rl = (RelativeLayout) findViewById(R.id.rl_yue);
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		weixin_rl.setOnClickListener(new RlClickListener(1));
		// The yue row gets a listener only when the balance covers the fee. For example, amount
		// "30.00" against viplimit "50" leaves it without one, so payType can never become 2. Both
		// strings have to parse as numbers.
		if (Double.parseDouble(Common.currUser.getAmount()) >= Double.parseDouble(Common.currUser.getViplimit())) {
			yue_rl.setOnClickListener(new RlClickListener(2));
		}
		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_yue_right));
		yue_tv = (TextView) findViewById(R.id.tv_yue);
		recharge_money_tv = (TextView) findViewById(R.id.tv_recharge_money);
		shuoming_tv = (TextView) findViewById(R.id.shuoming);
		shuoming_tv.setText("会员特权：\n1.橙色ID显示\n2.作品集推广排名靠前\n3.客服优先处理\n4.抢单优先显示");
		recharge_money_tv.setText("￥" + Common.currUser.getViplimit());
		yue_tv.setText("账户余额：￥" + Common.currUser.getAmount());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(payBroadcastReceiver);
	}

	/**
	 * Bound from the layout. Alipay and WeChat request an order at once, while yue first asks for
	 * confirmation in a dialog.
	 */
	public void submit(View view) {
		if (payType == -1) {
			MyToast.show(VIPActivity.this, "请选择支付方式", Toast.LENGTH_SHORT);
		} else if (payType == 0) {
			// 充值
			new getOrderNumber().execute();
		} else if (payType == 1) {
			new getOrderNumber().execute();
		} else if (payType == 2) {
			showAlterDialog();
		}
	}

	/**
	 * Only the confirm button starts the order request; cancel and touching outside just close the
	 * dialog, and payType is kept.
	 */
	private void showAlterDialog() {
		// 对话框
		final Dialog dialog = new Dialog(VIPActivity.this, R.style.Theme_dialog);
		View view = View.inflate(VIPActivity.this, R.layout.dialog, null);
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
	 * 返回
	 * 
	 * @param view
	 */
	public void clickLeft(View view) {
		// PaySuccess and PayBZJ also call this with null after a payment; the view argument is not
		// read.
		finish();
		this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * Each row gets one listener that holds its index; a click shows that row's check mark, hides
	 * the others and stores the index in payType.
	 */
	private class RlClickListener implements android.view.View.OnClickListener {

		private int index;

		public RlClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			for (int i = 0; i < right_iv_list.size(); i++) {
				if (i == index) {
					// For the WeChat row, if the app is missing the return stops the loop. payType
					// then stays as before, row 0 has already been hidden and row 2 keeps its
					// visibility.
					if (i == 1) {
						// 微信判断是否安装
						IWXAPI api = WXAPIFactory.createWXAPI(VIPActivity.this, "");
						boolean result = api.isWXAppInstalled();
						if (!result) {
							MyToast.show(VIPActivity.this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
							return;
						}
					}
					right_iv_list.get(i).setVisibility(View.VISIBLE);
					payType = i;
				} else {
					right_iv_list.get(i).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Posts OrderNumber to API/Trade/CheckPaid after an external payment reports success. Only a
	 * "y" Status counts as paid, so the server's answer, not the SDK callback, decides whether the
	 * VIP flag is set.
	 */
	private class PaySuccess extends AsyncTask<String, String, String> {
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, flag makes doInBackground return "n" at once, and onPostExecute
			// shows this text; the progress bar is still shown first.
			if (!Utils.isOpenNetwork(VIPActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			final Map<String, String> map = new HashMap<String, String>();
			map.put("OrderNum", params[0]);
			try {
				String json = HttpTool.postHttp("API/Trade/CheckPaid", map);
				LogUtil.i("ordernumber", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// Msg replaces the default text even when Status is not "y", so the user sees the
				// server's reason. An exception keeps the last msg and ends in "n".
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
			// Hides the progress bar only while the animation runs; all three tasks share the same
			// bar and animation.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(VIPActivity.this, "支付成功", Toast.LENGTH_SHORT);
				Intent intent = new Intent(VIPActivity.this, VIPOKActivity.class);
				startActivity(intent);
				VIPActivity.this.overridePendingTransition(R.anim.translate_in_back, R.anim.translate_out_back);
				// Only the local flag changes here. The activity then finishes, so going back from
				// VIPOKActivity does not return to this page.
				Common.currUser.setVip("1");
				clickLeft(null);
			} else {
				MyToast.show(VIPActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Expects an int extra "errCode"; a missing extra defaults to 100.
	 */
	private class PayBroadcaseReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int reqCode = intent.getIntExtra("errCode", 100);
			// 0 rechecks the order with the server, -1 and 100 show a failure toast, -2 shows
			// nothing, and any other code is ignored.
			if (reqCode == 0) {
				new PaySuccess().execute(OrderNumber);
			} else if (reqCode == -1) {
				MyToast.show(VIPActivity.this, "支付失败", Toast.LENGTH_SHORT);
			} else if (reqCode == -2) {
				// 用户取消支付，不提示
			} else if (reqCode == 100) {
				MyToast.show(VIPActivity.this, "支付失败", Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Pays from the account. params[0] is the fee and params[1] the order number, posted to
	 * API/Trade/Recharge with Types "2".
	 */
	private class PayBZJ extends AsyncTask<String, String, String> {
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(VIPActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			final Map<String, String> map = new HashMap<String, String>();
			map.put("UserId", String.valueOf(Common.currUser.getId()));
			map.put("Types", "2");
			map.put("money", params[0]);
			map.put("OrderNum", params[1]);

			try {
				String json = HttpTool.postHttp("API/Trade/Recharge", map);
				LogUtil.i("ordernumber", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					// Runs on the background thread. For example, amount "120.00" minus fee "50"
					// gives 70.0, stored as "70.00".
					double money = Double.parseDouble(Common.currUser.getAmount()) - Double.parseDouble(params[0]);
					Common.currUser.setAmount(String.format("%.2f", money));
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
				Intent intent = new Intent(VIPActivity.this, VIPOKActivity.class);
				startActivity(intent);
				VIPActivity.this.overridePendingTransition(R.anim.translate_in_back, R.anim.translate_out_back);
				Common.currUser.setVip("1");
				clickLeft(null);
			} else {
				MyToast.show(VIPActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Asks API/UserCenter/GetOrderNum for an order with Types "1". It returns "y" to continue
	 * through handler message 0 (WeChat or yue), "z" for Alipay, and "n" on failure, which shows
	 * msg.
	 */
	private class getOrderNumber extends AsyncTask<String, String, String> {
		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(VIPActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			final Map<String, String> map = new HashMap<String, String>();
			map.put("UserId", String.valueOf(Common.currUser.getId()));
			map.put("Types", "1");

			// ChargeType and the amount key depend on payType: "1" with tmoney for Alipay, "2"
			// with tmoney for WeChat, and "0" with ymoney for yue.
			if (payType == 0) {
				map.put("ChargeType", "1");
				map.put("tmoney", String.valueOf(Common.currUser.getViplimit()));
			} else if (payType == 1) {
				map.put("ChargeType", "2");
				map.put("tmoney", String.valueOf(Common.currUser.getViplimit()));
			} else if (payType == 2) {
				map.put("ChargeType", "0");
				map.put("ymoney", String.valueOf(Common.currUser.getViplimit()));
			}
			try {
				String json = HttpTool.postHttp("API/UserCenter/GetOrderNum", map);
				LogUtil.i("ordernumber", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					OrderNumber = ob.getString("Data");
					// WeChat needs a second request, to API/Weixin/Index, for a prepay id before
					// genPayReq can build the request.
					if (payType == 1) {
						final Map<String, String> map2 = new HashMap<String, String>();
						map2.put("out_trade_no", OrderNumber);
						map2.put("body", "升级VIP");
						// The fee times 100, cast to int, so "50" becomes 5000; the cast drops any
						// fraction left by the double arithmetic.
						map2.put("total_fee", String.valueOf((int) (Double.parseDouble(Common.currUser.getViplimit()) * 100)));
						map2.put("trade_type", "APP");
						LogUtil.i(map2.toString());
						String json2 = HttpTool.postHttp("API/Weixin/Index", map2);
						LogUtil.i(json2);
						JSONObject obj = new JSONObject(json2);
						String status2 = obj.getString("Status");
						if (!"y".equals(status2)) {
							msg = obj.getString("Msg");
							return "n";
						}
						String data = obj.getString("Data");
						// Every "/" is removed from Data before it is parsed as a nested JSON
						// object that holds prepay_id.
						data = data.replaceAll("/", "");
						JSONObject jsb = new JSONObject(data);
						PrepayID = jsb.getString("prepay_id");
					}else if(payType == 0){
						// Alipay makes no second request; ZFBPAY builds its order string later
						// from OrderNumber.
						return "z";
					}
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
				handler.sendEmptyMessage(0);
			} else if ("z".equals(result)) {
				ZFBPAY();
			} else {
				MyToast.show(VIPActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Builds the Alipay order string from the fee and OrderNumber, signs it and appends the
	 * URL-encoded signature in quotes, followed by the sign type. It then pays on a new thread.
	 */
	private void ZFBPAY() {
		String orderInfo = ZFBPAYUtil.getOrderInfo("充值", "升级VIP", Common.currUser.getViplimit(), OrderNumber);
		String sign = ZFBPAYUtil.sign(orderInfo);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + ZFBPAYUtil.getSignType();

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(VIPActivity.this);
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = 100;
				msg.obj = result;
				// Hands the result string to the main thread as message 100, where PayResult reads
				// its status.
				handler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Fills request with the app and merchant ids, the prepay id, a fresh nonce and a timestamp,
	 * then signs those six values.
	 */
	private void genPayReq() {
		request.appId = Common.WXPAY_APP_ID;
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId = PrepayID;
		request.packageValue = "Sign=WXPay";
		request.nonceStr = WXPAYUtil.genNonceStr();
		request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());

		// Pairs are added in ascending key order, appid through timestamp, and mirror the request
		// fields just set. Changing a field above without its pair here makes the signature
		// disagree with what is sent.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));

		request.sign = WXPAYUtil.genAppSign(signParams);
	}
}
