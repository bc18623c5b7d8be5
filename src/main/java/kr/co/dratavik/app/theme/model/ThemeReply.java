/*
 * Holds one reply in a theme thread, with the same JSON and Parcel handling as Theme plus parent
 * links, a nesting depth and a target user. reset sets parentIdx and groupParentIdx to -1, which
 * readFromJson keeps when "pIdx" or "cPIdx" is missing. compareTo sorts replies by treating any
 * nonzero depth as nested and comparing a nested reply's groupParentIdx with a top-level reply's
 * idx, so nested replies follow the top-level reply whose idx they carry.
 */
package kr.co.dratavik.app.theme.model;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.dratavik.app.common.model.User;

import org.json.JSONObject;

public class ThemeReply implements Comparable<ThemeReply>, Parcelable {
    public int idx;
    public int parentIdx;
    public int groupParentIdx;
    public int depth;
    public String targetId;
    public String userId;
    public String nickname;
    public String sex;
    public int birthYear;
    public double latitude;
    public double longitude;
    public String content;
    public String regDate;
    public User author;
    public User targetUser;
    public String timeAgo;

    public ThemeReply() {
        reset();
    }

    public ThemeReply(Parcel in) {
        readFromParcel(in);
    }

    public ThemeReply(JSONObject json) {
        this();
        readFromJson(json);
    }

    public void reset() {
        idx = 0;
        parentIdx = -1;
        groupParentIdx = -1;
        depth = 0;
        targetId = "";
        userId = "";
        nickname = "";
        sex = "";
        birthYear = 0;
        latitude = 0;
        longitude = 0;
        content = "";
        regDate = "";
        author = null;
        targetUser = null;
    }

    @Override
    public int compareTo(ThemeReply another) {
        // Any nonzero depth counts as nested, so depths 1 and 2 compare as the same level.
        int depth1 = depth == 0 ? 0 : 1;
        int depth2 = another.depth == 0 ? 0 : 1;

        // Within the same level, order is by groupParentIdx and then idx.
        if (depth1 == depth2) {
            if (groupParentIdx == another.groupParentIdx) {
                // Within one group, ascending idx, and 0 only for equal idx.
                return idx == another.idx ? 0 : idx < another.idx ? -1 : 1;
            } else {
                // The groups differ here, so <= acts as < and the smaller groupParentIdx comes
                // first.
                return groupParentIdx <= another.groupParentIdx ? -1 : 1;
            }
        } else {
            // A nested reply is compared with a top-level one through its groupParentIdx. For
            // example, a reply with groupParentIdx 5 gives 1 against top-level idx 5 (it follows
            // its root) and -1 against idx 7, so it sorts before that one.
            if (depth1 > depth2) {
                if (groupParentIdx == another.idx) return 1;
                return groupParentIdx <= another.idx ? -1 : 1;
            } else {
                // Mirror of the branch above: a top-level reply comes before the nested replies
                // whose groupParentIdx equals its idx.
                if (idx == another.groupParentIdx) return -1;
                return idx <= another.groupParentIdx ? -1 : 1;
            }
        }
    }

    /**
     * The read order must mirror writeToParcel, and no reset runs first. timeAgo is not parceled.
     */
    public void readFromParcel(Parcel in) {
        idx = in.readInt();
        parentIdx = in.readInt();
        groupParentIdx = in.readInt();
        depth = in.readInt();
        targetId = in.readString();
        userId = in.readString();
        nickname = in.readString();
        sex = in.readString();
        birthYear = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        content = in.readString();
        regDate = in.readString();
        // author and targetUser are read in the order they were written, each with User's class
        // loader.
        author = in.readParcelable(User.class.getClassLoader());
        targetUser = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromJson(JSONObject json) {
        // "pIdx" feeds parentIdx and "cPIdx" feeds groupParentIdx; each keeps its -1 from reset
        // when the key is absent.
        idx = json.optInt("idx", idx);
        parentIdx = json.optInt("pIdx", parentIdx);
        groupParentIdx = json.optInt("cPIdx", groupParentIdx);
        depth = json.optInt("depth", depth);
        targetId = json.optString("targetid", targetId);
        userId = json.optString("userid", userId);
        nickname = json.optString("nickname", nickname);
        sex = json.optString("sex", sex);
        birthYear = json.optInt("birthYear", birthYear);
        latitude = json.optDouble("latitude", latitude);
        longitude = json.optDouble("longitude", longitude);
        content = json.optString("content", content);
        regDate = json.optString("regDate", regDate);

        // author and targetUser are replaced only when their keys are present.
        if (json.has("user")) {
            author = new User(json.optJSONObject("user"));
        }

        if (json.has("targetUser")) {
            targetUser = new User(json.optJSONObject("targetUser"));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(idx);
        dest.writeInt(parentIdx);
        dest.writeInt(groupParentIdx);
        dest.writeInt(depth);
        dest.writeString(targetId);
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(sex);
        dest.writeInt(birthYear);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(content);
        dest.writeString(regDate);
        dest.writeParcelable(author, flag);
        dest.writeParcelable(targetUser, flag);
    }

    /**
     * Required by Parcelable; createFromParcel goes through the Parcel constructor, which skips
     * reset.
     */
    public static final Parcelable.Creator<ThemeReply> CREATOR = new Creator<ThemeReply>() {
        @Override
        public ThemeReply createFromParcel(Parcel source) {
            return new ThemeReply(source);
        }

        @Override
        public ThemeReply[] newArray(int size) {
            return new ThemeReply[size];
        }
    };
}
