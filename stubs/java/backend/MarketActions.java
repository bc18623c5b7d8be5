/*
 * Part of the backend stand-in (see BackendServer): the market board — list by category, write,
 * delete, last content.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MarketActions {

    static void register(final BackendServer server) {

        // Pages by offset: "lastIdx" is the number of posts the app already holds.
        server.on("market/list", call -> {
            if (call.user(server) == null) return Boards.signedOut();
            String type = call.json.optString("type", "all");
            int skip = call.json.optInt("lastIdx", 0);
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject row : BackendServer.newestFirst(server.table("markets"))) {
                if (!type.equals("all") && !type.equals(row.optString("category"))) continue;
                if (skip-- > 0) continue;
                if (page.size() >= server.settings.optInt("marketListCnt", 20)) break;
                page.add(Boards.item(server, row));
            }
            return BackendServer.success().put("markets", BackendServer.array(page));
        });

        server.on("market/write", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            server.table("markets").add(Boards.newPost(server, call, user).put("category", call.json.optString("category", "etc")));
            return BackendServer.success();
        });

        server.on("market/delete", call -> {
            JSONObject user = call.user(server);
            return user == null ? Boards.signedOut() : Boards.delete(server.table("markets"), call, user);
        });

        server.on("market/getLastContent", call -> {
            JSONObject user = call.user(server);
            if (user == null) return Boards.signedOut();
            JSONObject last = Boards.lastOwn(server.table("markets"), user, "category", call.json.optString("category", null));
            return BackendServer.success().put("content", last == null ? "" : last.optString("content"));
        });
    }
}
