package com.melnoza.bingo.util;

import com.melnoza.bingo.common.Common;

import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;

/**
 * Signing helpers for WeChat pay requests.
 */
public class WXPAYUtil {

    /** 32 random hex digits. */
    public static String genNonceStr() {
        Random random = new Random();
        return MD5.getMD5(String.valueOf(random.nextLong()) + System.nanoTime());
    }

    /** Now, in seconds. */
    public static long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /** Uppercase MD5 of "k=v&...&key=" + the API key, for the pay request sent to the client. */
    public static String genAppSign(List<NameValuePair> params) {
        return sign(params);
    }

    /** The same signature, for the unified order sent to the pay server. */
    public static String genPackageSign(List<NameValuePair> params) {
        return sign(params);
    }

    private static String sign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            sb.append(p.getName()).append('=').append(p.getValue()).append('&');
        }
        sb.append("key=").append(Common.WXPAY_API_KEY);
        return MD5.getMD5(sb.toString()).toUpperCase();
    }

    public static String toXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (NameValuePair p : params) {
            sb.append('<').append(p.getName()).append('>').append(p.getValue())
                    .append("</").append(p.getName()).append('>');
        }
        sb.append("</xml>");
        return sb.toString();
    }
}
