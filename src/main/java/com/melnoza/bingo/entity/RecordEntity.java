/*
 * Plain data holder for one bill log row, filled by getInstance from a JSON object with twelve
 * required keys and otherwise changed only through its setters. Identifiers are ints, while money
 * amounts, status, type and date stay as the server's strings, so any arithmetic or formatting
 * happens in the caller.
 */
package com.melnoza.bingo.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bill log entity
 *
 */
public class RecordEntity {

    /**
     * Read with getInt, so the JSON may give numbers or numeric strings but not other text, or
     * parsing throws JSONException.
     */
    private int ID, UserId, BankID;
    /**
     * Kept as unparsed strings; GetMoney, SetMoney and Amount are never checked to be numeric.
     */
    private String Number, UserName, Summary, GetMoney, SetMoney, Amount, Status, Types, AddDate;

    public RecordEntity() {

    }

    /**
     * Argument order interleaves ints and Strings (id, number, userId, userName, bankID, ...) to
     * match getInstance; keep both in step when adding a field.
     */
    public RecordEntity(int iD, String number, int userId, String userName, int bankID, String summary, String getMoney,
                        String setMoney, String amount, String status, String types, String addDate) {
        ID = iD;
        Number = number;
        UserId = userId;
        UserName = userName;
        BankID = bankID;
        Summary = summary;
        GetMoney = getMoney;
        SetMoney = setMoney;
        Amount = amount;
        Status = status;
        Types = types;
        AddDate = addDate;
    }

    public int getID() {
        return ID;
    }

    public void setID(int iD) {
        ID = iD;
    }

    public String getNumber() {
        return Number;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public int getBankID() {
        return BankID;
    }

    public void setBankID(int bankID) {
        BankID = bankID;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public String getGetMoney() {
        return GetMoney;
    }

    public void setGetMoney(String getMoney) {
        GetMoney = getMoney;
    }

    public String getSetMoney() {
        return SetMoney;
    }

    public void setSetMoney(String setMoney) {
        SetMoney = setMoney;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getTypes() {
        return Types;
    }

    public void setTypes(String types) {
        Types = types;
    }

    public String getAddDate() {
        return AddDate;
    }

    public void setAddDate(String addDate) {
        AddDate = addDate;
    }

    public static RecordEntity getInstance(JSONObject ob) throws JSONException {

        // All twelve keys must be present. A missing one, or a non-numeric ID, UserId or BankID,
        // throws JSONException and no record is built.
        return new RecordEntity(ob.getInt("ID"), ob.getString("Number"),
                ob.getInt("UserId"), ob.getString("UserName"),
                ob.getInt("BankID"), ob.getString("Summary"),
                ob.getString("GetMoney"), ob.getString("SetMoney"),
                ob.getString("Amount"), ob.getString("Status"),
                ob.getString("Types"), ob.getString("AddDate"));
    }

}
