/*
 * Builds one market post from a server JSON object. Every field is read with an opt getter, so a
 * missing key gives an empty string or 0, except the flags: photoYN defaults to N and
 * photoConfirmYN to Y. The photo list is served through PhotoList by splitting photo on '|'.
 */
package kr.co.dratavik.app.market.model;

import common.PhotoList;
import config.AppConfig;
import kr.co.dratavik.app.common.model.User;

import org.json.JSONObject;

/**
 * A market post as the server lists it: the talk/consult fields plus its category. Its photo
 * field can hold several file names joined by '|'.
 */
public class Market implements PhotoList {

    public int idx;
    public String userId;
    public String nickname;
    public String sex;
    public int birthYear;
    public double latitude;
    public double longitude;
    public String category;
    public String content;
    public String photoYN;
    public String photo;
    public String photoConfirmYN;
    public String regDate;

    public User user;

    public Market(JSONObject json) {
        idx = json.optInt("idx", 0);
        userId = json.optString("userid", "");
        nickname = json.optString("nickname", "");
        sex = json.optString("sex", "");
        birthYear = json.optInt("birthYear", 0);
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        category = json.optString("category", "");
        content = json.optString("content", "");
        photoYN = json.optString("photoYN", "N");
        photo = json.optString("photo", "");
        photoConfirmYN = json.optString("photoConfirmYN", "Y");
        regDate = json.optString("regDate", "");
        // user stays null when the key is absent, and MarketListAdapter then shows no message
        // button for the post.
        if (json.has("user")) {
            user = new User(json.optJSONObject("user"));
        }
    }

    @Override
    public String getPhotoUrl(int index) {
        // The index is checked against getPhotoCount first, so an out-of-range index gives null
        // instead of throwing; with photo "a.jpg|b.jpg", index 1 yields marketImgUrl + "b.jpg".
        return index >= 0 && index < getPhotoCount() ? AppConfig.marketImgUrl + photo.split("\\|")[index] : null;
    }

    @Override
    public int getPhotoCount() {
        // The empty check is needed because "".split gives one empty element; "a.jpg|b.jpg" counts
        // 2.
        return photo.isEmpty() ? 0 : photo.split("\\|").length;
    }
}
