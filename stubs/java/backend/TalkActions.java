/*
 * Part of the backend stand-in (see BackendServer): the talk board — list, write (photos, a colour
 * ticket), delete, report, unseal, colour status, last content.
 */
package backend;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class TalkActions {

    /** What unsealing the talk board costs. */
    static final int UNSEAL_CHOCO = 30;

    /** Radius in km of the "area", "town" and "near" lists. */
    private static double radius(String type) {
        return type.equals("area") ? 50 : type.equals("town") ? 10 : 3;
    }

    static void register(final BackendServer server) {

        server.on("talk/list", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            String type = call.json.optString("type", "all");
            String target = call.json.optString("targetid", null);
            int lastIdx = call.json.optInt("lastIdx", 0);
            double lat = call.json.optDouble("latitude", 0), lon = call.json.optDouble("longitude", 0);
            String now = BackendServer.now();
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject row : BackendServer.newestFirst(server.table("talks"))) {
                if (page.size() >= server.settings.optInt("talkListCnt", 20)) break;
                if (lastIdx > 0 && row.getInt("idx") >= lastIdx) continue;
                if (target != null && !target.equals(row.optString("userid"))) continue;
                if (type.equals("color") && (row.optString("color").isEmpty() || now.compareTo(row.optString("colorEndDate")) > 0)) continue;
                if (type.equals("photo") && !row.optString("photoYN").equals("Y")) continue;
                if (type.equals("my") && !row.optString("userid").equals(user.getString("id"))) continue;
                if ((type.equals("area") || type.equals("town") || type.equals("near"))
                        && Boards.distanceKm(lat, lon, row.optDouble("latitude"), row.optDouble("longitude")) > radius(type)) continue;
                JSONObject item = Boards.item(server, row);
                item.remove("colorEndDate");
                page.add(item);
            }
            return BackendServer.success().put("talks", BackendServer.array(page));
        });

        server.on("talk/write", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            String color = call.json.optString("color", "");
            if (!color.isEmpty()) {
                if (!color.matches("[0-9A-Fa-f]{6}")) return BackendServer.failure("failure", "잘못된 색입니다.");
                if (BackendServer.now().compareTo(user.optString("colorEndDate")) > 0) {
                    if (!Boards.charge(user, server.settings.optInt("talkColorChoco"))) {
                        return BackendServer.failure("failure", "초코가 부족합니다.").put("choco", user.optInt("choco"));
                    }
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.MONTH, 1);
                    user.put("colorEndDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime()));
                }
            }
            JSONObject row = Boards.newPost(server, call, user).put("color", color.toUpperCase())
                    .put("colorEndDate", user.optString("colorEndDate"))
                    .put("showProfilePhotoYN", call.json.optString("showProfilePhotoYN", "N"));
            server.table("talks").add(row);
            return BackendServer.success().put("choco", user.optInt("choco"));
        });

        server.on("talk/delete", call -> {
            JSONObject user = call.user(server);
            return user == null ? Boards.signedOut() : Boards.delete(server.table("talks"), call, user);
        });

        server.on("talk/report", call -> {
            JSONObject user = call.user(server);
            return user == null ? Boards.signedOut() : Boards.report(server, call, user, "talk");
        });

        server.on("talk/unseal", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            if (!user.optBoolean("talkUnsealed")) {
                if (!Boards.charge(user, UNSEAL_CHOCO)) {
                    return BackendServer.failure("failure", "초코가 부족합니다.").put("choco", user.optInt("choco"));
                }
                user.put("talkUnsealed", true);
            }
            return BackendServer.success().put("choco", user.optInt("choco"));
        });

        server.on("talk/getColorStatus", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            String end = user.optString("colorEndDate");
            boolean has = BackendServer.now().compareTo(end) <= 0;
            return BackendServer.success().put("hasColor", has).put("endDate", has ? end : "");
        });

        server.on("talk/getLastContent", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            JSONObject last = Boards.lastOwn(server.table("talks"), user, null, null);
            JSONObject reply = BackendServer.success();
            for (String key : new String[]{"content", "color", "photoYN", "photo", "showProfilePhotoYN"}) {
                if (last != null) reply.put(key, last.optString(key));
            }
            return reply;
        });
    }
}
