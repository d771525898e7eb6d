/*
 * Holds one record with three integer IDs (ID, TID, UserId), a title, status, tender count and
 * summary text, the user's face image and names, a city and an add date. getInstance builds it
 * from a JSON object, reading Status and TenderCount as strings rather than numbers. getCity
 * substitutes a fallback text when no city is stored. The class is not Serializable.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CameristCollectionEntity {
   private int ID;
   private int TID;
   private int UserId;
   private String Title;
   private String Status;
   private String TenderCount;
   private String Summary;
   private String faceimg;
   private String nick_name;
   private String user_name;
   private String City;
   private String AddDate;
public int getID() {
	return ID;
}
public void setID(int iD) {
	ID = iD;
}
public int getTID() {
	return TID;
}
public void setTID(int tID) {
	TID = tID;
}
public int getUserId() {
	return UserId;
}
public void setUserId(int userId) {
	UserId = userId;
}
public String getTitle() {
	return Title;
}
public void setTitle(String title) {
	Title = title;
}
public String getStatus() {
	return Status;
}
public void setStatus(String status) {
	Status = status;
}
public String getTenderCount() {
	return TenderCount;
}
public void setTenderCount(String tenderCount) {
	TenderCount = tenderCount;
}
public String getSummary() {
	return Summary;
}
public void setSummary(String summary) {
	Summary = summary;
}
public String getFaceimg() {
	return faceimg;
}
public void setFaceimg(String faceimg) {
	this.faceimg = faceimg;
}
public String getNick_name() {
	return nick_name;
}
public void setNick_name(String nick_name) {
	this.nick_name = nick_name;
}
public String getUser_name() {
	return user_name;
}
public void setUser_name(String user_name) {
	this.user_name = user_name;
}
public String getCity() {
	// A null or empty City yields the fixed fallback string below, so callers always get text. The
	// field itself is left unchanged.
	if(City!=null&&!TextUtils.isEmpty(City)){
	     return City;
	   }
	return "未知";
}
public void setCity(String city) {
	City = city;
}
public String getAddDate() {
	return AddDate;
}
public void setAddDate(String addDate) {
	AddDate = addDate;
}
/**
 * Leaves every String field null and every int 0. getCity still returns the fallback for such an
 * object.
 */
public CameristCollectionEntity(){}


  public CameristCollectionEntity(int iD, int tID, int userId, String title,
		String status, String tenderCount, String summary, String faceimg,
		String nick_name, String user_name, String city, String addDate) {
	super();
	ID = iD;
	TID = tID;
	UserId = userId;
	Title = title;
	Status = status;
	TenderCount = tenderCount;
	Summary = summary;
	this.faceimg = faceimg;
	this.nick_name = nick_name;
	this.user_name = user_name;
	City = city;
	AddDate = addDate;
}

/**
 * All twelve keys are required and are passed in constructor order. Any missing key, or a
 * non-integer ID, throws JSONException.
 */
static public CameristCollectionEntity getInstance(JSONObject ob) throws JSONException{
	  return new CameristCollectionEntity(ob.getInt("ID"),ob.getInt("TID"),ob.getInt("UserId"),ob.getString("Title"),
			  ob.getString("Status"),ob.getString("TenderCount"),ob.getString("Summary"),ob.getString("faceimg"),
			  ob.getString("nick_name"),ob.getString("user_name"), ob.getString("City"),ob.getString("AddDate"));
  }
}
