/*
 * Holds one entry of a fan or follow list, with user identity, avatar, summary and three int
 * relation fields, parsed from a JSON object by getInstance.
 */
package com.melnoza.bingo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class FansEntity {
	private int UserId;
	private String user_name;

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getAttrId() {
		return AttrId;
	}

	public void setAttrId(int attrId) {
		AttrId = attrId;
	}

	public int getAttrType() {
		return AttrType;
	}

	public void setAttrType(int attrType) {
		AttrType = attrType;
	}

	public int getIsAttr() {
		return IsAttr;
	}

	public void setIsAttr(int isAttr) {
		IsAttr = isAttr;
	}

	private String nick_name;
	private String faceimg;
	private String summary;
	private int AttrId;
	private int AttrType;
	/**
	 * AttrId, AttrType and IsAttr are stored as the server's ints with no check or default, so
	 * their meaning comes only from the caller.
	 */
	private int IsAttr;

	public FansEntity(int userId, String user_name, String nick_name,
			String faceimg, String summary, int attrId, int attrType, int isAttr) {
		super();
		UserId = userId;
		this.user_name = user_name;
		this.nick_name = nick_name;
		this.faceimg = faceimg;
		this.summary = summary;
		AttrId = attrId;
		AttrType = attrType;
		IsAttr = isAttr;
	}

	public FansEntity() {
	}

	/**
	 * All eight keys are required, and getInt or getString throws JSONException on any missing or
	 * unconvertible key. Values are stored unchanged, so a JSON null for a text key reaches the
	 * field as whatever getString returns, with no placeholder as in FindCameristEntity.
	 */
	public static FansEntity getInstance(JSONObject ob) throws JSONException {
		return new FansEntity(ob.getInt("UserId"), ob.getString("user_name"),
				ob.getString("nick_name"), ob.getString("faceimg"),
				ob.getString("summary"), ob.getInt("AttrId"),
				ob.getInt("AttrType"), ob.getInt("IsAttr"));
	}
}
