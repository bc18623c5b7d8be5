package kr.co.dratavik.app.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import config.AppConfig;

/**
 * A member as the server sends it: the author of every list item, and the own account through
 * UserAccount. birthYear holds the year of birth; screens show it through getKoreanAge.
 */
public class User implements Parcelable {

    public String id = "";
    public String nickname = "";
    public String sex = "";
    public int birthYear;
    public String intro = "";
    public double latitude;
    public double longitude;
    public String certYN = "N";
    public String photoYN = "N";
    public String photoConfirmYN = "N";
    public String photoDate = "";
    public String profilePhotoYN = "N";
    public String colorSetting = "";

    public User() {
    }

    public User(JSONObject jsonObj) {
        fromJson(jsonObj);
    }

    public void reset() {
        id = "";
        nickname = "";
        sex = "";
        birthYear = 0;
        intro = "";
        certYN = "N";
        photoYN = "N";
        photoConfirmYN = "N";
        photoDate = "";
        profilePhotoYN = "N";
        colorSetting = "";
    }

    /**
     * Absent keys keep the current values.
     */
    public void fromJson(JSONObject jsonObj) {
        id = jsonObj.optString("id", id);
        nickname = jsonObj.optString("nickname", nickname);
        sex = jsonObj.optString("sex", sex);
        birthYear = jsonObj.optInt("birthYear", birthYear);
        intro = jsonObj.optString("intro", intro);
        latitude = jsonObj.optDouble("latitude", latitude);
        longitude = jsonObj.optDouble("longitude", longitude);
        certYN = jsonObj.optString("certYN", certYN);
        photoYN = jsonObj.optString("photoYN", photoYN);
        photoConfirmYN = jsonObj.optString("photoConfirmYN", photoConfirmYN);
        photoDate = jsonObj.optString("photoDate", photoDate);
        profilePhotoYN = jsonObj.optString("profilePhotoYN", profilePhotoYN);
        colorSetting = jsonObj.optString("colorSetting", colorSetting);
    }

    /**
     * The profile photo; the query string is already open, so callers may append "&type=thumbNail".
     */
    public String getPhotoUrl() {
        return AppConfig.profileImgUrl + id + "&" + photoDate;
    }

    protected User(Parcel in) {
        id = in.readString();
        nickname = in.readString();
        sex = in.readString();
        birthYear = in.readInt();
        intro = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        certYN = in.readString();
        photoYN = in.readString();
        photoConfirmYN = in.readString();
        photoDate = in.readString();
        profilePhotoYN = in.readString();
        colorSetting = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nickname);
        dest.writeString(sex);
        dest.writeInt(birthYear);
        dest.writeString(intro);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(certYN);
        dest.writeString(photoYN);
        dest.writeString(photoConfirmYN);
        dest.writeString(photoDate);
        dest.writeString(profilePhotoYN);
        dest.writeString(colorSetting);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
