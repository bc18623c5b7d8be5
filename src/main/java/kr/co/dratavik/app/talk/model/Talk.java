/*
 * A Talk record holds the fields of one post and fills them from a JSON object or an Android
 * Parcel. The JSON constructor first runs resetDefaults, so any key missing from the JSON keeps
 * its default value. The parcel constructor skips resetDefaults and reads every field in place.
 * writeToParcel and readFromParcel must keep the same field order. Photos are stored as one '|'
 * separated string and exposed through the PhotoList count and URL methods.
 */
package kr.co.dratavik.app.talk.model;

import android.os.Parcel;
import android.os.Parcelable;

import common.PhotoList;
import config.AppConfig;
import kr.co.dratavik.app.common.model.User;

import org.json.JSONObject;

public class Talk implements Parcelable, PhotoList {

	/**
	 * Android uses this to rebuild a Talk from a Parcel, using the parcel constructor, and to
	 * allocate typed arrays.
	 */
	public static final Parcelable.Creator<Talk> CREATOR = new Parcelable.Creator<Talk>() {
		@Override
		public Talk createFromParcel(Parcel source) {
			return new Talk(source);
		}

		@Override
		public Talk[] newArray(int size) {
			return new Talk[size];
		}
	};

	public User user;

	// 꽁톡
	public int index;
	public String userId;
	public String nickname;
	public String sex;
	public int birthYear;
	public double latitude;
	public double longitude;
	public String content;
	public String photoYn;
	public String photo;
	public String photoConfirmYn;
	public String showProfilePhotoYn;
	public String regDate;
	public boolean notice;
	public String timeAgo;
	public String redirectUrl;
	public String color;

	public Talk() {
		resetDefaults();
	}

	/**
	 * Calling this() first means a key absent from the JSON keeps its reset default rather than
	 * staying null.
	 */
	public Talk(JSONObject json) {
		this();
		readFromJson(json);
	}

	/**
	 * No defaults are set here, so string fields may be null if the parcel holds null strings.
	 */
	public Talk(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getPhotoUrl(int idx) {
		try {
			// For example, "a.jpg|b.jpg" gives a count of 2, and getPhotoUrl(1) returns
			// talkImgUrl + "b.jpg". An out-of-range idx, an empty or a null photo returns null.
			if (photo.isEmpty()) return null;
			String[] fileNames = photo.split("\\|");
			return AppConfig.talkImgUrl + fileNames[idx];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getPhotoCount() {
		try {
			// An empty photo counts as 0, and a null one, which a parcel can deliver, is caught.
			return photo.isEmpty() ? 0 : photo.split("\\|").length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The defaults include "N" for photoYn and showProfilePhotoYn, "Y" for photoConfirmYn, and a
	 * null user.
	 */
	public void resetDefaults() {
		index = 0;
		userId = "";
		nickname = "";
		sex = "";
		birthYear = 0;
		latitude = 0;
		longitude = 0;
		content = "";
		color = "";
		photoYn = "N";
		photo = "";
		photoConfirmYn = "Y";
		showProfilePhotoYn = "N";
		regDate = "";
		notice = false;
		redirectUrl = "";
		user = null;
	}

	/**
	 * Each opt call falls back to the same default that resetDefaults uses, so a missing key
	 * yields the reset value.
	 */
	public void readFromJson(JSONObject json) {
		index = json.optInt("idx", 0);
		userId = json.optString("userid", "");
		nickname = json.optString("nickname", "");
		sex = json.optString("sex", "");
		birthYear = json.optInt("birthYear", 0);
		latitude = json.optDouble("latitude", 0);
		longitude = json.optDouble("longitude", 0);
		content = json.optString("content", "");
		color = json.optString("color", "");
		photoYn = json.optString("photoYN", "N");
		photo = json.optString("photo", "");
		photoConfirmYn = json.optString("photoConfirmYN", "Y");
		showProfilePhotoYn = json.optString("showProfilePhotoYN", "N");
		regDate = json.optString("regDate", "");
		notice = json.optBoolean("isNotice", false);
		redirectUrl = json.optString("redirectUrl", "");

		// The user is replaced only when the key exists, so calling this again on a JSON without
		// "user" keeps the previous User. optJSONObject yields null for a non-object value, and
		// that null is passed to the User constructor.
		if (json.has("user")) {
			JSONObject userJson = json.optJSONObject("user");
			user = new User(userJson);
		}
	}

	/**
	 * Reads must follow writeToParcel's order exactly, since a Parcel is read by position and a
	 * mismatch shifts every later field.
	 */
	public void readFromParcel(Parcel source) {
		index = source.readInt();
		userId = source.readString();
		nickname = source.readString();
		sex = source.readString();
		birthYear = source.readInt();
		latitude = source.readDouble();
		longitude = source.readDouble();
		content = source.readString();
		color = source.readString();
		photoYn = source.readString();
		photo = source.readString();
		photoConfirmYn = source.readString();
		showProfilePhotoYn = source.readString();
		regDate = source.readString();
		// The boolean travels as an int, 1 for true and 0 otherwise, matching writeToParcel.
		notice = source.readInt() == 1 ? true : false;
		redirectUrl = source.readString();
		// User's class loader is passed so the nested Parcelable can be instantiated, and this
		// read comes last because user is written last.
		user = source.readParcelable(User.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(index);
		dest.writeString(userId);
		dest.writeString(nickname);
		dest.writeString(sex);
		dest.writeInt(birthYear);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(content);
		dest.writeString(color);
		dest.writeString(photoYn);
		dest.writeString(photo);
		dest.writeString(photoConfirmYn);
		dest.writeString(showProfilePhotoYn);
		dest.writeString(regDate);
		dest.writeInt(notice ? 1 : 0);
		dest.writeString(redirectUrl);
		dest.writeParcelable(user, flags);
	}

}
