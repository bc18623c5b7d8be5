package kr.co.dratavik.app.consult.model;

import android.os.Parcel;
import android.os.Parcelable;

import config.AppConfig;

import common.PhotoList;

import kr.co.dratavik.app.common.model.User;

import org.json.JSONObject;

/**
 * Consult Object
 */
public class Consult implements Parcelable, PhotoList {

    public static final Parcelable.Creator<Consult> CREATOR = new Parcelable.Creator<Consult>() {

        public Consult createFromParcel(Parcel source) {

            return new Consult(source);
        }

        public Consult[] newArray(int size) {
            return new Consult[size];
        }

    };

    public int idx;
    public String userId;
    public String nickname;
    public String sex;
    public int birthYear;
    public double latitude;
    public double longitude;
    public String certYN;
    public String content;
    public int choco;
    public String photoYN;
    public String photo;
    public String photoConfirmYN;
    public String showProfilePhotoYN;
    public int joinCnt;
    public String regDate;

    public User user;

    public Consult() {

        resetFields();
    }

    public Consult(Parcel parcel) {

        readFromParcel(parcel);
    }

    public Consult(JSONObject resultJson) {

        this();

        readFromJson(resultJson);
    }

    @Override
    public String getPhotoUrl(int index) {

        try {
            if (photo.isEmpty()) return null;
            String[] photos = photo.split("\\|");

            return AppConfig.consultImgUrl + photos[index];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getPhotoCount() {

        try {
            if (photo.isEmpty()) return 0;
            String[] photos = photo.split("\\|");

            return photos.length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void resetFields() {

        idx = 0;
        userId = "";
        nickname = "";
        sex = "";
        birthYear = 0;
        latitude = 0.0;
        longitude = 0.0;
        certYN = "N";
        content = "";
        choco = 0;
        photoYN = "N";
        photo = "";
        photoConfirmYN = "Y";
        showProfilePhotoYN = "N";
        joinCnt = 0;
        regDate = "";

        user = null;
    }

    public void readFromParcel(Parcel source) {

        idx = source.readInt();
        userId = source.readString();
        nickname = source.readString();
        sex = source.readString();
        birthYear = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        certYN = source.readString();
        content = source.readString();
        choco = source.readInt();
        photoYN = source.readString();
        photo = source.readString();
        photoConfirmYN = source.readString();
        showProfilePhotoYN = source.readString();
        joinCnt = source.readInt();
        regDate = source.readString();

        user = source.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void readFromJson(JSONObject resultJson) {

        idx = resultJson.optInt("idx", 0);
        userId = resultJson.optString("userid", "");
        nickname = resultJson.optString("nickname", "");
        sex = resultJson.optString("sex", "");
        birthYear = resultJson.optInt("birthYear", 0);
        latitude = resultJson.optDouble("latitude", 0.0);
        longitude = resultJson.optDouble("longitude", 0.0);
        certYN = resultJson.optString("certYN", "N");
        content = resultJson.optString("content", "");
        choco = resultJson.optInt("choco", 0);
        photoYN = resultJson.optString("photoYN", "N");
        photo = resultJson.optString("photo", "");
        photoConfirmYN = resultJson.optString("photoConfirmYN", "Y");
        showProfilePhotoYN = resultJson.optString("showProfilePhotoYN", "N");
        joinCnt = resultJson.optInt("joinCnt", 0);
        regDate = resultJson.optString("regDate", "");

        if (resultJson.has("user")) {
            user = new User(resultJson.optJSONObject("user"));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(idx);
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(sex);
        dest.writeInt(birthYear);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(certYN);
        dest.writeString(content);
        dest.writeInt(choco);
        dest.writeString(photoYN);
        dest.writeString(photo);
        dest.writeString(photoConfirmYN);
        dest.writeString(showProfilePhotoYN);
        dest.writeInt(joinCnt);
        dest.writeString(regDate);

        dest.writeParcelable(user, flags);
    }

}
