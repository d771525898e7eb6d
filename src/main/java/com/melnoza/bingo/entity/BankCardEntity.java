/*
 * Holds one of the user's bank cards, built from a JSON object by getInstance and then only read
 * through its getters.
 */
package com.melnoza.bingo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank card of the user (UserCenter/GetBankCardList Data element). BankCard holds the plain
 * digits.
 */
public class BankCardEntity implements Serializable {

    private int ID;
    private String UserName;
    private String BankName;
    private String Address;
    private String BankCard;

    /**
     * Every key is read with getInt or getString, so a missing key throws JSONException and no
     * partly filled entity is returned; a JSON null in a string field arrives as the text "null".
     */
    public static BankCardEntity getInstance(JSONObject obj) throws JSONException {
        BankCardEntity entity = new BankCardEntity();
        entity.ID = obj.getInt("ID");
        entity.UserName = obj.getString("UserName");
        entity.BankName = obj.getString("BankName");
        entity.Address = obj.getString("Address");
        entity.BankCard = obj.getString("BankCard");
        return entity;
    }

    public int getID() {
        return ID;
    }

    public String getUserName() {
        return UserName;
    }

    public String getBankName() {
        return BankName;
    }

    /** The branch that opened the account. */
    public String getAddress() {
        return Address;
    }

    public String getBankCard() {
        return BankCard;
    }
}
