/*
 * Part of the backend stand-in (see BackendServer): the consult board — the seal every member pays
 * once to lift, list by type, write (with the per-message fee), delete, report, last content.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ConsultActions {

    /** What unsealing the consult board costs. */
    static final int UNSEAL_CHOCO = 30;

    static void register(final BackendServer server) {

        server.on("consult/isSealed", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            return BackendServer.success().put("isSealed", !user.optBoolean("consultUnsealed"));
        });

        server.on("consult/unseal", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            if (!user.optBoolean("consultUnsealed")) {
                if (!Boards.charge(user, UNSEAL_CHOCO)) {
                    return BackendServer.failure("failure", "초코가 부족합니다.").put("choco", user.optInt("choco"));
                }
                user.put("consultUnsealed", true);
            }
            return BackendServer.success().put("choco", user.optInt("choco"));
        });

        // Pages by offset: "limit" is the number of consults the app already holds.
        server.on("consult/list", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            if (!user.optBoolean("consultUnsealed")) return BackendServer.failure("failure", "봉인을 해제해야 볼 수 있습니다.");
            String type = call.json.optString("type", "best");
            List<JSONObject> rows = BackendServer.newestFirst(server.table("consults"));
            if (type.equals("best")) {
                rows.sort((a, b) -> b.optInt("joinCnt") != a.optInt("joinCnt") ? b.optInt("joinCnt") - a.optInt("joinCnt")
                        : b.optInt("choco") - a.optInt("choco"));
            }
            int skip = call.json.optInt("limit", 0);
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject row : rows) {
                JSONObject item = Boards.item(server, row);
                if ((type.equals("F") || type.equals("M")) && !type.equals(item.optString("sex"))) continue;
                if (type.equals("my") && !row.optString("userid").equals(user.getString("id"))) continue;
                if (skip-- > 0) continue;
                if (page.size() >= server.settings.optInt("consultListCnt", 20)) break;
                page.add(item);
            }
            return BackendServer.success().put("consults", BackendServer.array(page));
        });

        server.on("consult/write", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            int fee = call.json.optInt("choco");
            if (fee < 1 || fee > 100) return BackendServer.failure("failure", "요금은 1~100초코입니다.").put("choco", user.optInt("choco"));
            server.table("consults").add(Boards.newPost(server, call, user).put("choco", fee).put("joinCnt", 0)
                    .put("certYN", user.optString("certYN", "N"))
                    .put("showProfilePhotoYN", call.json.optString("showProfilePhotoYN", "N")));
            return BackendServer.success().put("choco", user.optInt("choco"));
        });

        server.on("consult/delete", call -> {
            JSONObject user = call.user(server);
            return user == null ? Boards.signedOut() : Boards.delete(server.table("consults"), call, user);
        });

        server.on("consult/report", call -> {
            JSONObject user = call.user(server);
            return user == null ? Boards.signedOut() : Boards.report(server, call, user, "consult");
        });

        server.on("consult/getLastContent", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            JSONObject last = Boards.lastOwn(server.table("consults"), user, null, null);
            JSONObject reply = BackendServer.success();
            for (String key : new String[]{"content", "choco", "photoYN", "photo", "showProfilePhotoYN"}) {
                if (last != null) reply.put(key, last.get(key));
            }
            return reply;
        });
    }
}
