/*
 * Parses an Alipay result string into its resultStatus and result values. memo is used only as a
 * split point and is not kept. A null input, or a key that is absent, leaves its getter returning
 * null.
 */
package com.melnoza.bingo.util;

/**
 * The answer of an Alipay payment: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // a value may hold ";" itself, so split only where the next key starts
        for (String part : rawResult.split(";(?=(resultStatus|memo|result)=)")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            }
        }
    }

    private static String valueOf(String part, String key) {
        // Example: for "resultStatus={9000}", cutting the key leaves "={9000}", dropping "="
        // leaves "{9000}", and stripping the braces gives "9000".
        String value = part.substring(key.length()).trim();
        if (value.startsWith("=")) {
            value = value.substring(1);
        }
        if (value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
