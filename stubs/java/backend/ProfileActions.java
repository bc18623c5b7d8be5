/*
 * Part of the backend stand-in (see BackendServer): the member's profile and photo, the sex-change
 * and certification checks, reporting a member, the member's own report list and the people list.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

class ProfileActions {

    /** How often a member may change the sex on the profile. */
    static final int SEX_CHANGES = 1;

    static void register(final BackendServer server) {

        server.on("profile/update", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String nickname = BackendServer.decoded(call.json, "nickname").trim();
            String sex = BackendServer.decoded(call.json, "sex");
            String birth = BackendServer.decoded(call.json, "birthYear");
            if (nickname.isEmpty() || !sex.matches("[MF]") || !birth.matches("[0-9]+")) {
                return BackendServer.failure("failure", "프로필 정보를 확인해주세요.");
            }
            for (JSONObject other : server.users.values()) {
                if (other != me && nickname.equals(other.optString("nickname")) && !other.optBoolean("deleted")) {
                    return BackendServer.failure("failure", "이미 사용 중인 닉네임입니다.");
                }
            }
            if (!me.optString("sex").isEmpty() && !me.optString("sex").equals(sex)) {
                if (!sexChangeAllowed(me)) return BackendServer.failure("failure", "성별은 더 이상 변경할 수 없습니다.");
                me.put("sexChangeCnt", me.optInt("sexChangeCnt") + 1);
            }
            // The app sends a birth year; a small number is taken as a Korean age.
            int year = Integer.parseInt(birth);
            if (year < 200) year = Calendar.getInstance().get(Calendar.YEAR) - year + 1;
            me.put("nickname", nickname).put("sex", sex).put("birthYear", year).put("intro", BackendServer.decoded(call.json, "intro"));
            me.put("email", call.json.optString("email"));
            if (call.json.has("userMobile")) me.put("mobile", BackendServer.decoded(call.json, "userMobile"));
            if (call.files.containsKey("photo")) {
                // Served as the profile image URL names it: profileImgUrl + member id.
                server.uploads.put(me.getString("id"), call.files.get("photo"));
                me.put("photoYN", "Y").put("photoConfirmYN", "Y").put("photoDate", BackendServer.now());
            } else if ("true".equals(BackendServer.decoded(call.json, "isDeletePhoto"))) {
                server.uploads.remove(me.getString("id"));
                me.put("photoYN", "N").put("photoConfirmYN", "N").put("photoDate", BackendServer.now());
            }
            return BackendServer.publicUser(me).put("result", "success").put("choco", me.optInt("choco"));
        });

        server.on("profile/checkCertification", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            return BackendServer.success().put("certYN", me.optString("certYN", "N"));
        });

        server.on("profile/checkPhoto", call -> {
            JSONObject user = server.users.get(call.json.optString("userid"));
            if (user == null) return BackendServer.failure("failure", "회원 정보가 없습니다.");
            return BackendServer.success().put("photoYN", user.optString("photoYN", "N"))
                    .put("photoConfirmYN", user.optString("photoConfirmYN", "N")).put("photoDate", user.optString("photoDate"));
        });

        server.on("profile/checkSexChangeCnt", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            if (!sexChangeAllowed(me)) return BackendServer.failure("failure", "성별은 더 이상 변경할 수 없습니다.");
            return BackendServer.success();
        });

        server.on("profile/report", call -> ThemeActions.report(server, call, "profile"));

        server.on("report/list", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            List<JSONObject> reports = new ArrayList<>();
            for (JSONObject row : BackendServer.newestFirst(server.table("reports"))) {
                if (!row.optString("userid").equals(me.getString("id"))) continue;
                JSONObject target = server.users.get(row.optString("targetid"));
                reports.add(new JSONObject().put("type", row.optString("type")).put("date", row.optString("date"))
                        .put("content", row.optString("content"))
                        .put("nickname", target == null ? "탈퇴회원" : target.optString("nickname"))
                        .put("gender", target == null ? "" : target.optString("sex"))
                        .put("result", row.optString("result", "접수")));
            }
            return BackendServer.success().put("reports", BackendServer.array(reports));
        });

        server.on("people/list", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String type = call.json.optString("type");
            if (!type.matches("(near|recent|photo)[MF]")) return BackendServer.failure("failure", "잘못된 요청입니다.");
            String sex = type.substring(type.length() - 1);
            double lat = call.json.optDouble("latitude", 0), lon = call.json.optDouble("longitude", 0);
            List<JSONObject> people = new ArrayList<>();
            for (JSONObject user : server.users.values()) {
                if (user == me || user.optBoolean("deleted") || user.optBoolean("blocked") || !sex.equals(user.optString("sex"))) continue;
                if (type.startsWith("photo") && !("Y".equals(user.optString("photoYN")) && "Y".equals(user.optString("photoConfirmYN")))) continue;
                people.add(BackendServer.publicUser(user)
                        .put("distance", Math.round(Boards.distanceKm(lat, lon, user.optDouble("latitude", 0), user.optDouble("longitude", 0)) * 10) / 10.0));
            }
            if (type.startsWith("near")) {
                people.sort(Comparator.comparingDouble(u -> u.optDouble("distance")));
            } else {
                // Recent and photo lists show the newest members first.
                people = BackendServer.newestFirst(people);
            }
            int offset = Math.max(0, call.json.optInt("offset"));
            int end = Math.min(people.size(), offset + server.settings.optInt("peopleListCnt", 20));
            return BackendServer.success().put("users", BackendServer.array(offset < end ? people.subList(offset, end) : new ArrayList<>()));
        });
    }

    private static boolean sexChangeAllowed(JSONObject me) {
        return !"Y".equals(me.optString("certYN")) && me.optInt("sexChangeCnt") < SEX_CHANGES;
    }
}
