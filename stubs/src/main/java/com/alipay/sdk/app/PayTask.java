// Stand-in for the Alipay SDK's PayTask (billing): answers every payment as not paid (4000, the
// payment failed: no pay account stands behind it). Only test code may set PayTask.paid to true
// to have it answer paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Set to true by tests only: pay() then answers that the payment went through. */
    public static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** Answers in Alipay's result format: resultStatus={...};memo={...};result={...}. */
    public String pay(String payInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + payInfo + "}";
        }
        return "resultStatus={4000};memo={订单支付失败};result={}";
    }
}
