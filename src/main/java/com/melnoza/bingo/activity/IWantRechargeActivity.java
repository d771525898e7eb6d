/*
 * Runs the balance top-up screen. The user picks Alipay or WeChat Pay, enters an amount and
 * submits, which asks the server for an order number and, for WeChat, also for a prepay id. Alipay
 * is then paid through PayTask on a worker thread, and its result returns to the handler as
 * message 100. WeChat is paid by sending a signed PayReq, and its outcome arrives later as a
 * PAY_STATUS broadcast carrying errCode. Both success paths run PaySuccess, which has the server
 * confirm the order, adds the entered amount to the cached balance in Common.currUser and closes
 * the screen. currPayType, OrderNumber and PrepayID are shared between the click listeners, the
 * background tasks and the handler, and are set in that order before a payment starts.
 */
package com.melnoza.bingo.activity;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

/**
 * 我要充值界面
 */
public class IWantRechargeActivity extends Activity {
    private TextView dock_center_tv;
    private ImageView dock_left_iv;
    private TextView recharge_account_tv;// 账号
    private TextView current_balance_tv;// 当前余额
    private EditText recharge_money_et;// 充值金额
    private RelativeLayout zhifubao_rl;
    private RelativeLayout weixin_rl;
    /**
     * Check marks for the payment rows; index 0 is the Alipay row and index 1 the WeChat row,
     * matching the indices given to RlClickListener and stored in currPayType.
     */
    private ArrayList<ImageView> right_iv_list = new ArrayList<>();

    //加载圈
    private AnimationDrawable animationDrawable;
    /**
     * Shared loading overlay; each background task shows it in onPreExecute and hides it in
     * onPostExecute when it stops animationDrawable.
     */
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;

    //广播
    private BroadcastReceiver payBroadcastReceiver;

    /**
     * WeChat API handle, registered with the app id in onCreate and used by the handler to send
     * the signed PayReq.
     */
    private IWXAPI api;
    /**
     * Prepay id returned by API/Weixin/Index inside getOrderNumber; genPayReq copies it into the
     * request.
     */
    private String PrepayID;

