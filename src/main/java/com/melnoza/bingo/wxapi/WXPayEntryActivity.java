package com.melnoza.bingo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 微信支付结果回调: WeChat starts this activity with the payment's int "errCode"
 * (0 paid, -1 failed, -2 cancelled); the paying screens get it as the broadcast "PAY_STATUS".
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errCode = getIntent().getIntExtra("errCode", 100);
        Intent intent = new Intent("PAY_STATUS");
        intent.putExtra("errCode", errCode);
        sendBroadcast(intent);
        finish();
    }
}
