// Stand-in for the WeChat SDK's API factory (billing). WeChat counts as installed, and a payment
// request is answered as not paid: the answer goes back, as the real client does, to the calling
// app's activity <package>.wxapi.WXPayEntryActivity, started with the int extra "errCode"
// (-1, failed: no pay account stands behind it). Only test code may set WXAPIFactory.payErrCode
// to 0 to have it answer paid.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    /** The errCode a payment is answered with: -1 failed; set to 0 (paid) by tests only. */
    public static int payErrCode = -1;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInAPI(context);
    }

    private static class StandInAPI implements IWXAPI {

        private final Context context;

        StandInAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(PayReq req) {
            if (req == null) {
                return false;
            }
            String pkg = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
            intent.putExtra("errCode", payErrCode);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
    }
}