    /**
     * Recreated for each WeChat payment in handler message 0, before genPayReq fills and signs it.
     */
    private PayReq request;
    private Map<String, String> xml;
    /**
     * Server order number set by getOrderNumber on its worker thread; ZFBPAY puts it into the
     * Alipay order, and both success paths pass it to PaySuccess for confirmation.
     */
    private String OrderNumber;
    /**
     * Runs on the main thread. Message 100 carries the raw Alipay result string posted from
     * ZFBPAY's worker thread, and message 0 is sent by getOrderNumber once a WeChat prepay id is
     * stored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Even on 9000 the order is still checked with the server by PaySuccess,
                        // which is what raises the local balance and closes the screen.
                        new PaySuccess().execute(OrderNumber);

                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(IWantRechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 0:
                    // Acts only for WeChat; getOrderNumber sends message 0 only after storing
                    // PrepayID, which genPayReq needs.
                    if (currPayType == 1) {
                        request = new PayReq();
                        genPayReq();
                        // Hands the signed request to the WeChat app; the payment result comes
                        // back through the PAY_STATUS broadcast, not from this call.
                        api.sendReq(request);

                    }
                    break;
            }
        }

        ;
    };
    /**
     * Selected payment method: -1 until a row is tapped, then 0 for Alipay or 1 for WeChat; submit
     * refuses to continue while it is -1.
     */
    private int currPayType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_want_recharge);

        // The app is registered here so that the handler can later send PayReq through this same
        // instance.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(Common.WXPAY_APP_ID);


        //注册微信支付广播
        payBroadcastReceiver = new PayBroadcaseReciver();
        IntentFilter filter = new IntentFilter("PAY_STATUS");
        // Receives the WeChat payment outcome; it stays registered until onDestroy unregisters
        // this same instance.
        this.registerReceiver(payBroadcastReceiver, filter);

        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setVisibility(View.VISIBLE);
        dock_center_tv.setText("我要充值");

        //加载圈
        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);

        //设置背景资源
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        //获得animationDrawable
        animationDrawable = (AnimationDrawable) common_progress_iv
                .getBackground();

        zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
        weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
        // Row indices 0 and 1 line up with the order in which right_iv_list is filled below.
        zhifubao_rl.setOnClickListener(new RlClickListener(0));
        weixin_rl.setOnClickListener(new RlClickListener(1));

        right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
        right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
        recharge_account_tv = (TextView) findViewById(R.id.tv_recharge_account);
        current_balance_tv = (TextView) findViewById(R.id.tv_current_balance);
        recharge_money_et = (EditText) findViewById(R.id.tv_recharge_money);
        // Common.currUser must already be set when this screen opens; its mobile number and cached
        // balance are shown as they are.
        recharge_account_tv.setText(Common.currUser.getMobile());
        current_balance_tv.setText(Common.currUser.getAmount());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销微信支付广播
        unregisterReceiver(payBroadcastReceiver);
        //关闭软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard still open over the amount field as the screen goes away.
        imm.hideSoftInputFromWindow(recharge_money_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 提交
     *
     * @param view
     */
    public void submit(View view) {
        // Checks run in order: a method must be chosen, the amount must be non-empty, and it must
        // parse above zero, so "0" or "-5" stops at the third message. Both methods then start the
        // same getOrderNumber task, which branches on currPayType itself.
        if (currPayType == -1) {
            MyToast.show(IWantRechargeActivity.this, "请选择充值方式",
                    Toast.LENGTH_SHORT);
        } else {
            String money = recharge_money_et.getText().toString();
            if (TextUtils.isEmpty(money)) {
                MyToast.show(IWantRechargeActivity.this, "请选择输入充值金额",
                        Toast.LENGTH_SHORT);
            } else if (Double.parseDouble(money) <= 0) {
                MyToast.show(IWantRechargeActivity.this, "充值金额不能小于0元",
                        Toast.LENGTH_SHORT);
            } else {
                // 获取订单号
                if (currPayType == 0) {
                    // 支付宝
                    new getOrderNumber().execute();
                } else if (currPayType == 1) {
                    // 微信
                    new getOrderNumber().execute();
                }
            }
        }
    }

    /**
     * Also called by the background tasks with a null view to close the screen after a confirmed
     * payment, using the reverse slide animation.
     */
    public void clickLeft(View view) {
        finish();
        overridePendingTransition(R.anim.translate_out_back,
                R.anim.translate_in_back);
    }

    /**
     * Selects one payment row: shows its check mark, hides the others and records the row index in
     * currPayType.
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
                    if (i == 1) {
                        // A separate API instance is used only to check whether the WeChat app is
                        // installed; if it is not, the method returns early and currPayType keeps
                        // its previous value.
                        IWXAPI api = WXAPIFactory.createWXAPI(
                                IWantRechargeActivity.this, "");
                        boolean isPaySupported = api.isWXAppInstalled();
                        if (isPaySupported == false) {
                            MyToast
                                    .show(IWantRechargeActivity.this,
                                            "目前您的微信版本过低或未安装微信，需要安装微信才能使用",
                                            Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    right_iv_list.get(i).setVisibility(View.VISIBLE);
                    currPayType = i;
                } else {
                    right_iv_list.get(i).setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * First network step of every payment. It asks the server for an order number and, for WeChat,
     * also fetches the prepay id. It returns "y" when WeChat is ready, "z" when Alipay is ready,
     * or "n" on any failure.
     */
    private class getOrderNumber extends AsyncTask<String, String, String> {
        String msg = "加载失败";
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without a network the spinner still shows, doInBackground returns "n" at once, and
            // onPostExecute hides the spinner and shows "当前网络不可用".
            if (!Utils.isOpenNetwork(IWantRechargeActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();

        }

        @Override
        protected String doInBackground(String... arg0) {
            if (!flag) {
                return "n";
            }
            String result = "n";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("UserId", Common.currUser.getId() + "");
            map.put("Types", "3");
            if (currPayType == 1) {
                map.put("ChargeType", "2");
            } else if (currPayType == 0) {
                map.put("ChargeType", "1");
            }

            // The amount is sent as the raw entered text, which submit has already checked parses
            // above zero.
            map.put("tmoney", recharge_money_et.getText().toString());

            try {
                String json = HttpTool.postHttp("API/UserCenter/GetOrderNum", map);
                LogUtil.i("ordernumber", json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                // The server's Msg replaces the default text, so a rejected order shows the
                // server's own message.
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    result = "y";
                    OrderNumber = ob.getString("Data");
                    if (currPayType == 1) {// 微信支付
                        //获取prepayid
                        HashMap<String, String> maper = new HashMap<String, String>();
                        maper.put("out_trade_no", OrderNumber);
                        maper.put("body", "充值");
                        // total_fee is sent in hundredths: "12.5" becomes 1250.0 and then 1250,
                        // and the int cast drops any smaller fraction.
                        int money = (int) (Double.parseDouble(recharge_money_et
                                .getText().toString()) * 100);
                        maper.put("total_fee", money + "");
                        maper.put("trade_type", "APP");
                        String myjson = HttpTool
                                .postHttp("API/Weixin/Index", maper);
                        JSONObject obj = new JSONObject(myjson);
                        String statuss = obj.getString("Status");
                        if ("y".equals(statuss)) {
                            // Data holds the prepay response as a string; every '/' is stripped
                            // from it before it is parsed as a JSON object whose prepay_id is kept
                            // for genPayReq.
                            JSONObject jsb = new JSONObject(obj.getString("Data").replaceAll("/", ""));
                            PrepayID = jsb.getString("prepay_id");
                        } else {
                            // A failed prepay request returns "n" with the server's Msg, even
                            // though an order number has already been issued.
                            msg = obj.getString("Msg");
                            result = "n";
                            return result;
                        }

                    } else if (currPayType == 0) {//支付宝支付
                        // Alipay needs no prepay step here; "z" makes onPostExecute start ZFBPAY.
                        result = "z";
                    }

                }
            } catch (final Exception e) {
                // Any network, JSON or number error lands here and reports "n" with whichever msg
                // was last set.
                result = "n";
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The overlay is hidden only together with the running animation, which onPreExecute
            // always starts.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if ("y".equals(result)) {
                // Signing and sending the WeChat request happen in the handler's message 0 on the
                // main thread.
                handler.sendEmptyMessage(0);

            } else if ("z".equals(result)) {
                ZFBPAY();
            } else {

                MyToast.show(IWantRechargeActivity.this, msg, Toast.LENGTH_SHORT);
            }

        }

    }

    /**
     * Expects two arguments, money then order number. It posts both to API/UserCenter/GetMoney
     * and, on "y", adds the money to the cached balance and closes the screen.
     */
    private class payment extends AsyncTask<String, String, String> {
        String msg = "加载失败";
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(IWantRechargeActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();

        }

        @Override
        protected String doInBackground(String... arg0) {
            if (!flag) {
                return "n";
            }
            String result = "n";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("UserId", Common.currUser.getId() + "");
            map.put("money", arg0[0]);
            map.put("OrderNum", arg0[1]);
            try {
                String json = HttpTool.postHttp("API/UserCenter/GetMoney", map);
                LogUtil.i("ordernumber", json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    result = "y";
                    // The balance is kept as text, so it is parsed, increased and formatted back
                    // to two decimals; for example "10.00" plus "12.5" gives "22.50".
                    double amount = Double.parseDouble(Common.currUser.getAmount());
                    double currPayCost = Double.parseDouble(arg0[0]);
                    double currAmount = amount + currPayCost;
                    Common.currUser.setAmount(String.format("%.2f", currAmount));

                }
            } catch (final Exception e) {
                result = "n";
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if ("y".equals(result)) {
                clickLeft(null);
            } else {

                MyToast.show(IWantRechargeActivity.this, msg, Toast.LENGTH_SHORT);
            }

        }

    }

    /**
     * Builds and signs the Alipay order for the entered amount and OrderNumber. It then calls
     * PayTask.pay on a new thread and posts the result string to the handler as message 100.
     */
    private void ZFBPAY() {
        String orderInfo = ZFBPAYUtil.getOrderInfo("充值", "余额充值",
                recharge_money_et.getText().toString(), OrderNumber);
        String sign = ZFBPAYUtil.sign(orderInfo);
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the sign is used without URL encoding.
            e.printStackTrace();
        }
        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + ZFBPAYUtil.getSignType();

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(IWantRechargeActivity.this);
                // 调用支付接口
                String result = alipay.pay(payInfo);
                // The result goes to the handler rather than touching views here, because this
                // runs off the main thread.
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

    /**
     * Fills the WeChat request from the app id, the merchant id and PrepayID, with a fresh nonce
     * and timestamp, and signs those six values; the handler creates request before calling this.
     */
    private void genPayReq() {
        request.appId = Common.WXPAY_APP_ID;
        request.partnerId = Common.WXPAY_MCH_ID;
        request.prepayId = PrepayID;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = WXPAYUtil.genNonceStr();
        request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());
        // Keys are added in ascending alphabetical order, and each value is the one just stored on
        // request, so the signed values are the ones sent.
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
     * 自定义拼包方式
     *
     * @param productName
     * @param productPrice
     * @return
     */
    private String genProductArgs(String productName, String productPrice) {
        // Builds a signed order parameter list for productName and productPrice, using OrderNumber
        // and a fresh nonce. The sign is computed over the other fields and appended last, and any
        // exception makes the method return null.
        StringBuffer xml = new StringBuffer();
        String nonceStr = null;
        try {
            nonceStr = WXPAYUtil.genNonceStr();
            xml.append("</xml>");
            List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
            packageParams.add(new BasicNameValuePair("appid",
                    Common.WXPAY_APP_ID));
            packageParams
                    .add(new BasicNameValuePair("body", productName));
            packageParams.add(new BasicNameValuePair("mch_id",
                    Common.WXPAY_MCH_ID));
            packageParams.add(new BasicNameValuePair("nonce_str", nonceStr));
            packageParams.add(new BasicNameValuePair("notify_url",
                    "http://203.0.113.1/test"));// 后台
            packageParams.add(new BasicNameValuePair("out_trade_no",
                    OrderNumber));
            packageParams.add(new BasicNameValuePair("spbill_create_ip",
                    "127.0.0.1"));
            packageParams.add(new BasicNameValuePair("total_fee", productPrice));
            packageParams.add(new BasicNameValuePair("trade_type", "APP"));
            String sign = WXPAYUtil.genPackageSign(packageParams);
            packageParams.add(new BasicNameValuePair("sign", sign));
            return WXPAYUtil.toXml(packageParams);
        } catch (Exception e) {
            return null;
        }

    }

    // 广播
    private class PayBroadcaseReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing errCode extra defaults to 100 and is shown as a failure, like -1; a cancel
            // (-2) or any other code shows nothing.
            int response = intent.getIntExtra("errCode", 100);

            if (response == 0) {//支付成功
                // WeChat success also goes through server confirmation in PaySuccess, the same as
                // Alipay's 9000 path.
                new PaySuccess().execute(OrderNumber);

            } else if (response == -1) {//错误
                MyToast.show(IWantRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT);
            } else if (response == -2) {//用户取消
            } else if (response == 100) {
                MyToast.show(IWantRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Confirms a paid order by posting the order number, given as the first argument, to
     * API/Trade/CheckPaid. On "y" it adds the amount still in the input field to the cached
     * balance, then shows success and closes the screen.
     */
    private class PaySuccess extends AsyncTask<String, String, String> {
        String msg = "加载失败";
        boolean flag = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(IWantRechargeActivity.this)) {
                msg = "当前网络不可用";
                flag = false;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... arg0) {
            if (!flag) {
                return "n";
            }
            String result = "n";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("OrderNum", arg0[0]);
            try {
                String json = HttpTool.postHttp("API/Trade/CheckPaid", map);
                LogUtil.i("ordernumber", json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    result = "y";
                    double midAmount = Double.parseDouble(Common.currUser.getAmount());
                    // The credited amount is read from the text field rather than passed in, so it
                    // uses whatever the field holds when this runs.
                    double currPayCost = Double.parseDouble(recharge_money_et.getText().toString());
                    double currAmount = midAmount + currPayCost;
                    Common.currUser.setAmount(String.format("%.2f", currAmount));

                }
            } catch (final Exception e) {
                result = "n";
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if ("y".equals(result)) {
                MyToast.show(IWantRechargeActivity.this, "支付成功", Toast.LENGTH_SHORT);
                clickLeft(null);
            } else {

                MyToast.show(IWantRechargeActivity.this, msg, Toast.LENGTH_SHORT);
            }

        }

    }

}
