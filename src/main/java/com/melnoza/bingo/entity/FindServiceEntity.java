/*
 * Holds one record parsed from a server JSON object and caches lists of such records on disk.
 * getInstance, getTaskInstance and getTaskInstancenew each read a fixed set of keys and call a
 * matching constructor. The choice decides which optional fields get filled: faceimg, imaccount
 * and IsColl in one case, or TaskId, PersonId and PersonName in the others, with the rest left
 * null. saveToLocal and toRead share the file findservice.data under Common.DIR_CACHE through Java
 * serialization, so toRead returns a list only after a successful saveToLocal. Most getters return
 * fields as stored; getEndDate converts its field and getCity supplies a default.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找服务列表实体
 * 
 */
public class FindServiceEntity implements Serializable {
	
	private int ID;
	private String Number;
	private int CategoryId;
	private String CategoryName;
	private int UserId;
	private String UserName;
	private String Title;
	private String Summary;
	/**
	 * Money, Hit and PartSum are kept as the raw JSON text, not numbers, so callers must parse
	 * them before doing arithmetic.
	 */
	private String Money;
	/**
	 * Kept as text; getEndDate parses it with the pattern yyyy-MM-dd on every call, while
	 * setEndDate takes the text form.
	 */
	private String EndDate;
	private String Province;
	/**
	 * Which constructor runs decides whether the literal text "null" is kept or replaced by 未知;
	 * getCity separately covers a Java null.
	 */
	private String City;
	private String County;
	private String Picture;
	private String Mobile;
	private String QQ;
	private String Email;
	private String Hit;
	private String PartSum;
	private boolean IsEntrust;
	private boolean IsApprove;
	private String Status;
	private String EnsureType;
	private String AddDate;
	
	//增加头像地址以及个人信息
	private String faceimg;
	private String imaccount;
	/**
	 * Filled only by the 28-argument constructor used by getInstance, or by its setter; task
	 * objects keep null here.
	 */
	private String IsColl;
	
	//发现任务
	private String TaskId;
	private String PersonId;
	/**
	 * No constructor stores CompleteTime, even where it is a parameter; only setCompleteTime
	 * changes it.
	 */
	private String CompleteTime;
	
	/**
	 * Set only by the 31-argument constructor used by getTaskInstancenew, or by setPersonName.
	 */
	private String PersonName;
	
	
	/**
	 * Leaves every field at its Java default: null for strings, 0 for ints and false for booleans.
	 */
	public FindServiceEntity() {
		
	}
	
