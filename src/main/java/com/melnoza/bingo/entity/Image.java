/*
 * Image records built from JSON. getInstance parses a JSON array text and fills a same-length
 * array, calling getImage for each element. getImage reads nine keys per object and calls the
 * nine-argument constructor.
 */
package com.melnoza.bingo.entity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片实体对象
 */
@SuppressWarnings("serial")
public class Image implements Serializable {

	private int UserId;
	private int CaseId;
	private String ImgUrl;
	private String ImgSmall;
	private boolean IsCover;
	/**
	 * CommentSum, Good and Bad are kept as text, and they stay null, like CaseType, when the
	 * five-argument constructor is used.
	 */
	private String CommentSum;
	private String Good;
	private String Bad;
	private String CaseType;
	
	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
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
	
	public String getCommentSum() {
		return CommentSum;
	}

	public void setCommentSum(String commentSum) {
		CommentSum = commentSum;
	}

	public String getGood() {
		return Good;
	}

	public void setGood(String good) {
		Good = good;
	}

	public String getBad() {
		return Bad;
	}

	public void setBad(String bad) {
		Bad = bad;
	}

	public String getCaseType() {
		return CaseType;
	}

	public void setCaseType(String caseType) {
		CaseType = caseType;
	}

	public Image() {}
	
	public Image(int userId, int caseId, String imgUrl, String imgSmall,
			boolean isCover) {
		super();
		UserId = userId;
		CaseId = caseId;
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
		IsCover = isCover;
	}
	
	public Image(int userId, int caseId, String imgUrl, String imgSmall,
			boolean isCover, String commentSum, String good, String bad,
			String caseType) {
		super();
		UserId = userId;
		CaseId = caseId;
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
		IsCover = isCover;
		CommentSum = commentSum;
		Good = good;
		Bad = bad;
		CaseType = caseType;
	}

	/**
	 * 将JSON数组字符串转换成Image数组，"null" 时返回 null
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static Image[] getInstance(String json) throws JSONException {
		Image[] images;
		// Only the exact text "null" gives a null array; "[]" gives a zero-length array, and any
		// other text that is not an array makes the JSONArray constructor throw JSONException.
		if ("null".equals(json)) {
			images = null;
		} else {
			JSONArray array = new JSONArray(json);
			images = new Image[array.length()];

			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws if an element is not an object, so one bad element aborts
				// the whole parse and no partial array is returned.
				JSONObject ob = array.getJSONObject(i);
				Image image = getImage(ob);
				images[i] = image;
			}
		}
		return images;
	}
	
	public static Image getImage(JSONObject ob) throws JSONException {
		// All nine keys are required; IsCover must be a boolean or the text "true" or "false",
		// which getBoolean also accepts.
		Image image = new Image(
			ob.getInt("UserId"), 
			ob.getInt("CaseId"), 
			ob.getString("ImgUrl"), 
			ob.getString("ImgSmall"),
			ob.getBoolean("IsCover"),
			ob.getString("CommentSum"),
			ob.getString("Good"),
			ob.getString("Bad"),
			ob.getString("CaseType")
			);
		return image;	
	}
}
