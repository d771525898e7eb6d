/*
 * Holds one feed post and its author's profile, built from a server JSON object, and caches a list
 * of such posts on disk. getInstance reads every field, including the uid, uContent and uAddDate
 * extras, while getSayUserListInstance reads a smaller set and fills the rest with fixed defaults.
 * saveToLocal writes a whole list to discover.data under Common.DIR_CACHE with Java serialization,
 * and toRead reads it back, returning null on any failure. The class must stay Serializable, and
 * so must every object its fields reach, for that cache to work.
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

public class DiscoverEntity implements Serializable {
	private String vip;//用户的会员类型
	private int groupid;//用户级别
	private String faceimg;//用户头像
	private String nick_name;//用户昵称
	private String user_name;
	private int UserId;//用户ID
	private String Content;//发文内容
	/**
	 * Hit and the count fields below are kept exactly as getString returns them, so callers must
	 * parse them before doing any arithmetic.
	 */
	private String Hit;
	private String CommentSum;//评论数
	private String ShareSum;//分享数
	private String AddDate;//发文时间
	private String Guids;//发文图片组Id
	private int isColl;//是否已收藏
	private int gzCount;//关注数
	private int fansCount;//粉丝数
	private int Good;//是否已经点赞

	/**
	 * Set only by getInstance. It is 1 when the JSON "UserId" was non-zero, and 0 when UserId was
	 * taken from "uid". getSayUserListInstance never sets it, so it stays 0 there.
	 */
	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getuContent() {
		return uContent;
	}

	public void setuContent(String uContent) {
		this.uContent = uContent;
	}

	public String getuAddDate() {
		return uAddDate;
	}

	public void setuAddDate(String uAddDate) {
		this.uAddDate = uAddDate;
	}

	/**
	 * uContent and uAddDate are filled only by getInstance, so they stay null on objects made by
	 * getSayUserListInstance or by the constructors.
	 */
	private int uid;
	private String uContent;
	private String uAddDate;

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public int getIsAttr() {
		return isAttr;
	}

	public void setIsAttr(int isAttr) {
		this.isAttr = isAttr;
	}

	/**
	 * Filled from the JSON key "IsAttr", with a capital I, in getInstance, and always 0 from
	 * getSayUserListInstance.
	 */
	private int isAttr;//是否已经关注



	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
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

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getHit() {
		return Hit;
	}

	public void setHit(String hit) {
		Hit = hit;
	}

	public String getCommentSum() {
		return CommentSum;
	}

	public void setCommentSum(String commentSum) {
		CommentSum = commentSum;
	}

	public String getShareSum() {
		return ShareSum;
	}

	public void setShareSum(String shareSum) {
		ShareSum = shareSum;
	}

	public String getAddDate() {
		return AddDate;
	}

	public void setAddDate(String addDate) {
		AddDate = addDate;
	}

	public String getGuids() {
		return Guids;
	}

	public void setGuids(String guids) {
		Guids = guids;
	}

	public int getIsColl() {
		return isColl;
	}

	public void setIsColl(int isColl) {
		this.isColl = isColl;
	}

	public int getGzCount() {
		return gzCount;
	}

	public void setGzCount(int gzCount) {
		this.gzCount = gzCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public int getGood() {
		return Good;
	}

	public void setGood(int good) {
		Good = good;
	}

	public SayImageEntity[] getSayImage() {
		return SayImage;
	}

	public void setSayImage(SayImageEntity[] sayImage) {
		SayImage = sayImage;
	}

	/**
	 * Built by SayImageEntity.getSayImageEntities from the string value of the "SayImage" key, not
	 * from a JSON array.
	 */
	private SayImageEntity[] SayImage;

	public DiscoverEntity() {
	}

	/**
	 * Both factories pass their arguments by position, so changing the parameter order here
	 * silently moves values between fields in both of them.
	 */
	public DiscoverEntity(String vip, int groupid, String faceimg,
			String nick_name, String user_name, int userId, String content,
			String hit, String commentSum, String shareSum, String addDate,
			String guids, int isColl, int gzCount, int fansCount, int good,int isAttr,
			SayImageEntity[] sayImage) {
		super();
		this.vip = vip;
		this.groupid = groupid;
		this.faceimg = faceimg;
		this.nick_name = nick_name;
		this.user_name = user_name;
		UserId = userId;
		Content = content;
		Hit = hit;
		CommentSum = commentSum;
		ShareSum = shareSum;
		AddDate = addDate;
		Guids = guids;
		this.isColl = isColl;
		this.gzCount = gzCount;
		this.fansCount = fansCount;
		Good = good;
		this.isAttr = isAttr;
		SayImage = sayImage;
	}

	public static DiscoverEntity getInstance(JSONObject ob)
			throws JSONException {
		// Each getString or getInt throws JSONException when its key is missing or can't be
		// converted, so one bad key fails the whole parse and no entity is returned.
		DiscoverEntity entity = new DiscoverEntity(ob.getString("vip"),
				ob.getInt("groupid"), ob.getString("faceimg"),
				ob.getString("nick_name"), ob.getString("user_name"),
				ob.getInt("UserId"), ob.getString("Content"),
				ob.getString("Hit"), ob.getString("CommentSum"),
				ob.getString("ShareSum"), ob.getString("AddDate"),
				ob.getString("Guids"), ob.getInt("isColl"),
				ob.getInt("gzCount"), ob.getInt("fansCount"),
				ob.getInt("Good"), ob.getInt("IsAttr"),
				SayImageEntity.getSayImageEntities(ob.getString("SayImage")));
		// UserId 为 0 时改用 uid，并以 uid 字段标记来源
		if(entity.getUserId()==0){
			// The "uid" key is read only in this branch, so it is required only when UserId is 0;
			// for example {"UserId":0,"uid":57} gives UserId 57 and the flag 0.
			entity.setUserId(ob.getInt("uid"));
			entity.setUid(0);
		}else{
			entity.setUid(1);
		}

		// Both keys are required on every path, so a missing key throws here after the other
		// fields are already set, and that partly built entity is discarded.
		entity.setuContent(ob.getString("uContent"));
		entity.setuAddDate(ob.getString("uAddDate"));
		return entity;
	}
	
	public static DiscoverEntity getSayUserListInstance(JSONObject ob)
			throws JSONException {
		// The keys "vip", "groupid" and "IsAttr" are not read here; vip becomes null and groupid
		// and isAttr become 0, and the uid flag stays 0.
		return new DiscoverEntity(null,0,
				ob.getString("faceimg"),ob.getString("nick_name"),
				ob.getString("user_name"), ob.getInt("UserId"),
				ob.getString("Content"), ob.getString("Hit"),
				ob.getString("CommentSum"), ob.getString("ShareSum"),
				ob.getString("AddDate"), ob.getString("Guids"),
				ob.getInt("isColl"), ob.getInt("gzCount"),
				ob.getInt("fansCount"), ob.getInt("Good"),0,
				SayImageEntity.getSayImageEntities(ob.getString("SayImage")));
	}

	public static void saveToLocal(ArrayList<DiscoverEntity> data) {
		try {
			// The result of mkdirs is not checked; if the directory can't be made, the
			// FileOutputStream below throws FileNotFoundException, which is caught and only
			// printed.
			File file = new File(Common.DIR_CACHE);
			if (!file.exists()) {
				file.mkdirs();
			}
			File sdFile = new File(Common.DIR_CACHE,
					"discover.data");
			if (sdFile.exists()) {
				// Because the old file is deleted before writing, a failed write leaves no earlier
				// cache for toRead to return.
				sdFile.delete();
			}
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(sdFile));
			// Serializes the whole list, including each SayImage array; a non-serializable object
			// in that graph throws NotSerializableException, an IOException that is only printed.
			oos.writeObject(data);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<DiscoverEntity> toRead() {
		File sdFile = new File(Common.DIR_CACHE,
				"discover.data");
		ArrayList<DiscoverEntity> list = null;
		try {
			// A missing file throws FileNotFoundException, and the broad catch turns it into null,
			// so callers must treat null as "no cache", not as an empty list.
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					sdFile));
			// The cast is unchecked because of generic erasure, so elements are only checked as
			// DiscoverEntity when a caller uses them.
			list = (ArrayList<DiscoverEntity>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

}
