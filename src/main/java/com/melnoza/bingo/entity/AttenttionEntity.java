/*
 * Holds one record built from a JSON object: an ID, add date, attribute type and attribute ID,
 * user and nick names, face image, summary, address, user ID and group ID. It also holds a local
 * click flag that no JSON key sets. getInstance reads each key with getInt or getString, so a
 * missing key or a non-numeric int value throws JSONException and no object is returned. All
 * fields are ints, Strings or a boolean, so instances serialize with the default Java mechanism.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AttenttionEntity implements Serializable{
   private int ID;
   private String AddDate;
   private int AttrType;
   private String user_name;
   private String nick_name;
   private String faceimg;
   private String summary;
   private String address;
   private int AttrId;
   private int UserId;
   private int group_id;
   /**
    * Not part of either constructor or the JSON. It starts false and changes only through
    * setClick.
    */
   private boolean isClick=false;
   
   
   
	public AttenttionEntity(){}
   public AttenttionEntity(int iD, String addDate, int attrType,
		String user_name, String nick_name, String faceimg, String summary,
		String address, int attrId, int UserId,int group_id) {
	super();
	ID = iD;
	AddDate = addDate;
	AttrType = attrType;
	this.user_name = user_name;
	this.nick_name = nick_name;
	this.faceimg = faceimg;
	this.summary = summary;
	this.address = address;
	AttrId = attrId;
	this.UserId=UserId;
	this.group_id=group_id;
}
   
   public int getUserId() {
	return UserId;
}

public void setUserId(int userId) {
	UserId = userId;
}

public int getGroup_id() {
	return group_id;
}

public void setGroup_id(int group_id) {
	this.group_id = group_id;
}

public boolean isClick() {
	return isClick;
}
public void setClick(boolean isClick) {
	this.isClick = isClick;
}
public int getAttrId() {
	return AttrId;
}
public void setAttrId(int attrId) {
	AttrId = attrId;
}
public int getID() {
	return ID;
}
public void setID(int iD) {
	ID = iD;
}
public String getAddDate() {
	return AddDate;
}
public void setAddDate(String addDate) {
	AddDate = addDate;
}
public int getAttrType() {
	return AttrType;
}
public void setAttrType(int attrType) {
	AttrType = attrType;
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
public String getAddress() {
	// A null or empty address returns the fixed fallback string below, so this getter never
	// returns null. The stored field keeps its raw value.
	if(address!=null&&!TextUtils.isEmpty(address)){
	  return address;
	}
	return "未知";
}
public void setAddress(String address) {
	this.address = address;
}
   
   /**
    * The arguments must follow the constructor's order. attrId, UserId and group_id are all ints,
    * so swapping two of them would still compile and would silently mix up the values.
    */
   public static AttenttionEntity getInstance(JSONObject ob) throws JSONException{
	 return new AttenttionEntity(ob.getInt("ID"), ob.getString("AddDate"),ob.getInt("AttrType"),
			 ob.getString("user_name"), ob.getString("nick_name"), ob.getString("faceimg"),
			 ob.getString("summary"), ob.getString("address"), ob.getInt("AttrId"),ob.getInt("UserId"),ob.getInt("group_id"));
   }
  
}
