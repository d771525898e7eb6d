/*
 * Holds one posted entry parsed from JSON, together with its photos. getInstance reads the scalar
 * keys, then passes the PhotoList text to getEntities, which builds a PhoneEntity array through
 * PhoneEntity.getInstance. The counter getters turn missing values into "0", and the image getters
 * read from the first photo, so they depend on PhotoList holding at least one entry.
 */
package com.melnoza.bingo.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 晒出的实体类
 *
 */
public class MyBaskShowEntity {

	public MyBaskShowEntity() {
		
	}
	/**
	 * Stores the array reference passed in, without copying it; ImgUrl and ImgSmall are not set
	 * here.
	 */
	public MyBaskShowEntity(					
			int iD,
			String title,
			int caseType,
			boolean isTop,
			int imgCount,
			int userId,
			String userName,
			int personId,
			String attrSort,
			String commentSum,
			String good,
			String bad,
			PhoneEntity [] entities
			) {
		ID = iD;
		Title = title;
		CaseType = caseType;
		IsTop = isTop;
		ImgCount = imgCount;
		UserId = userId;
		UserName = userName;
		PersonId = personId;
		AttrSort = attrSort;
		CommentSum = commentSum;
		Good = good;
		Bad = bad;
		PhotoList = entities;	 
	}
	
	
	/**
	 * 将JSONObject转换成MyBaskShowEntity对象
	 * @param obj
	 * @return
	 * @throws JSONException
	 */
	public static MyBaskShowEntity getInstance(JSONObject obj) throws JSONException {
		// PhotoList is read with getString and its text parsed again in getEntities. A missing or
		// wrongly typed key anywhere throws JSONException before any object is built.
		return new MyBaskShowEntity(
					obj.getInt("ID"),
					obj.getString("Title"),
					obj.getInt("CaseType"),
					obj.getBoolean("IsTop"),
					obj.getInt("ImgCount"),
					obj.getInt("UserId"),
					obj.getString("UserName"),
					obj.getInt("PersonId"),
					obj.getString("AttrSort"),
					obj.getString("CommentSum"),
					obj.getString("Good"),
					obj.getString("Bad"),
					getEntities(obj.getString("PhotoList"))
				);
	}
	
	
	/**
	 * 将JSON数组字符串转换成PhoneEntity数组，"null" 时返回 null
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static PhoneEntity[] getEntities(String json) throws JSONException {
		PhoneEntity[] images;
		// The exact text "null" yields a null PhotoList and "[]" an empty one; the image getters
		// below need at least one entry.
		if ("null".equals(json)) {
			images = null;
		} else {
			JSONArray array = new JSONArray(json);
			images = new PhoneEntity[array.length()];

			for (int i = 0; i < array.length(); i++) {
				JSONObject ob = array.getJSONObject(i);
				PhoneEntity image = PhoneEntity.getInstance(ob);
				images[i] = image;
			}
		}
		return images;
	}
	
	private int ID;
	private String Title;
	private int CaseType;
	private boolean IsTop;	
	private int ImgCount;		
	private int UserId;
	private String UserName;
	private int PersonId;
	private String AttrSort;
	private String CommentSum;
	private String Good;
	private String Bad;
	private PhoneEntity[] PhotoList;
	
	private String ImgUrl;
	private String ImgSmall;
	
	
	
	
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public int getCaseType() {
		return CaseType;
	}
	public void setCaseType(int caseType) {
		CaseType = caseType;
	}
	public boolean isIsTop() {
		return IsTop;
	}
	public void setIsTop(boolean isTop) {
		IsTop = isTop;
	}
	public int getImgCount() {
		return ImgCount;
	}
	public void setImgCount(int imgCount) {
		ImgCount = imgCount;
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
	public int getPersonId() {
		return PersonId;
	}
	public void setPersonId(int personId) {
		PersonId = personId;
	}
	public String getAttrSort() {
		return AttrSort;
	}
	public void setAttrSort(String attrSort) {
		AttrSort = attrSort;
	}
	public String getCommentSum() {
		// Turns a Java null or the text "null" into "0", so "null" gives "0" and "12" stays "12";
		// getGood and getBad follow the same rule.
		return (CommentSum == null || CommentSum.equals("null")) ? "0" : CommentSum;
	}
	public void setCommentSum(String commentSum) {
		CommentSum = commentSum;
	}
	public String getGood() {
		return (Good == null || Good.equals("null")) ? "0" : Good;
	}
	public void setGood(String good) {
		Good = good;
	}
	public String getBad() {
		return (Bad == null || Bad.equals("null")) ? "0" : Bad;
	}
	public void setBad(String bad) {
		Bad = bad;
	}

	public String getImgUrl() {
		// Takes the URL from the first PhotoList entry; a null PhotoList throws
		// NullPointerException and an empty one ArrayIndexOutOfBoundsException.
		return PhotoList[0].getImgUrl();
	}
	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}
	public String getImgSmall() {
		// Reads the first photo in the same way as getImgUrl, with the same need for at least one
		// entry.
		return PhotoList[0].getImgSmall();
	}
	public void setImgSmall(String imgSmall) {
		ImgSmall = imgSmall;
	}
	public PhoneEntity[] getPhotoList() {
		return PhotoList;
	}
	public void setPhotoList(PhoneEntity[] photoList) {
		PhotoList = photoList;
	}

}
