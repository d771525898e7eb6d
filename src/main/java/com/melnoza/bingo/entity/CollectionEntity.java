/*
 * Holds one collection record: counters, a title, a worth string, a single PhotoList string and a
 * list of PhoneEntity images. The three factories read the same scalar keys but fill PhotoList
 * differently. getInstance stores the first photo's ImgSmall and the Worth, and parses every photo
 * into imageList. getImgUrlInstance stores the first photo's ImgUrl and leaves Worth and imageList
 * null. getCollectionInstance stores the raw PhotoList text. What PhotoList holds therefore
 * depends on which factory built the object.
 */
package com.melnoza.bingo.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionEntity implements Serializable {

	private int ID;
	private String Title;
	private int CaseType;
	private boolean IsTop;
	private int ImgCount;
	private int UserId;
	private String AttrSort;
	private int Hit;
	private int CommentSum;
	private int Praise;
	private int Dispraise;
	private String PhotoList;
	private String Worth;
	
	/**
	 * The empty default survives only with the no-arg constructor. The full constructor overwrites
	 * it, and getImgUrlInstance and getCollectionInstance pass null.
	 */
	private ArrayList<PhoneEntity> imageList=new ArrayList<PhoneEntity>();
	
	
	public CollectionEntity(){}
	public CollectionEntity(int iD, String title, int caseType, boolean isTop,
			int imgCount, int userId, String attrSort, int hit, int commentSum,
			int praise, int dispraise, String photoList, String Worth,
			ArrayList<PhoneEntity> imageList) {
		super();
		ID = iD;
		Title = title;
		CaseType = caseType;
		IsTop = isTop;
		ImgCount = imgCount;
		UserId = userId;
		AttrSort = attrSort;
		Hit = hit;
		CommentSum = commentSum;
		Praise = praise;
		Dispraise = dispraise;
		PhotoList = photoList;
		this.Worth=Worth;
		// Keeps the caller's list object itself, so later changes to that list show through
		// getImageList. A null argument makes getImageList return null.
		this.imageList = imageList;
	}
	
	public String getWorth() {
		return Worth;
	}
	public void setWorth(String worth) {
		Worth = worth;
	}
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

	public String getAttrSort() {
		return AttrSort;
	}

	public void setAttrSort(String attrSort) {
		AttrSort = attrSort;
	}

	public int getHit() {
		return Hit;
	}

	public void setHit(int hit) {
		Hit = hit;
	}

	public int getCommentSum() {
		return CommentSum;
	}

	public void setCommentSum(int commentSum) {
		CommentSum = commentSum;
	}

	public int getPraise() {
		return Praise;
	}

	public void setPraise(int praise) {
		Praise = praise;
	}

	public int getDispraise() {
		return Dispraise;
	}

	public void setDispraise(int dispraise) {
		Dispraise = dispraise;
	}

	public String getPhotoList() {
		return PhotoList;
	}

	public void setPhotoList(String photoList) {
		PhotoList = photoList;
	}

	public ArrayList<PhoneEntity> getImageList() {
		return imageList;
	}

	public void setImageList(ArrayList<PhoneEntity> imageList) {
		this.imageList = imageList;
	}

	public static CollectionEntity getInstance(JSONObject ob)
			throws JSONException {
		JSONArray array = null;
		ArrayList<PhoneEntity> images = new ArrayList<PhoneEntity>();
		// PhotoList must be a JSON array here. Anything else makes getJSONArray throw before any
		// object is built.
		array = ob.getJSONArray("PhotoList");
		for (int i = 0; i < array.length(); i++) {
			// Images keep the JSON order, so imageList index 0 is the same photo whose ImgSmall
			// becomes PhotoList.
			images.add(PhoneEntity.getImageInstance(array.getJSONObject(i)));
		}

		// The thirteenth argument is the first photo's ImgSmall. For example, a PhotoList of
		// [{ImgSmall: s1}, {ImgSmall: s2}] stores s1. An empty array passes the loop above, but
		// getJSONObject(0) then throws JSONException.
		return new CollectionEntity(
				ob.getInt("ID"),
				ob.getString("Title"),
				ob.getInt("CaseType"),
				ob.getBoolean("IsTop"),
				ob.getInt("ImgCount"),
				ob.getInt("UserId"),
				ob.getString("AttrSort"),
				ob.getInt("Hit"),
				ob.getInt("CommentSum"),
				ob.getInt("Praise"),
				ob.getInt("Dispraise"),
				"null".equals(ob.getString("PhotoList")) ? null : ob.getJSONArray(
						"PhotoList").getJSONObject(0).getString("ImgSmall"),ob.getString("Worth"), images);
	}
	
	/**
	 * When PhotoList's string form is "null", PhotoList is stored as null. Otherwise it must be a
	 * non-empty array, and the first element's ImgUrl is stored. Worth and imageList are both
	 * null, so getImageList returns null for these objects.
	 */
	public static CollectionEntity getImgUrlInstance(JSONObject ob)
			throws JSONException {
		return new CollectionEntity(
				ob.getInt("ID"),
				ob.getString("Title"),
				ob.getInt("CaseType"),
				ob.getBoolean("IsTop"),
				ob.getInt("ImgCount"),
				ob.getInt("UserId"),
				ob.getString("AttrSort"),
				ob.getInt("Hit"),
				ob.getInt("CommentSum"),
				ob.getInt("Praise"),
				ob.getInt("Dispraise"),
				"null".equals(ob.getString("PhotoList")) ? null : ob.getJSONArray(
						"PhotoList").getJSONObject(0).getString("ImgUrl"),null, null);
	}
	
	/**
	 * Stores PhotoList's raw string form, whether it is array text or "null", and leaves Worth and
	 * imageList null. The key must still be present, or getString throws.
	 */
	public static CollectionEntity getCollectionInstance(JSONObject ob) throws JSONException{
		return new CollectionEntity(
				ob.getInt("ID"),
				ob.getString("Title"),
				ob.getInt("CaseType"),
				ob.getBoolean("IsTop"),
				ob.getInt("ImgCount"),
				ob.getInt("UserId"),
				ob.getString("AttrSort"),
				ob.getInt("Hit"),
				ob.getInt("CommentSum"),
				ob.getInt("Praise"),
				ob.getInt("Dispraise"),
				ob.getString("PhotoList"),null, null);
		
	}
}
