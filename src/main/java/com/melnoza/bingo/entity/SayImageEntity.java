/*
 * Describes one image attached to a post: its own guid and the owning post's guid, full and small
 * URLs, a cover flag and a sort value, all kept as strings. getSayImageEntities turns a JSON array
 * string into an array by calling getInstance on each element.
 */
package com.melnoza.bingo.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayImageEntity implements Serializable {
	private String ImgGuid, SayGuid, ImgUrl, ImgSmall, IsCover, Sorting;

	public String getImgGuid() {
		return ImgGuid;
	}

	public void setImgGuid(String imgGuid) {
		ImgGuid = imgGuid;
	}

	public String getSayGuid() {
		return SayGuid;
	}

	public void setSayGuid(String sayGuid) {
		SayGuid = sayGuid;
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

	public String getIsCover() {
		return IsCover;
	}

	public void setIsCover(String isCover) {
		IsCover = isCover;
	}

	public String getSorting() {
		return Sorting;
	}

	public void setSorting(String sorting) {
		Sorting = sorting;
	}

	public SayImageEntity() {

	}

	public SayImageEntity(String imgGuid, String sayGuid, String imgUrl,
			String imgSmall, String isCover, String sorting) {
		ImgGuid = imgGuid;
		SayGuid = sayGuid;
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
		IsCover = isCover;
		Sorting = sorting;
	}

	public static SayImageEntity[] getSayImageEntities(String json)
			throws JSONException {
		SayImageEntity[] images = null;
		// Null, empty or the text "null" give a null result rather than an empty array, so callers
		// must check for null. "[]" instead gives a zero-length array.
		if (json != null && !"null".equals(json) && !TextUtils.isEmpty(json)) {
			JSONArray array = new JSONArray(json);
			images = new SayImageEntity[array.length()];
			for (int i = 0; i < array.length(); i++) {
				// A malformed element throws and the partly filled array is discarded. For three
				// elements where the second lacks ImgUrl, nothing is returned.
				images[i] = getInstance(array.getJSONObject(i));
			}
		}
		return images;
	}

	public static SayImageEntity getInstance(JSONObject ob)
			throws JSONException {
		return new SayImageEntity(ob.getString("ImgGuid"),
				ob.getString("SayGuid"), ob.getString("ImgUrl"),
				ob.getString("ImgSmall"), ob.getString("IsCover"),
				ob.getString("Sorting"));
	}
}
