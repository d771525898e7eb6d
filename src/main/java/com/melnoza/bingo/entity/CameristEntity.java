/*
 * Builds a photographer profile from a JSON object, and is Serializable so it can be passed
 * between screens. getInstance reads each key and substitutes defaults through orDefault for
 * address, type_name, vip and summary when they are empty or "null". The setters for IsColl,
 * IsAttr and comCount let the held profile be changed in place after it is loaded.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photographer's profile (Square/GetPhotographerDetail Data). IsAttr and IsColl are "0"/"1"
 * relative to the user who asked.
 */
public class CameristEntity implements Serializable {

    private int id;
    private String user_name;
    private String address;
    private String faceimg;
    private String type_name;
    private String vip;
    private String summary;
    private String comCount;
    private String imaccount;
    private String IsColl;
    private String IsAttr;

    public static CameristEntity getInstance(JSONObject obj) throws JSONException {
        CameristEntity entity = new CameristEntity();
        // getInt and getString throw JSONException for a missing key, so comCount, read with
        // optString, is the only key that may be absent; it then becomes "".
        entity.id = obj.getInt("id");
        entity.user_name = obj.getString("user_name");
        // org.json gives the text "null" for a JSON null
        entity.address = orDefault(obj.getString("address"), "未知");
        entity.faceimg = obj.getString("faceimg");
        entity.type_name = orDefault(obj.getString("type_name"), "未知");
        entity.vip = orDefault(obj.getString("vip"), "0");
        entity.summary = orDefault(obj.getString("summary"), "");
        entity.comCount = obj.optString("comCount");
        entity.imaccount = obj.getString("imaccount");
        entity.IsColl = obj.getString("IsColl");
        entity.IsAttr = obj.getString("IsAttr");
        return entity;
    }

    /**
     * Treats null, "" and the text "null" alike. For example, address "null" becomes "未知", vip ""
     * becomes "0", and summary "null" becomes "".
     */
    private static String orDefault(String value, String def) {
        return TextUtils.isEmpty(value) || "null".equals(value) ? def : value;
    }

    public int getId() {
        return id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getAddress() {
        return address;
    }

    public String getFaceimg() {
        return faceimg;
    }

    public String getType_name() {
        return type_name;
    }

    public String getVip() {
        return vip;
    }

    public String getSummary() {
        return summary;
    }

    public void setComCount(String comCount) {
        this.comCount = comCount;
    }

    public String getImaccount() {
        return imaccount;
    }

    public String getIsColl() {
        return IsColl;
    }

    public void setIsColl(String isColl) {
        IsColl = isColl;
    }

    public String getIsAttr() {
        return IsAttr;
    }

    public void setIsAttr(String isAttr) {
        IsAttr = isAttr;
    }
}
