/*
 * Part of the backend stand-in (see BackendServer): what the talk, market and consult boards share —
 * the signed-in check, stored uploads, list items with their author, own-post checks, reports.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Boards {

    static JSONObject signedOut() throws Exception {
        return BackendServer.failure("failure", "로그인이 필요합니다.");
    }

    /** The names the app kept ("a|b" in "photo") followed by the files it uploaded, stored, '|'-joined. */
    static String photos(BackendServer server, BackendServer.Call call) {
        List<String> names = new ArrayList<>();
        for (String name : call.json.optString("photo", "").split("\\|")) {
            if (!name.isEmpty()) names.add(name);
        }
        for (String field : call.files.keySet()) {
            if (field.startsWith("img[")) names.add(server.storeFile(call.files.get(field), call.fileNames.get(field)));
        }
        return String.join("|", names);
    }

    /** A new post of the caller: author, place, text (form-decoded), photos, date. */
    static JSONObject newPost(BackendServer server, BackendServer.Call call, JSONObject user) throws Exception {
        String photo = photos(server, call);
        return new JSONObject().put("idx", server.nextId()).put("userid", user.getString("id"))
                .put("latitude", call.json.optDouble("latitude", 0)).put("longitude", call.json.optDouble("longitude", 0))
                .put("content", BackendServer.decoded(call.json, "content"))
                .put("photoYN", photo.isEmpty() ? "N" : "Y").put("photo", photo).put("photoConfirmYN", "Y")
                .put("regDate", BackendServer.now());
    }

    /** A stored post as lists send it: with its author's name, sex, birth year and the author as "user". */
    static JSONObject item(BackendServer server, JSONObject row) throws Exception {
        JSONObject out = BackendServer.copy(row);
        JSONObject author = server.users.get(row.optString("userid"));
        if (author != null) {
            out.put("nickname", author.optString("nickname")).put("sex", author.optString("sex"))
                    .put("birthYear", author.optInt("birthYear")).put("user", BackendServer.publicUser(author));
        }
        return out;
    }

    static JSONObject find(List<JSONObject> rows, int idx) {
        for (JSONObject row : rows) {
            if (row.optInt("idx") == idx) return row;
        }
        return null;
    }

    /** Removes post idx when it is the caller's own. */
    static JSONObject delete(List<JSONObject> rows, BackendServer.Call call, JSONObject user) throws Exception {
        JSONObject row = find(rows, call.json.optInt("idx"));
        if (row == null) return BackendServer.failure("failure", "게시물이 없습니다.");
        if (!row.optString("userid").equals(user.getString("id"))) {
            return BackendServer.failure("failure", "본인의 게시물만 삭제할 수 있습니다.");
        }
        rows.remove(row);
        return BackendServer.success();
    }

    static JSONObject report(BackendServer server, BackendServer.Call call, JSONObject user, String type) throws Exception {
        server.table("reports").add(new JSONObject().put("idx", server.nextId()).put("type", type)
                .put("userid", user.getString("id")).put("targetid", call.json.optString("targetid"))
                .put("content", BackendServer.decoded(call.json, "content")).put("message", BackendServer.decoded(call.json, "message"))
                .put("postIdx", call.json.optInt("idx")).put("date", BackendServer.now()));
        return BackendServer.success();
    }

    /** The caller's newest post that passes the filter, or null. */
    static JSONObject lastOwn(List<JSONObject> rows, JSONObject user, String key, String value) {
        for (JSONObject row : BackendServer.newestFirst(rows)) {
            if (row.optString("userid").equals(user.optString("id")) && (value == null || value.equals(row.optString(key)))) return row;
        }
        return null;
    }

    /** Charges cost from the caller's choco; false (nothing charged) when the balance is short. */
    static boolean charge(JSONObject user, int cost) throws Exception {
        if (user.optInt("choco") < cost) return false;
        user.put("choco", user.optInt("choco") - cost);
        return true;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
