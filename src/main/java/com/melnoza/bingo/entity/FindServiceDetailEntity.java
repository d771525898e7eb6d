/*
 * Holds the detail of one service offer and its provider, parsed from a JSON object by
 * getInstance. The constructor replaces only the literal text "null" with defaults: "0" for vip,
 * "未知" for address and type_name, and "无" for Summary. The address and type_name getters also turn
 * null or empty values into "未知", while getVip turns only null into "0". CompanyName, Money and
 * the other strings are stored unchanged.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FindServiceDetailEntity {
	private String user_name;
	private String nick_name;
	private String faceimg;
	private String vip;
	private String address;
	private String type_id;
	private String type_name;
	private int TaskID;
	private int UserId;
	private int ID;
	private String CompleteTime;
	private String Summary;
	private String Money;
	private String CaseCount;
	private boolean IsEndOvert;
	private boolean IsHideMoney;
	private String CompanyName;

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public String getFaceimg() {
		return faceimg;
	}

	public void setFaceimg(String faceimg) {
		this.faceimg = faceimg;
	}

	/**
	 * Only null maps to "0" here, so an empty vip from JSON, which the constructor keeps, is
	 * returned as "".
	 */
	public String getVip() {
		return vip == null ? "0" : vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	/**
	 * This covers cases the constructor leaves alone: an empty address from JSON is stored as ""
	 * but read back as "未知".
	 */
	public String getAddress() {
		if (address == null || TextUtils.isEmpty(address)) {
			return "未知";
		} else {
			return address;
		}
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getType_name() {
		if (type_name == null || TextUtils.isEmpty(type_name)) {
			return "未知";
		} else {
			return type_name;
		}
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public int getTaskID() {
		return TaskID;
	}

	public void setTaskID(int taskID) {
		TaskID = taskID;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getCompleteTime() {
		return CompleteTime;
	}

	public void setCompleteTime(String completeTime) {
		CompleteTime = completeTime;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}

	public String getMoney() {
		return Money;
	}

	public void setMoney(String money) {
		Money = money;
	}

	public String getCaseCount() {
		return CaseCount;
	}

	public void setCaseCount(String caseCount) {
		CaseCount = caseCount;
	}

	public boolean isIsEndOvert() {
		return IsEndOvert;
	}

	public void setIsEndOvert(boolean isEndOvert) {
		IsEndOvert = isEndOvert;
	}

	public boolean isIsHideMoney() {
		return IsHideMoney;
	}

	public void setIsHideMoney(boolean isHideMoney) {
		IsHideMoney = isHideMoney;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		CompanyName = companyName;
	}

	public FindServiceDetailEntity() {
	}

	public FindServiceDetailEntity(String user_name, String nick_name,
			String faceimg, String vip, String address, String type_id,
			String type_name, int taskID, int userId, int iD,
			String completeTime, String summary, String money,
			String caseCount, boolean isEndOvert, boolean isHideMoney,
			String companyName) {
		super();
		this.user_name = user_name;
		this.nick_name = nick_name;
		this.faceimg = faceimg;
		// Only the exact text "null" is replaced; for example vip "null" becomes "0", while "" and
		// " " are stored unchanged.
		this.vip = "null".equals(vip) ? "0" : vip;
		this.address = "null".equals(address) ? "未知" : address;
		this.type_id = type_id;
		this.type_name = "null".equals(type_name) ? "未知" : type_name;
		TaskID = taskID;
		UserId = userId;
		ID = iD;
		CompleteTime = completeTime;
		Summary = "null".equals(summary) ? "无" : summary;
		Money = money;
		CaseCount = caseCount;
		IsEndOvert = isEndOvert;
		IsHideMoney = isHideMoney;
		CompanyName = companyName;
	}

	public static FindServiceDetailEntity getInstance(JSONObject ob)
			throws JSONException {
		// All seventeen keys are required. getBoolean throws JSONException unless the value is a
		// boolean or the text "true" or "false", so a 0 or 1 number for IsEndOvert or IsHideMoney
		// fails the parse.
		return new FindServiceDetailEntity(ob.getString("user_name"),
				ob.getString("nick_name"), ob.getString("faceimg"),
				ob.getString("vip"), ob.getString("address"),
				ob.getString("type_id"), ob.getString("type_name"),
				ob.getInt("TaskID"), ob.getInt("UserId"), ob.getInt("ID"),
				ob.getString("CompleteTime"), ob.getString("Summary"),
				ob.getString("Money"), ob.getString("CaseCount"),
				ob.getBoolean("IsEndOvert"), ob.getBoolean("IsHideMoney"),
				ob.getString("CompanyName"));
	}
}
