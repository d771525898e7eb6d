/*
 * Holds one case record: IDs, user names and face image, a worth amount, top and cover flags, a
 * comment count, full and small image URLs, and collection and vip strings. getInstance builds it
 * from JSON using the sixteen-argument constructor. saveToLocal writes a whole ArrayList of these
 * to homecase.data under Common.DIR_CACHE with Java object serialization, and toRead reads the
 * same file back. The field layout is therefore part of the cache file format: no serialVersionUID
 * is declared, so changing the fields makes older cache files fail to load, and toRead then
 * returns null.
 */
package com.melnoza.bingo.entity;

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

public class CaseEntity implements Serializable {

	private int id;
	private int group_id;
	private String faceimg;
	private String user_name;
	private String nick_name;
	private String Worth;
	private boolean IsTop;
	private int CommentSum;
	private String ImgUrl;
	private boolean IsCover;
	private int CID;
	private int userid;
	private String imaccount;
	private String IsColl;
	private String vip;
	private String ImgSmall;

	public String getImgSmall() {
		return ImgSmall;
	}

	public void setImgSmall(String imgSmall) {
		ImgSmall = imgSmall;
	}

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getImaccount() {
		return imaccount;
	}

	public void setImaccount(String imaccount) {
		this.imaccount = imaccount;
	}

	public String getIsColl() {
		return IsColl;
	}

	public void setIsColl(String isColl) {
		IsColl = isColl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getFaceimg() {
		return faceimg;
	}

	public void setFaceimg(String faceimg) {
		this.faceimg = faceimg;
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

	public String getWorth() {
		// Adds a currency sign and a space on every read, while the setter stores the raw value.
		// For example, Worth "120" gives "￥ 120", and a null Worth gives "￥ null".
		return "￥ " + Worth;
	}

	public void setWorth(String worth) {
		Worth = worth;
	}

	public boolean isIsTop() {
		return IsTop;
	}

	public void setIsTop(boolean isTop) {
		IsTop = isTop;
	}

	public int getCommentSum() {
		return CommentSum;
	}

	public void setCommentSum(int commentSum) {
		CommentSum = commentSum;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}

	public boolean isIsCover() {
		return IsCover;
	}

	public void setIsCover(boolean isCover) {
		IsCover = isCover;
	}

	public int getCID() {
		return CID;
	}

	public void setCID(int cID) {
		CID = cID;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	/**
	 * This shorter constructor leaves imaccount, IsColl, vip and ImgSmall null.
	 */
	public CaseEntity(int id, int group_id, String faceimg, String user_name,
			String nick_name, String worth, boolean isTop, int commentSum,
			String imgUrl, boolean isCover, int cID, int userid) {
		super();
		this.id = id;
		this.group_id = group_id;
		this.faceimg = faceimg;
		this.user_name = user_name;
		this.nick_name = nick_name;
		Worth = worth;
		IsTop = isTop;
		CommentSum = commentSum;
		ImgUrl = imgUrl;
		IsCover = isCover;
		CID = cID;
		this.userid = userid;
	}

	public CaseEntity(int id, int group_id, String faceimg, String user_name,
			String nick_name, String worth, boolean isTop, int commentSum,
			String imgUrl, boolean isCover, int cID, int userid,
			String imaccount, String isColl, String vip,String ImgSmall) {
		super();
		this.id = id;
		this.group_id = group_id;
		this.faceimg = faceimg;
		this.user_name = user_name;
		this.nick_name = nick_name;
		Worth = worth;
		IsTop = isTop;
		CommentSum = commentSum;
		ImgUrl = imgUrl;
		IsCover = isCover;
		CID = cID;
		this.userid = userid;
		this.imaccount = imaccount;
		IsColl = isColl;
		this.vip = vip;
		this.ImgSmall=ImgSmall;
	}

	/**
	 * All sixteen keys are required. IsTop and IsCover go through getBoolean, so they must be JSON
	 * booleans, or strings that org.json can coerce to booleans.
	 */
	public static CaseEntity getInstance(JSONObject obj) throws JSONException {
		return new CaseEntity(obj.getInt("id"), obj.getInt("group_id"),
				obj.getString("faceimg"), obj.getString("user_name"),
				obj.getString("nick_name"), obj.getString("Worth"),
				obj.getBoolean("IsTop"), obj.getInt("CommentSum"),
				obj.getString("ImgUrl"), obj.getBoolean("IsCover"),
				obj.getInt("CID"), obj.getInt("userid"),
				obj.getString("imaccount"), obj.getString("IsColl"),
				obj.getString("vip"),obj.getString("ImgSmall"));

	}
	
	/**
	 * Errors are printed and swallowed, so the method returns normally whether or not the file was
	 * written. Callers get no signal of failure.
	 */
	public static void saveToLocal(ArrayList<CaseEntity> data) {
		try {
			File dir=new File(Common.DIR_CACHE);
			// If the directory cannot be created, opening the output stream below throws
			// FileNotFoundException. That exception is caught by the first handler.
			if(!dir.exists()){
				dir.mkdirs();
			}
			File sdFile=new File(Common.DIR_CACHE,"homecase.data");
			// Any existing cache file is removed first, so the file only ever holds the most
			// recently saved list.
			if(sdFile.exists()){
				sdFile.delete();
			}
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(sdFile));
			// Writes the list and every element in one object graph. Every CaseEntity field is an
			// int, a boolean or a String, so the graph serializes without extra handling.
			oos.writeObject(data);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	// 读取缓存的列表，读取失败时返回 null
	public static ArrayList<CaseEntity> toRead() {
		// The path must match the one saveToLocal writes.
		File sdFile = new File(Common.DIR_CACHE, "homecase.data");
		ArrayList<CaseEntity> list = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					sdFile));
			// The runtime check only covers the ArrayList cast. Element types are checked only
			// when each element is later used as a CaseEntity.
			list = (ArrayList<CaseEntity>) ois
					.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