	/**
	 * CompleteTime 参数不保存
	 */
	public FindServiceEntity(
			int iD,
			String number,
			int categoryId,
			String categoryName,
			int userId,
			String userName,
			String title,
			String summary,
			String money,
			String endDate,
			String province,
			String city,
			String county,
			String picture,
			String mobile,
			String qQ,
			String email,
			String hit,
			String partSum,
			boolean isEntrust,
			boolean isApprove,
			String status,
			String ensureType,
			String addDate,
			String faceimg,
			String imaccount,
			String CompleteTime) {
		// Copies every argument except CompleteTime, which is dropped; faceimg and imaccount are
		// set, while TaskId, PersonId, IsColl and PersonName stay null.
		ID = iD;
		Number = number;
		CategoryId = categoryId;
		CategoryName = categoryName;
		UserId = userId;
		UserName = userName;
		Title = title;
		Summary = summary;
		Money = money;
		EndDate = endDate;
		Province = province;
		// Only the exact four-letter text "null" is mapped, so "null" becomes 未知 while "" or
		// "NULL" is stored unchanged.
		City = "null".equals(city) ? "未知" : city;
		County = county;
		Picture = picture;
		Mobile = mobile;
		QQ = qQ;
		Email = email;
		Hit = hit;
		PartSum = partSum;
		IsEntrust = isEntrust;
		IsApprove = isApprove;
		Status = status;
		EnsureType = ensureType;
		AddDate = addDate;
		this.faceimg = faceimg;
		this.imaccount = imaccount;
	}
	
	
	//发现任务
			public FindServiceEntity(
					int iD,
					String number,
					int categoryId,
					String categoryName,
					int userId,
					String userName,
					String title,
					String summary,
					String money,
					String endDate,
					String province,
					String city,
					String county,
					String picture,
					String mobile,
					String qQ,
					String email,
					String hit,
					String partSum,
					boolean isEntrust,
					boolean isApprove,
					String status,
					String ensureType,
					String addDate,
					String TaskId,
					String PersonId) {
				// Task form: the same 24 shared fields plus TaskId and PersonId; faceimg,
				// imaccount and IsColl stay null.
				ID = iD;
				Number = number;
				CategoryId = categoryId;
				CategoryName = categoryName;
				UserId = userId;
				UserName = userName;
				Title = title;
				Summary = summary;
				Money = money;
				EndDate = endDate;
				Province = province;
				// City is not checked here, so the text "null" is kept as is and only a Java null
				// is turned into 未知 by getCity.
				City = city;
				County = county;
				Picture = picture;
				Mobile = mobile;
				QQ = qQ;
				Email = email;
				Hit = hit;
				PartSum = partSum;
				IsEntrust = isEntrust;
				IsApprove = isApprove;
				Status = status;
				EnsureType = ensureType;
				AddDate = addDate;
				this.TaskId = TaskId;
				this.PersonId = PersonId;
			}
			
			
			
			
			// CompleteTime 参数不保存
			public FindServiceEntity(
					int iD,
					String number,
					int categoryId,
					String categoryName,
					int userId,
					String userName,
					String title,
					String summary,
					String money,
					String endDate,
					String province,
					String city,
					String county,
					String picture,
					String mobile,
					String qQ,
					String email,
					String hit,
					String partSum,
					boolean isEntrust,
					boolean isApprove,
					String status,
					String ensureType,
					String addDate,
					String faceimg,
					String imaccount,
					String CompleteTime,
					String IsColl) {
				// Same as the 27-argument constructor plus IsColl; getInstance passes null for
				// CompleteTime, which is discarded anyway.
				ID = iD;
				Number = number;
				CategoryId = categoryId;
				CategoryName = categoryName;
				UserId = userId;
				UserName = userName;
				Title = title;
				Summary = summary;
				Money = money;
				EndDate = endDate;
				Province = province;
				City = "null".equals(city) ? "未知" : city;
				County = county;
				Picture = picture;
				Mobile = mobile;
				QQ = qQ;
				Email = email;
				Hit = hit;
				PartSum = partSum;
				IsEntrust = isEntrust;
				IsApprove = isApprove;
				Status = status;
				EnsureType = ensureType;
				AddDate = addDate;
				this.faceimg = faceimg;
				this.imaccount = imaccount;
				this.IsColl=IsColl;
			}
			
			
			//发现任务，带 PersonName；最后四个参数不保存
					public FindServiceEntity(
							int iD,
							String number,
							int categoryId,
							String categoryName,
							int userId,
							String userName,
							String title,
							String summary,
							String money,
							String endDate,
							String province,
							String city,
							String county,
							String picture,
							String mobile,
							String qQ,
							String email,
							String hit,
							String partSum,
							boolean isEntrust,
							boolean isApprove,
							String status,
							String ensureType,
							String addDate,
							String TaskId,
							String PersonId,
							String PersonName,
							String StartTime,
							String EndTime,
							String AttrSort,
							String AttrRemark) {
						// Stores the task fields plus PersonName; StartTime, EndTime, AttrSort and
						// AttrRemark are accepted but never stored, so whatever the caller passes
						// for them has no effect.
						ID = iD;
						Number = number;
						CategoryId = categoryId;
						CategoryName = categoryName;
						UserId = userId;
						UserName = userName;
						Title = title;
						Summary = summary;
						Money = money;
						EndDate = endDate;
						Province = province;
						City = city;
						County = county;
						Picture = picture;
						Mobile = mobile;
						QQ = qQ;
						Email = email;
						Hit = hit;
						PartSum = partSum;
						IsEntrust = isEntrust;
						IsApprove = isApprove;
						Status = status;
						EnsureType = ensureType;
						AddDate = addDate;
						this.TaskId = TaskId;
						this.PersonId = PersonId;
						this.PersonName = PersonName;
					}
	
	
	
		public String getPersonName() {
			return PersonName;
		}

		public void setPersonName(String personName) {
			PersonName = personName;
		}
	
	public String getTaskId() {
		return TaskId;
	}

	public void setTaskId(String taskId) {
		TaskId = taskId;
	}

