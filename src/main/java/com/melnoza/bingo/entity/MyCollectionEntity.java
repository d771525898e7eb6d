/*
 * Holds one collected entry built from a server JSON object. getInstance reads sixteen keys and
 * passes them by position to the full constructor, after which the getters and setters just read
 * and replace fields. Two getters, getCity and getAddress, return a fixed placeholder string
 * instead of a missing value. The isClick flag is never filled from JSON, so it starts false and
 * changes only through setClick.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionEntity {
	private String usummary, tsummary;
	/**
	 * Only UI state: neither constructor nor getInstance touches it, so every parsed entry starts
	 * with false.
	 */
	private boolean isClick;
	private int ID;
	private String CollectId, EndDate, City, Title, CollectType, UserId,
			user_name, nick_name, faceimg, AddDate, address, Picture,tfaceimg;

	public String getTfaceimg() {
		return tfaceimg;
	}

	public void setTfaceimg(String tfaceimg) {
		this.tfaceimg = tfaceimg;
	}

	public boolean isClick() {
		return isClick;
	}

	public void setClick(boolean isClick) {
		this.isClick = isClick;
	}

	public String getTsummary() {
		return tsummary;
	}

	public void setTsummary(String tsummary) {
		this.tsummary = tsummary;
	}

	public String getUsummary() {
		return usummary;
	}

	public void setUsummary(String usummary) {
		this.usummary = usummary;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getCollectId() {
		return CollectId;
	}

	/**
	 * The parameter is named taskID, but the value is stored as CollectId.
	 */
	public void setCollectId(String taskID) {
		this.CollectId = taskID;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setEndDate(String endDate) {
		EndDate = endDate;
	}

	/**
	 * Returns the placeholder when City is null, empty, or the four-letter text "null". For
	 * example City = "null" yields the placeholder, while City = "abc" is returned as is.
	 */
	public String getCity() {
		String c = "未知";
		if (TextUtils.isEmpty(City) || "null".equals(City)) {
		} else {
			c = City;
		}
		return c;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getCollectType() {
		return CollectType;
	}

	public void setCollectType(String collectType) {
		CollectType = collectType;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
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

	public String getAddDate() {
		return AddDate;
	}

	public void setAddDate(String addDate) {
		AddDate = addDate;
	}

	public String getAddress() {
		// Unlike getCity, only null and empty fall back to the placeholder; an address holding the
		// text "null" is returned unchanged.
		return (address == null || TextUtils.isEmpty(address)) ? "未知" : address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPicture() {
		return Picture;
	}

	public void setPicture(String picture) {
		Picture = picture;
	}

	public MyCollectionEntity() {
	}

	/**
	 * Arguments are positional and many adjacent ones are Strings, so a swap still compiles. Note
	 * that tsummary comes before usummary here, and taskID becomes CollectId.
	 */
	public MyCollectionEntity(int iD, String taskID, String endDate,
			String city, String title, String collectType, String userId,
			String user_name, String nick_name, String faceimg, String addDate,
			String tsummary, String usummary, String address, String picture,String tfaceimg) {
		ID = iD;
		CollectId = taskID;
		EndDate = endDate;
		City = city;
		Title = title;
		CollectType = collectType;
		UserId = userId;
		this.user_name = user_name;
		this.nick_name = nick_name;
		this.faceimg = faceimg;
		AddDate = addDate;
		this.tsummary = tsummary;
		this.usummary = usummary;
		this.address = address;
		Picture = picture;
		this.tfaceimg=tfaceimg;
	}

	public static MyCollectionEntity getInstance(JSONObject ob)
			throws JSONException {

		// Every key is required: org.json getString and getInt throw JSONException when a key is
		// absent, so one missing field aborts the whole entry. ID must also convert to an int.
		return new MyCollectionEntity(ob.getInt("ID"),
				ob.getString("CollectId"), ob.getString("EndDate"),
				ob.getString("City"), ob.getString("Title"),
				ob.getString("CollectType"), ob.getString("UserId"),
				ob.getString("user_name"), ob.getString("nick_name"),
				ob.getString("faceimg"), ob.getString("AddDate"),
				ob.getString("tsummary"), ob.getString("usummary"),
				ob.getString("address"), ob.getString("Picture"),ob.getString("tfaceimg"));
	}

}
