/*
 * Holds one image entry: an ID, case ID, full and small image URLs, and a cover flag. getInstance
 * turns a JSON array string into an array of these, calling getImage on each element in order.
 */
package com.melnoza.bingo.entity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDetailImage implements Serializable {
	private int ID;
	 private int CaseId;
	 private String ImgUrl;
	 private String ImgSmall;
	 private boolean IsCover;
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getCaseId() {
		return CaseId;
	}
	public void setCaseId(int caseId) {
		CaseId = caseId;
	}
	public String getImgUrl() {
		return ImgUrl;
	}
	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}
	public String getImgSmall() {
		return ImgSmall;
	}
	public void setImgSmall(String imgSmall) {
		ImgSmall = imgSmall;
	}
	public boolean isIsCover() {
		return IsCover;
	}
	public void setIsCover(boolean isCover) {
		IsCover = isCover;
	}
	
	public CollectionDetailImage(){}
	public CollectionDetailImage(int iD, int caseId, String imgUrl,
			String imgSmall, boolean isCover) {
		super();
		ID = iD;
		CaseId = caseId;
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
		IsCover = isCover;
	 }
	
	public static CollectionDetailImage[] getInstance(String json) throws JSONException{
		        CollectionDetailImage[] images=null;
				JSONArray array=null;
				// Only the exact text "null" skips parsing, and it returns null rather than an
				// empty array. "[]" gives a zero-length array, and text that is not a JSON array
				// makes the JSONArray constructor throw JSONException.
				if(!"null".equals(json)){
				  array=new JSONArray(json);
				  images=new CollectionDetailImage[array.length()];
				  // Output index i holds input element i. One element with a missing key throws,
				  // and the whole call fails with no partial array.
				  for(int i=0;i<array.length();i++){
					  JSONObject ob=array.getJSONObject(i);
					  CollectionDetailImage image=getImage(ob);
					  images[i]=image;
				  }
				}
				return images;
		
	}
	
	/**
	 * All five keys are required. IsCover is read with getBoolean.
	 */
	public static CollectionDetailImage getImage(JSONObject ob) throws JSONException{
		return new CollectionDetailImage(ob.getInt("ID"),ob.getInt("CaseId"),ob.getString("ImgUrl"),ob.getString("ImgSmall"),
				ob.getBoolean("IsCover"));
		
	}
}
