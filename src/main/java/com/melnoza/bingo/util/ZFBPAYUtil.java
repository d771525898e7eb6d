/*
 * Builds the order text for the Alipay mobile pay service from the merchant fields in Common and
 * the caller's order data. Every value sits in double quotes and the pairs are joined by "&". sign
 * turns any text into a Base64 SHA1withRSA signature using the private key from Common.
 * getSignType supplies the matching sign_type pair in the same quoted style. A signing failure
 * yields "" instead of an exception.
 */
package com.melnoza.bingo.util;

import android.util.Base64;

import com.melnoza.bingo.common.Common;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Builds and signs the order text that the Alipay client pays.
 */
public class ZFBPAYUtil {

    /**
     * Values are appended exactly as given, and the field order is fixed. The signature covers
     * these exact characters, so the text must be passed to sign unchanged.
     */
    public static String getOrderInfo(String subject, String body, String price, String outTradeNo) {
        StringBuilder sb = new StringBuilder();
        sb.append("partner=\"").append(Common.ZFB_PARTNER).append("\"");
        sb.append("&seller_id=\"").append(Common.ZFB_SELLER).append("\"");
        sb.append("&out_trade_no=\"").append(outTradeNo).append("\"");
        sb.append("&subject=\"").append(subject).append("\"");
        sb.append("&body=\"").append(body).append("\"");
        sb.append("&total_fee=\"").append(price).append("\"");
        // HOST and the notify path are joined with no separator added, so the separator must come
        // from one of them.
        sb.append("&notify_url=\"").append(Common.HOST + Common.ZFB_NOTIFY_PATH).append("\"");
        sb.append("&service=\"mobile.securitypay.pay\"");
        sb.append("&payment_type=\"1\"");
        sb.append("&_input_charset=\"utf-8\"");
        sb.append("&it_b_pay=\"30m\"");
        return sb.toString();
    }

    /**
     * The Base64 SHA1withRSA signature of content with the merchant key of Common, or "" when no
     * usable key is configured.
     */
    public static String sign(String content) {
        try {
            byte[] keyBytes = Base64.decode(Common.ZFB_RSA_PRIVATE, Base64.DEFAULT);
            // A key that decodes to no bytes returns "" before any key parsing is tried.
            if (keyBytes.length == 0) {
                return "";
            }
            // The decoded bytes must be a PKCS#8 RSA private key. Any other format throws, and the
            // catch then returns "".
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 signature on one line, with no newlines inside it.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Gives a ready key="value" pair in the same quoted form as the fields of getOrderInfo.
     */
    public static String getSignType() {
        return "sign_type=\"RSA\"";
    }
}
