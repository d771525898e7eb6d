/*
 * Collects a deposit whose amount comes from Common.currUser.getNeeddeposit(), paid by Alipay,
 * WeChat or account balance. Tapping a payment row sets payType, and submit() then runs
 * getOrderNumber, which asks the server for an order number and, for WeChat, a prepay id. Balance
 * and WeChat results go through handler message 0, to PayBZJ or a WeChat PayReq; Alipay goes to
 * ZFBPAY, whose worker thread posts message 100. Alipay status 9000, or a PAY_STATUS broadcast
 * with errCode 0, runs PaySuccess to check the order on the server, while PayBZJ settles a balance
 * payment itself. OrderNumber and PrepayID are written by getOrderNumber and read by every later
 * step, so that task must finish first.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BZJActivity extends Activity{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private RelativeLayout zhifubao_rl;			//支付宝
	private RelativeLayout weixin_rl;			//微信
	private RelativeLayout yue_rl; 				//余额
	/**
	 * The order of adds in onCreate makes index 0 Alipay, 1 WeChat and 2 balance; RlClickListener
	 * indexes and payType values depend on this order.
	 */
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();//右侧图片
	/**
	 * Registered in onCreate and unregistered in onDestroy; it receives the WeChat payment result
	 * for this screen.
	 */
	private BroadcastReceiver payBroadcastReceiver;
	private TextView yue_tv;					//余额
	private TextView recharge_money_tv;			//充值金额
	private TextView shuoming_tv;				//说明
	private IWXAPI api;
	/**
	 * Set by getOrderNumber from the server's Data field, then passed to PayBZJ, ZFBPAY and
	 * PaySuccess.
	 */
	private String OrderNumber;					//订单号
	/**
	 * Only filled on the WeChat path, and read later by genPayReq.
	 */
	private String PrepayID;					//微信预支付id
	private PayReq request;						//微信支付请求
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baozhengjin);
		// The WeChat API must be registered under the app id before handleMessage calls
		// api.sendReq.
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(Common.WXPAY_APP_ID);
		//注册支付广播
		payBroadcastReceiver = new PayBroadcaseReciver();
		// Payment results arrive as broadcasts with action PAY_STATUS that carry an int extra
		// errCode.
		IntentFilter filter = new IntentFilter("PAY_STATUS");
		this.registerReceiver(payBroadcastReceiver, filter);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("保证金");
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
											.getBackground();// 获取到loading图片的动画
		
		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		yue_rl = (RelativeLayout) findViewById(R.id.rl_yue);
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		weixin_rl.setOnClickListener(new RlClickListener(1));
		// Both values are numeric strings. If the balance is below the required deposit, the
		// balance row gets no listener, so payType can never become 2. For example, amount 150.00
		// with a 200 deposit leaves the balance row inert.
		if (Double.parseDouble(Common.currUser.getAmount()) >= Double.parseDouble(Common.currUser.getNeeddeposit())) {
			yue_rl.setOnClickListener(new RlClickListener(2));
		}
		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_yue_right));
		
		yue_tv = (TextView) findViewById(R.id.tv_yue);
		recharge_money_tv = (TextView) findViewById(R.id.tv_recharge_money);
		shuoming_tv = (TextView) findViewById(R.id.shuoming);
		// The notice text and the two labels below show the deposit and balance strings as stored,
		// with no extra formatting.
		shuoming_tv.setText("        您已在本应用完成三单的拍摄，为保证用户与摄影师双方交易按约定执行，我们将收取您￥"+Common.currUser.getNeeddeposit()+"元保证金，该费用用于摄影师未按时履行拍摄职责时，按违约比例赔偿于用户。摄影师提取保证金后，该账户将不能继续接单。");

		recharge_money_tv.setText("￥"+Common.currUser.getNeeddeposit());
		yue_tv.setText("账户余额：￥"+Common.currUser.getAmount());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		this.unregisterReceiver(payBroadcastReceiver); 
	}
	/**
	 * Referenced from the layout as a click handler. payType -1 means no row has been picked yet.
	 * Alipay and WeChat fetch the order number at once, while balance payment first asks for
	 * confirmation in a dialog.
	 */
	public void submit(View view){
		if (payType == -1) {
			MyToast.show(BZJActivity.this, "请选择支付方式", Toast.LENGTH_SHORT);
		}else if (payType == 0) {
			new getOrderNumber().execute();
		} else if(payType == 1){
			new getOrderNumber().execute();
		}else if(payType == 2){
			showAlterDialog();
		}
	}
	/**
	 * Builds a custom two-button dialog. Only the confirm button starts getOrderNumber, and it
	 * dismisses the dialog right after starting it.
	 */
	private void showAlterDialog(){
		final Dialog dialog = new Dialog(BZJActivity.this,R.style.Theme_dialog);
		View inflate = View.inflate(BZJActivity.this, R.layout.dialog, null);
		TextView title = (TextView) inflate.findViewById(R.id.dialog_title);
		TextView content = (TextView) inflate.findViewById(R.id.dialog_content);
		TextView quxiao = (TextView) inflate.findViewById(R.id.dialog_quxiao);
		TextView queren = (TextView) inflate.findViewById(R.id.dialog_queren);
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
		dialog.setContentView(inflate);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * Also called with null after a successful payment, to close this screen behind BZJOKActivity.
	 */
	public void clickLeft(View view){
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
	/**
	 * -1 for none, otherwise the index of the chosen row in right_iv_list; every later branch
	 * switches on it.
	 */
	private int payType = -1;//记录选择的支付方式
	private class RlClickListener implements android.view.View.OnClickListener{
		private int index;
		public RlClickListener(int index){
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			// Shows the tick image only on the tapped row and hides the others, so exactly one
			// method looks selected.
			for(int i = 0; i < right_iv_list.size();i++){
				if(i == index){
					// For WeChat, the check runs before payType is set. If WeChat is missing, the
					// method returns and payType keeps its previous value.
					if(i == 1){
						IWXAPI wXAPI = WXAPIFactory.createWXAPI(BZJActivity.this, "");
						if (!wXAPI.isWXAppInstalled()) {
							MyToast.show(BZJActivity.this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
							return;
						}
					}
					right_iv_list.get(i).setVisibility(View.VISIBLE);
					payType = i;
				}else{
					right_iv_list.get(i).setVisibility(View.GONE);
				}
			}
		}
		
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there even when the
	 * Alipay worker thread posts to it.
	 */
	private handleMessage handler = new handleMessage();

	private class handleMessage extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// msg.obj holds the raw string returned by PayTask.pay in ZFBPAY.
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// Only status 9000 starts server-side verification through PaySuccess. Status 8000
				// shows a pending toast, and any other status returns silently.
				if (TextUtils.equals(resultStatus, "9000")) {
					new PaySuccess().execute(OrderNumber);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(BZJActivity.this, "支付结果确认中", Toast.LENGTH_SHORT)
							.show();
				} else {
					return;
				}
				break;
			// Sent by getOrderNumber when it returns y, which happens only for payType 1 or 2.
			case 0:
				if (payType == 1) {
					request = new PayReq();
					genPayReq();
					// genPayReq fills and signs the request before it is handed to the WeChat app.
					// The outcome returns later through the PAY_STATUS broadcast.
					api.sendReq(request);
				}else if (payType == 2) {
					// The balance path skips any external payment: PayBZJ posts the deposit amount
					// and order number straight to the recharge endpoint.
					new PayBZJ().execute(Common.currUser.getNeeddeposit()+"",OrderNumber);
				}
				break;
			}
		}

	}
	/**
	 * Settles a balance payment. params[0] is the amount and params[1] the order number. On
	 * success it marks the deposit as paid and moves to BZJOKActivity.
	 */
	private class PayBZJ extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When there is no network, the spinner still shows, but doInBackground returns n at
			// once, and onPostExecute toasts the network message.
			if (!Utils.isOpenNetwork(BZJActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(android.view.View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			if (flag == false) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");
			map.put("Types", "1");
			map.put("money", params[0]);
			map.put("OrderNum", params[1]);
			try {
				String json = HttpTool.postHttp("API/Trade/Recharge", map);
				LogUtil.i("ordernumber", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					if(payType == 2){
						// Keeps the cached balance in step with the server. For example, amount
						// 350 with deposit 200 stores 150.00 after %.2f formatting.
						double money = Double.parseDouble(Common.currUser.getAmount()) - Double.parseDouble(params[0]);
						Common.currUser.setAmount(String.format("%.2f", money));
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
			// The spinner is hidden only if the animation is still running, which it is from
			// onPreExecute.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(android.view.View.GONE);
			}
			// Any failure toasts msg, which is either the server's Msg field, the network message
			// or the default load-failure text.
			if ("y".equals(result)) {
				Common.currUser.setDeposit(1);
				Intent intent = new Intent(BZJActivity.this, BZJOKActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in_back,
						R.anim.translate_out_back);
				clickLeft(null);
			}else {
				MyToast.show(BZJActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Asks the server for an order number tied to the chosen method. It returns z for Alipay, y
	 * for WeChat or balance, and n on any failure, and onPostExecute dispatches on that code.
	 */
	private class getOrderNumber extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(BZJActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(android.view.View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			if (flag == false) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getId()+"");

			map.put("Types", "2");
			//支付宝充值
			if (payType == 0) {
				// ChargeType 1, 2 and 0 match payType 0, 1 and 2. External payments send the
				// amount as tmoney, and balance sends it as ymoney.
				map.put("ChargeType", "1");
				map.put("tmoney", Common.currUser.getNeeddeposit()+"");
			} else if (payType == 1) {//微信充值
				map.put("ChargeType", "2");
				map.put("tmoney", Common.currUser.getNeeddeposit()+"");
			}else if (payType == 2) {//余额支付
				map.put("ChargeType", "0");
				map.put("ymoney", Common.currUser.getNeeddeposit()+"");
			}
			try {
				String json = HttpTool.postHttp("API/UserCenter/GetOrderNum", map);
				LogUtil.i("ordernumber", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					// Stored before any branching, so every later step can read it from the
					// activity field.
					OrderNumber = ob.getString("Data");
					if(payType == 1){
						HashMap<String, String> map2 = new HashMap<String, String>();
						map2.put("out_trade_no", OrderNumber);
						map2.put("body", "缴纳保证金");
						// The amount is sent in hundredths, with the fraction cut by the int cast.
						// For example, a deposit of 200.5 becomes 20050.
						map2.put("total_fee",
								(int)(Double.parseDouble(Common.currUser.getNeeddeposit())*100) + "");
						map2.put("trade_type", "APP");
						String json1 = HttpTool.postHttp("API/Weixin/Index", map2);
						JSONObject obj = new JSONObject(json1);
						String status2 = obj.getString("Status");
						if("y".equals(status2)){
							// Every slash is removed from the Data string before it is parsed as
							// nested JSON to read prepay_id.
							JSONObject jsb = new JSONObject(obj.getString("Data").replaceAll("/", ""));
							PrepayID = jsb.getString("prepay_id");
						}else{
							msg = obj.getString("Msg");
							return "n";
						}
						
					}else if(payType == 0){//支付宝支付
						// Alipay needs no further server step here. The z code makes onPostExecute
						// call ZFBPAY on the main thread.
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
				common_progressbar.setVisibility(android.view.View.GONE);
			}
			if ("y".equals(result)) {
				handler.sendEmptyMessage(0);
			}else if ("z".equals(result)) {
				ZFBPAY();
			} else {
				MyToast.show(BZJActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Builds the order string from title, description, deposit amount and order number. Only the
	 * signature is URL-encoded before the sign and sign type are appended.
	 */
	private void ZFBPAY(){
		String orderInfo = ZFBPAYUtil.getOrderInfo("充值", "缴纳保证金", Common.currUser.getNeeddeposit(), OrderNumber);
		// 对订单做签名
		String sign = ZFBPAYUtil.sign(orderInfo);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ ZFBPAYUtil.getSignType();
		// PayTask.pay blocks until the user finishes, so it runs on a new thread, and the result
		// goes back through the handler as what 100.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(BZJActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = 100;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		// 在子线程中调用支付接口
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	// 生成微信支付请求
	private void genPayReq() {

		// Every field set here is copied into signParams below, so the signature is computed from
		// the same values that the request carries.
		request.appId = Common.WXPAY_APP_ID;
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId = PrepayID;
		request.packageValue = "Sign=WXPay";
		request.nonceStr = WXPAYUtil.genNonceStr();
		request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());

		// The keys are listed in ascending alphabetical order, and WXPAYUtil.genAppSign turns them
		// into the request signature.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));

		request.sign = WXPAYUtil.genAppSign(signParams);
	}
	private class PayBroadcaseReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the extra is missing, the default of 100 is used, which shows the failure
			// toast. errCode 0 verifies the order, and -2 is ignored without a message.
			int errCode = intent.getIntExtra("errCode", 100);
			if(errCode == 0){// 支付成功
				new PaySuccess().execute(OrderNumber);
			}else if(errCode == -1){
				MyToast.show(BZJActivity.this, "支付失败", Toast.LENGTH_SHORT);
			}else if(errCode == -2){
				// 用户取消，不提示
			}else if(errCode == 100){
				MyToast.show(BZJActivity.this, "支付失败", Toast.LENGTH_SHORT);
			}
		}
		
	}
	/**
	 * Confirms with the server that OrderNumber has been paid after Alipay or WeChat reports
	 * success. Only then is the deposit marked and this screen replaced.
	 */
	private class PaySuccess extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(BZJActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(android.view.View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}
		@Override
		protected String doInBackground(String... params) {
			if (flag == false) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("OrderNum", params[0]);
			try {
				// Only the order number is sent. The reply's Status y is treated as paid, and Msg
				// is kept for the failure toast.
				String json = HttpTool.postHttp("API/Trade/CheckPaid", map);
				LogUtil.i("ordernumber", json);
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
				common_progressbar.setVisibility(android.view.View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(BZJActivity.this, "支付成功", Toast.LENGTH_SHORT);
				Intent intent = new Intent(BZJActivity.this, BZJOKActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in_back,
						R.anim.translate_out_back);
				// The deposit flag is set before clickLeft finishes this activity, so later
				// screens see the paid state.
				Common.currUser.setDeposit(1);
				clickLeft(null);
			} else {
				MyToast.show(BZJActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
