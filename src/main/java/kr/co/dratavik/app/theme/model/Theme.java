/*
 * Holds one theme post and converts it between JSON, Parcel and the PhotoList interface. reset
 * supplies defaults (photoYn "N", photoConfirmYn "Y", empty strings, zeros) that readFromJson
 * keeps for any key the JSON lacks. writeToParcel and readFromParcel move the fields in one fixed
 * order. The photo methods split photoPaths on '|' to count photos and build their URLs.
 */
package kr.co.dratavik.app.theme.model;

import android.os.Parcel;
import android.os.Parcelable;

import common.PhotoList;

import config.AppConfig;

import kr.co.dratavik.app.common.model.User;

import org.json.JSONObject;

/**
 * Parcelable lets the object travel in Intent extras, as ThemeWriteActivity does under the "theme"
 * key.
 */
public class Theme implements PhotoList, Parcelable {
    public int idx;
    public String userId;
    public String nickname;
    public String sex;
    public int birthYear;
    public double latitude;
    public double longitude;
    public String themeName;
    public String content;
    /**
     * "Y" or "N"; ThemeWriteActivity reads photoPaths only when this is "Y".
     */
    public String photoYn;
    public String photoPaths;
    /**
     * Appended after '&' to every URL built by getPhotoUrl.
     */
    public String photoDate;
    public String photoConfirmYn;
    public int viewCount;
    public int likeCount;
    public int hateCount;
    public int replyCount;
    public String regDate;
    public boolean isLiked;
    public boolean isHated;
    public User author;
    public String timeAgo;

    public Theme() {
        reset();
    }

    /**
     * No reset runs here, so every field comes from the stream.
     */
    public Theme(Parcel in) {
        readFromParcel(in);
    }

    /**
     * reset runs first so keys missing from the JSON fall back to defaults.
     */
    public Theme(JSONObject json) {
        this();
        readFromJson(json);
    }

    @Override
    public String getPhotoUrl(int seq) {
        try {
            // Empty paths give null, and an out-of-range seq throws inside the try and also yields
            // null. Example: photoPaths "a|b" with seq 1 gives themeImgUrl + "b&" + photoDate.
            if (photoPaths.isEmpty()) return null;
            String[] photoArr = photoPaths.split("\\|");
            return AppConfig.themeImgUrl + photoArr[seq] + "&" + photoDate;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getPhotoCount() {
        try {
            // An empty photoPaths gives 0; split alone would return one empty element.
            if (photoPaths.isEmpty()) return 0;
            String[] photoArr = photoPaths.split("\\|");
            return photoArr.length;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void reset() {
        idx = 0;
        userId = "";
        nickname = "";
        sex = "";
        birthYear = 0;
        latitude = 0;
        longitude = 0;
        themeName = "";
        content = "";
        photoYn = "N";
        photoPaths = "";
        photoDate = "";
        photoConfirmYn = "Y";
        viewCount = 0;
        likeCount = 0;
        hateCount = 0;
        replyCount = 0;
        regDate = "";
        isLiked = false;
        isHated = false;
        author = null;
    }

    /**
     * The read order must match writeToParcel field by field, and booleans travel as 1 or 0. timeAgo
     * is neither written nor read, so it does not survive being passed through an Intent.
     */
    public void readFromParcel(Parcel in) {
        idx = in.readInt();
        userId = in.readString();
        nickname = in.readString();
        sex = in.readString();
        birthYear = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        themeName = in.readString();
        content = in.readString();
        photoYn = in.readString();
        photoPaths = in.readString();
        photoDate = in.readString();
        photoConfirmYn = in.readString();
        viewCount = in.readInt();
        likeCount = in.readInt();
        hateCount = in.readInt();
        replyCount = in.readInt();
        regDate = in.readString();
        isLiked = in.readInt() == 1;
        isHated = in.readInt() == 1;
        // readParcelable needs User's class loader; a null author written by writeParcelable reads
        // back as null.
        author = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromJson(JSONObject json) {
        // Every key falls back to the current value, so a missing key keeps the reset default;
        // JSON names differ from field names, such as "userid", "theme", "photo" and "viewCnt".
        idx = json.optInt("idx", idx);
        userId = json.optString("userid", userId);
        nickname = json.optString("nickname", nickname);
        sex = json.optString("sex", sex);
        birthYear = json.optInt("birthYear", birthYear);
        latitude = json.optDouble("latitude", latitude);
        longitude = json.optDouble("longitude", longitude);
        themeName = json.optString("theme", themeName);
        content = json.optString("content", content);
        photoYn = json.optString("photoYN", photoYn);
        photoPaths = json.optString("photo", photoPaths);
        photoDate = json.optString("photoDate", photoDate);
        photoConfirmYn = json.optString("photoConfirmYN", photoConfirmYn);
        viewCount = json.optInt("viewCnt", viewCount);
        likeCount = json.optInt("likeCnt", likeCount);
        hateCount = json.optInt("hateCnt", hateCount);
        replyCount = json.optInt("replyCnt", replyCount);
        regDate = json.optString("regDate", regDate);
        isLiked = json.optBoolean("isLike", isLiked);
        isHated = json.optBoolean("isHate", isHated);

        // author changes only when the "user" key is present.
        if (json.has("user")) {
            author = new User(json.optJSONObject("user"));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(idx);
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(sex);
        dest.writeInt(birthYear);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(themeName);
        dest.writeString(content);
        dest.writeString(photoYn);
        dest.writeString(photoPaths);
        dest.writeString(photoDate);
        dest.writeString(photoConfirmYn);
        dest.writeInt(viewCount);
        dest.writeInt(likeCount);
        dest.writeInt(hateCount);
        dest.writeInt(replyCount);
        dest.writeString(regDate);
        dest.writeInt(isLiked ? 1 : 0);
        dest.writeInt(isHated ? 1 : 0);
        dest.writeParcelable(author, flag);
    }

    /**
     * Required by Parcelable; createFromParcel goes through the Parcel constructor, which skips
     * reset.
     */
    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            return new Theme(source);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };
}
