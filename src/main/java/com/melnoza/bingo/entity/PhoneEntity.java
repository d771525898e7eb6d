/*
 * Pairs a full-size and a small image URL, optionally with a numeric id, and is Serializable so it
 * can be stored or passed as an object. getInstance reads only ImgUrl and ImgSmall and leaves id
 * at 0, while getImageInstance also requires an ID key; pick the factory that matches the JSON
 * shape.
 */
package com.melnoza.bingo.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneEntity implements Serializable {
	private int id;
	private String ImgUrl, ImgSmall;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public PhoneEntity() {

	}

	public PhoneEntity(String imgUrl, String imgSmall) {
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
	}

	public static PhoneEntity getInstance(JSONObject ob) throws JSONException {
		return new PhoneEntity(ob.getString("ImgUrl"), ob.getString("ImgSmall"));
	}

	public PhoneEntity(int id, String imgUrl, String imgSmall) {
		this.id = id;
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
	}

	public static PhoneEntity getImageInstance(JSONObject ob)
			throws JSONException {
		return new PhoneEntity(ob.getInt("ID"), ob.getString("ImgUrl"),
				ob.getString("ImgSmall"));
	}

}
