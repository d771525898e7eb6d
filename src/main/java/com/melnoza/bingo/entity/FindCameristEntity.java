/*
 * Holds one service provider's profile and photo list, parsed from JSON by getInstance, and caches
 * a list of them in findcamerist.data under Common.DIR_CACHE through Java serialization. The
 * constructor swaps the text "null" or an empty string for placeholders in address, type_name, vip
 * and CompanyName. Some getters apply the same rule again, because the setters store values
 * unchanged. saveToLocal and toRead write and read the whole list, and toRead returns null on any
 * failure.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import com.melnoza.bingo.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FindCameristEntity implements Serializable{
	/**
	 * Never filled from JSON and starts at 0; it is serialized along with the rest of the object,
	 * so a cached entity keeps its last value, and nothing here checks it against the length of
	 * PhotoImage.
	 */
	private int currentImg=0;

	public int getCurrentImg() {
		return currentImg;
	}

	public void setCurrentImg(int currentImg) {
		this.currentImg = currentImg;
	}

	private int id;
	private String user_name;
	private String nick_name;
	private String address;
	private String faceimg;
	private String mobile;
	private int is_lock;
	private int group_id;
	private String type_id;
	private String type_name;
	private String vip;
	private String comCount;
	private String attCount;
	private String collCount;
	/**
	 * Built by Image.getInstance from the string value of the "PhotoImage" key.
	 */
	private Image[] PhotoImage;
	private String CompanyName;

	private String imaccount;

	/**
	 * IsColl and IsAttr are kept as strings here, unlike the int flags in DiscoverEntity, so
	 * comparisons must be made on text.
	 */
	private String IsColl;

	private String IsAttr;

	public String getIsAttr() {
		return IsAttr;
	}

	public void setIsAttr(String isAttr) {
		IsAttr = isAttr;
	}

	public String getIsColl() {
		return IsColl;
	}

	public void setIsColl(String isColl) {
		IsColl = isColl;
	}

	public String getImaccount() {
		return imaccount;
	}

	public void setImaccount(String imaccount) {
		this.imaccount = imaccount;
	}

	public String getCompanyName() {
		// setCompanyName does no normalizing, so this check gives "未知" for a null or empty value
		// set through it; the literal "null" set that way is returned as is.
		if (CompanyName == null || TextUtils.isEmpty(CompanyName)) {
			return "未知";
		} else {
			return CompanyName;
		}
	}

	public void setCompanyName(String companyName) {
		CompanyName = companyName;
	}

	public FindCameristEntity() {
	}

	public FindCameristEntity(int id, String user_name, String nick_name,
			String address, String faceimg, String mobile, int is_lock,
			int group_id, String type_id, String type_name, String vip,
			String comCount, String attCount, String collCount,
			Image[] photoImage, String companyName, String imaccount,
			String IsColl, String IsAttr) {
		super();
		this.id = id;
		this.user_name = user_name;
		this.nick_name = nick_name;
		// For example, "null" and "" both become "未知", while any other text such as "Beijing" is
		// kept.
		this.address = "null".equals(address) || TextUtils.isEmpty(address) ? "未知"
				: address;
		this.faceimg = faceimg;
		this.mobile = mobile;
		this.is_lock = is_lock;
		this.group_id = group_id;
		this.type_id = type_id;
		this.type_name = "null".equals(type_name) || TextUtils.isEmpty(type_name) ? "未知"
				: type_name;
		// vip falls back to "0", not to the text placeholder, so it stays a number-like string.
		this.vip = "null".equals(vip) || TextUtils.isEmpty(vip) ? "0" : vip;
		this.comCount = comCount;
		this.attCount = attCount;
		this.collCount = collCount;
		PhotoImage = photoImage;
		CompanyName = "null".equals(companyName) || TextUtils.isEmpty(companyName) ? "未知"
				: companyName;
		this.imaccount = imaccount;
		this.IsColl = IsColl;
		this.IsAttr = IsAttr;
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

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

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

	public String getFaceimg() {
		return faceimg;
	}

	public void setFaceimg(String faceimg) {
		this.faceimg = faceimg;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getIs_lock() {
		return is_lock;
	}

	public void setIs_lock(int is_lock) {
		this.is_lock = is_lock;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getType_name() {
		// Only null is checked here, so an empty string passed to setType_name is returned as "",
		// even though the constructor maps it to "未知".
		if (type_name == null) {
			return "未知";
		} else {
			return type_name;
		}
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getVip() {
		return vip == null ? "0" : vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getComCount() {
		return comCount;
	}

	public void setComCount(String comCount) {
		this.comCount = comCount;
	}

	public String getAttCount() {
		return attCount;
	}

	public void setAttCount(String attCount) {
		this.attCount = attCount;
	}

	public String getCollCount() {
		return collCount;
	}

	public void setCollCount(String collCount) {
		this.collCount = collCount;
	}

	public Image[] getPhotoImage() {
		return PhotoImage;
	}

	public void setPhotoImage(Image[] photoImage) {
		PhotoImage = photoImage;
	}

	public static FindCameristEntity getInstance(JSONObject ob)
			throws JSONException {
		// All nineteen keys are required, and any one that is missing or can't be converted throws
		// JSONException, so no entity is made.
		return new FindCameristEntity(ob.getInt("id"),
				ob.getString("user_name"), ob.getString("nick_name"),
				ob.getString("address"), ob.getString("faceimg"),
				ob.getString("mobile"), ob.getInt("is_lock"),
				ob.getInt("group_id"), ob.getString("type_id"),
				ob.getString("type_name"), ob.getString("vip"),
				ob.getString("comCount"), ob.getString("attCount"),
				ob.getString("collCount"),
				Image.getInstance(ob.getString("PhotoImage")),
				ob.getString("CompanyName"), ob.getString("imaccount"), ob.getString("IsColl"), ob.getString("IsAttr"));
	}

	public static void saveToLocal(ArrayList<FindCameristEntity> data) {
		try {
			File file = new File(Common.DIR_CACHE);
			if (!file.exists()) {
				// The mkdirs result is not checked; if it fails, opening the file throws
				// FileNotFoundException, which is caught and only printed.
				file.mkdirs();
			}
			File sdFile = new File(Common.DIR_CACHE,
					"findcamerist.data");
			if (sdFile.exists()) {
				// Deleting first means a failed write leaves no earlier cache for toRead to
				// return.
				sdFile.delete();
			}
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(sdFile));
			// Serializes the list with each PhotoImage array, so Image objects must be
			// serializable, or NotSerializableException is thrown and only printed.
			oos.writeObject(data);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<FindCameristEntity> toRead() {
		File sdFile = new File(Common.DIR_CACHE,
				"findcamerist.data");
		ArrayList<FindCameristEntity> list = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					sdFile));
			// The unchecked cast doesn't check element types, so a wrong element type shows up
			// only when a caller uses it; a missing file gives null through the catch.
			list = (ArrayList<FindCameristEntity>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

}
