/*
 * Holds one user's profile card, with id, names, avatar, follower count, group, follow flag and
 * background image, parsed from a JSON object by getInstance.
 */
package com.melnoza.bingo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverUserEntity {
	private int id;
	private String user_name;
	private String faceimg;
	private String nick_name;
	private int fanscount;

	private int group_id;



	/**
	 * An int flag read from the JSON key "IsAttr"; nothing here limits it to 0 or 1.
	 */
	private int IsAttr;

	private String bgImage;

	public DiscoverUserEntity(int id, String user_name, String faceimg,
			String nick_name, int fanscount,int group_id,int isAttr,String bgImage) {
		super();
		this.id = id;
		this.user_name = user_name;
		this.faceimg = faceimg;
		this.nick_name = nick_name;
		this.fanscount = fanscount;
		this.group_id =  group_id;
		this.IsAttr = isAttr;
		this.bgImage = bgImage;
	}

	public String getBgImage() {
		return bgImage;
	}

	public void setBgImage(String bgImage) {
		this.bgImage = bgImage;
	}

	public int getIsAttr() {
		return IsAttr;
	}

	public void setIsAttr(int isAttr) {
		this.IsAttr = isAttr;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public DiscoverUserEntity() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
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

	public int getFanscount() {
		return fanscount;
	}

	public void setFanscount(int fanscount) {
		this.fanscount = fanscount;
	}

	public static DiscoverUserEntity getInstance(JSONObject ob)
			throws JSONException {
		// All eight keys are required, and any missing or unconvertible one throws JSONException.
		// The keys are "id", "fanscount" and "group_id", unlike "UserId", "fansCount" and
		// "groupid" in DiscoverEntity, so the two can't parse the same object.
		return new DiscoverUserEntity(ob.getInt("id"),
				ob.getString("user_name"), ob.getString("faceimg"),
				ob.getString("nick_name"), ob.getInt("fanscount"),
				ob.getInt("group_id"),ob.getInt("IsAttr"),
				ob.getString("bgImage"));
	}

}