	public String getPersonId() {
		return PersonId;
	}

	public void setPersonId(String personId) {
		PersonId = personId;
	}
	
	public String getCompleteTime() {
		return CompleteTime;
	}

	public void setCompleteTime(String completeTime) {
		CompleteTime = completeTime;
	}

	public String getImaccount() {
		return imaccount;
	}

	public void setImaccount(String imaccount) {
		this.imaccount = imaccount;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		Number = number;
	}

	public int getCategoryId() {
		return CategoryId;
	}

	public void setCategoryId(int categoryId) {
		CategoryId = categoryId;
	}

	public String getCategoryName() {
		return CategoryName;
	}

	public void setCategoryName(String categoryName) {
		CategoryName = categoryName;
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

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}

	public String getMoney() {
		return Money;
	}

	public void setMoney(String money) {
		Money = money;
	}

	/**
	 * Builds a new SimpleDateFormat on each call and parses EndDate. A ParseException is printed
	 * and null is returned, so callers must handle null. parse reads from the start of the text,
	 * so a value followed by a time still yields that day with the time ignored. The format is
	 * lenient by default, so a month of 13 rolls into January of the next year instead of failing.
	 */
	public Date getEndDate() {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = sdf.parse(EndDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
  		return date;
	}

	public void setEndDate(String endDate) {
		EndDate = endDate;
	}

	public String getProvince() {
		return Province;
	}

	public void setProvince(String province) {
		Province = province;
	}

	public String getCity() {
		// Returns 未知 when City is a Java null, so this getter never returns null.
		return (City==null) ? "未知" : City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getCounty() {
		return County;
	}

	public void setCounty(String county) {
		County = county;
	}

	public String getPicture() {
		return Picture;
	}

	public void setPicture(String picture) {
		Picture = picture;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getQQ() {
		return QQ;
	}

	public void setQQ(String qQ) {
		QQ = qQ;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getHit() {
		return Hit;
	}

	public void setHit(String hit) {
		Hit = hit;
	}

	public String getPartSum() {
		return PartSum;
	}

	public void setPartSum(String partSum) {
		PartSum = partSum;
	}

	public boolean getIsEntrust() {
		return IsEntrust;
	}

	public void setIsEntrust(boolean isEntrust) {
		IsEntrust = isEntrust;
	}

	public boolean getIsApprove() {
		return IsApprove;
	}

	public void setIsApprove(boolean isApprove) {
		IsApprove = isApprove;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getEnsureType() {
		return EnsureType;
	}

	public void setEnsureType(String ensureType) {
		EnsureType = ensureType;
	}

	public String getAddDate() {
		return AddDate;
	}

	public void setAddDate(String addDate) {
		AddDate = addDate;
	}
	
	public String getFaceimg() {
		return faceimg;
	}

	public void setFaceimg(String faceimg) {
		this.faceimg = faceimg;
	}

	public String getIsColl() {
		return IsColl;
	}

	public void setIsColl(String isColl) {
		IsColl = isColl;
	}

	/**
	 * 将JSONObject转换成FindServiceEntity对象
	 * @param obj
	 * @return
	 * @throws JSONException
	 */
	public static FindServiceEntity getInstance(JSONObject obj) throws JSONException {
		// Needs all 27 keys present with matching types; the first missing or wrongly typed key
		// throws JSONException and no object is built. CompleteTime is passed as null, and IsColl
		// is read last.
		return new FindServiceEntity(
					obj.getInt("ID"),
					obj.getString("Number"),
					obj.getInt("CategoryId"),
					obj.getString("CategoryName"),
					obj.getInt("UserId"),
					obj.getString("UserName"),
					obj.getString("Title"),
					obj.getString("Summary"),
					obj.getString("Money"),
					obj.getString("EndDate"),
					obj.getString("Province"),
					obj.getString("City"),
					obj.getString("County"),
					obj.getString("Picture"),
					obj.getString("Mobile"),
					obj.getString("QQ"),
					obj.getString("Email"),
					obj.getString("Hit"),
					obj.getString("PartSum"),
					obj.getBoolean("IsEntrust"),
					obj.getBoolean("IsApprove"),
					obj.getString("Status"),
					obj.getString("EnsureType"),
					obj.getString("AddDate"),
					obj.getString("faceimg"),
					obj.getString("imaccount"),
					null,
					obj.getString("IsColl")
				);
	}
	
	/**
	 * 将JSONObject转换成发现任务的对象
	 * @param obj
	 * @return
	 * @throws JSONException
	 */
	public static FindServiceEntity getTaskInstance(JSONObject obj) throws JSONException {
		// Reads the 24 shared keys plus TaskId and PersonId; faceimg, imaccount and IsColl are not
		// read, so the JSON need not contain them.
		return new FindServiceEntity(
					obj.getInt("ID"),
					obj.getString("Number"),
					obj.getInt("CategoryId"),
					obj.getString("CategoryName"),
					obj.getInt("UserId"),
					obj.getString("UserName"),
					obj.getString("Title"),
					obj.getString("Summary"),
					obj.getString("Money"),
					obj.getString("EndDate"),
					obj.getString("Province"),
					obj.getString("City"),
					obj.getString("County"),
					obj.getString("Picture"),
					obj.getString("Mobile"),
					obj.getString("QQ"),
					obj.getString("Email"),
					obj.getString("Hit"),
					obj.getString("PartSum"),
					obj.getBoolean("IsEntrust"),
					obj.getBoolean("IsApprove"),
					obj.getString("Status"),
					obj.getString("EnsureType"),
					obj.getString("AddDate"),
					obj.getString("TaskId"),
					obj.getString("PersonId")
				);
	}
	
	
	/**
	 * 将JSONObject转换成发现任务的对象,与上面那个不同之处在于多了PersonName字段
	 * @param obj
	 * @return
	 * @throws JSONException
	 */
	public static FindServiceEntity getTaskInstancenew(JSONObject obj) throws JSONException {
		// Like getTaskInstance but also requires PersonName; the four constant strings at the end
		// go into constructor parameters that are discarded.
		return new FindServiceEntity(
					obj.getInt("ID"),
					obj.getString("Number"),
					obj.getInt("CategoryId"),
					obj.getString("CategoryName"),
					obj.getInt("UserId"),
					obj.getString("UserName"),
					obj.getString("Title"),
					obj.getString("Summary"),
					obj.getString("Money"),
					obj.getString("EndDate"),
					obj.getString("Province"),
					obj.getString("City"),
					obj.getString("County"),
					obj.getString("Picture"),
					obj.getString("Mobile"),
					obj.getString("QQ"),
					obj.getString("Email"),
					obj.getString("Hit"),
					obj.getString("PartSum"),
					obj.getBoolean("IsEntrust"),
					obj.getBoolean("IsApprove"),
					obj.getString("Status"),
					obj.getString("EnsureType"),
					obj.getString("AddDate"),
					obj.getString("TaskId"),
					obj.getString("PersonId"),
					obj.getString("PersonName"),
					"a",
					"b",
					"c",
					"d"

				);
	}
	/**
	 * 将实体类FindServiceEntity数据缓存至本地
	 */
	public static void saveToLocal(ArrayList<FindServiceEntity> data) {
		// Writes the whole list as one serialized ArrayList, replacing any earlier file. Every
		// element must be serializable, which holds because all fields are strings, ints and
		// booleans. IO failures are only printed, so the caller cannot tell whether the cache was
		// written.
		try {
			File file = new File(Common.DIR_CACHE);
			// mkdirs also creates any missing parent folders; without this step, FileOutputStream
			// throws FileNotFoundException when the directory is absent.
			if (!file.exists()) {
				file.mkdirs();
			}
			File sdFile = new File(Common.DIR_CACHE, "findservice.data");
			if (sdFile.exists()) {
				sdFile.delete();
			}
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sdFile));
			// The class declares no serialVersionUID, so adding or removing fields changes the
			// computed one, and a file written before such a change fails to load in toRead.
			oos.writeObject(data);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取本地缓存的实体类数据
	 */
	public static ArrayList<FindServiceEntity> toRead() {
		// Returns null, not an empty list, when the file is missing, unreadable or holds an
		// incompatible object, because every exception is caught and printed; callers must check
		// for null.
		ArrayList<FindServiceEntity> list = null;
		File sdFile = new File(Common.DIR_CACHE, "findservice.data");
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sdFile));
			// The cast checks only that the object is an ArrayList; a non-list lands in the catch,
			// but the types of the elements are not checked here.
			list = (ArrayList<FindServiceEntity>)ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
