/*
 * Part of the backend stand-in (see BackendServer): theme posts, their reactions and replies.
 * Tables: themes, theme_reactions (user, idx, kind like|hate), theme_replies, reports.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ThemeActions {

    static void register(final BackendServer server) {

        server.on("theme/list", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String type = BackendServer.decoded(call.json, "type");
            int lastIdx = call.json.optInt("lastIdx", 0);
            int page = server.settings.optInt("themeListCnt", 20);
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject row : BackendServer.newestFirst(server.table("themes"))) {
                if (items.size() == page) break;
                if (lastIdx > 0 && row.getInt("idx") >= lastIdx) continue;
                boolean shown;
                if (type.equals("전체")) shown = true;
                else if (type.equals("인기")) shown = count(server, row.getInt("idx"), "like") > 0;
                else if (type.equals("MY")) shown = row.getString("userid").equals(me.getString("id"));
                else shown = row.getString("theme").equals(type);
                if (shown) items.add(item(server, row, me));
            }
            return BackendServer.success().put("items", BackendServer.array(items));
        });

        server.on("theme/get", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            JSONObject row = Boards.find(server.table("themes"), call.json.optInt("idx"));
            if (row == null) return BackendServer.failure("failure", "삭제된 게시물입니다.");
            return BackendServer.success().put("item", item(server, row, me));
        });

        server.on("theme/view", call -> {
            JSONObject row = Boards.find(server.table("themes"), call.json.optInt("idx"));
            if (row == null) return BackendServer.failure("failure", "삭제된 게시물입니다.");
            row.put("viewCnt", row.optInt("viewCnt") + 1);
            return BackendServer.success().put("viewCnt", row.getInt("viewCnt"));
        });

        server.on("theme/write", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String content = BackendServer.decoded(call.json, "content");
            if (content.trim().isEmpty()) return BackendServer.failure("failure", "내용을 입력해주세요.");
            int idx = call.json.optInt("idx", 0);
            JSONObject row;
            if (idx <= 0) {
                row = new JSONObject().put("idx", server.nextId()).put("userid", me.getString("id"))
                        .put("viewCnt", 0).put("replyCnt", 0).put("regDate", BackendServer.now());
            } else {
                row = Boards.find(server.table("themes"), idx);
                if (row == null) return BackendServer.failure("failure", "삭제된 게시물입니다.");
                if (!row.getString("userid").equals(me.getString("id"))) {
                    return BackendServer.failure("failure", "본인의 게시물만 수정할 수 있습니다.");
                }
            }
            // Photos kept from the post travel as plain photoN fields, new ones as photoN files.
            List<String> photos = new ArrayList<>();
            for (int i = 0; call.params.containsKey("photo" + i); i++) photos.add(call.params.get("photo" + i));
            for (int i = 0; call.files.containsKey("photo" + i); i++) {
                photos.add(server.storeFile(call.files.get("photo" + i), call.fileNames.get("photo" + i)));
            }
            row.put("theme", BackendServer.decoded(call.json, "theme")).put("content", content)
                    .put("latitude", call.json.optDouble("latitude", 0)).put("longitude", call.json.optDouble("longitude", 0))
                    .put("photoYN", photos.isEmpty() ? "N" : "Y").put("photo", String.join("|", photos))
                    .put("photoConfirmYN", "Y").put("photoDate", BackendServer.now());
            if (idx <= 0) server.table("themes").add(row);
            return BackendServer.success().put("choco", me.optInt("choco"));
        });

        server.on("theme/delete", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            JSONObject row = Boards.find(server.table("themes"), call.json.optInt("idx"));
            if (row == null) return BackendServer.failure("failure", "삭제된 게시물입니다.");
            if (!row.getString("userid").equals(me.getString("id"))) {
                return BackendServer.failure("failure", "본인의 게시물만 삭제할 수 있습니다.");
            }
            server.table("themes").remove(row);
            server.table("theme_replies").removeIf(reply -> reply.optInt("pIdx") == row.optInt("idx"));
            return BackendServer.success();
        });

        server.on("theme/report", call -> report(server, call, "theme"));
        server.on("theme/replyReport", call -> report(server, call, "themeReply"));

        server.on("theme/updateTag", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            int idx = call.json.optInt("idx");
            if (Boards.find(server.table("themes"), idx) == null) return BackendServer.failure("failure", "삭제된 게시물입니다.");
            String type = call.json.optString("type");
            if (!type.matches("like|unlike|hate|unhate")) return BackendServer.failure("failure", "잘못된 요청입니다.");
            // One reaction per member and post: a like replaces a hate and the other way round.
            server.table("theme_reactions").removeIf(r -> r.optInt("idx") == idx && r.optString("user").equals(me.optString("id")));
            if (type.equals("like") || type.equals("hate")) {
                server.table("theme_reactions").add(new JSONObject().put("idx", idx).put("user", me.getString("id")).put("kind", type));
            }
            return BackendServer.success().put("likeCnt", count(server, idx, "like")).put("hateCnt", count(server, idx, "hate"))
                    .put("isLike", type.equals("like")).put("isHate", type.equals("hate"));
        });

        server.on("theme/replyList", call -> {
            int idx = call.json.optInt("idx");
            List<JSONObject> items = new ArrayList<>();
            // Display order: each root, then the replies of its group by idx.
            for (JSONObject root : server.table("theme_replies")) {
                if (root.optInt("pIdx") != idx || root.optInt("depth") != 0) continue;
                for (JSONObject reply : server.table("theme_replies")) {
                    if (reply.optInt("pIdx") == idx && reply.optInt("cPIdx") == root.optInt("idx")) {
                        JSONObject out = Boards.item(server, reply);
                        JSONObject target = server.users.get(reply.optString("targetid"));
                        if (target != null) out.put("targetUser", BackendServer.publicUser(target));
                        items.add(out);
                    }
                }
            }
            return BackendServer.success().put("items", BackendServer.array(items));
        });

        server.on("theme/replyWrite", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String content = BackendServer.decoded(call.json, "content");
            if (content.trim().isEmpty()) return BackendServer.failure("failure", "내용을 입력해주세요.");
            int idx = call.json.optInt("idx", 0);
            if (idx > 0) {
                JSONObject reply = Boards.find(server.table("theme_replies"), idx);
                if (reply == null) return BackendServer.failure("failure", "삭제된 댓글입니다.");
                if (!reply.getString("userid").equals(me.getString("id"))) {
                    return BackendServer.failure("failure", "본인의 댓글만 수정할 수 있습니다.");
                }
                reply.put("content", content);
                return BackendServer.success().put("choco", me.optInt("choco"));
            }
            JSONObject theme = Boards.find(server.table("themes"), call.json.optInt("pIdx"));
            if (theme == null) return BackendServer.failure("failure", "삭제된 게시물입니다.");
            JSONObject reply = new JSONObject().put("idx", server.nextId()).put("pIdx", theme.getInt("idx"))
                    .put("userid", me.getString("id")).put("targetid", "").put("content", content)
                    .put("latitude", call.json.optDouble("latitude", 0)).put("longitude", call.json.optDouble("longitude", 0))
                    .put("regDate", BackendServer.now());
            if (call.json.has("cPIdx")) {
                JSONObject parent = Boards.find(server.table("theme_replies"), call.json.getInt("cPIdx"));
                if (parent == null || parent.optInt("pIdx") != theme.getInt("idx")) {
                    return BackendServer.failure("failure", "삭제된 댓글입니다.");
                }
                if (parent.optInt("depth") == 0) {
                    reply.put("depth", 1).put("cPIdx", parent.getInt("idx"));
                } else {
                    reply.put("depth", 2).put("cPIdx", parent.getInt("cPIdx")).put("targetid", parent.getString("userid"));
                }
            } else {
                reply.put("depth", 0).put("cPIdx", reply.getInt("idx"));
            }
            // Replying costs the reply price, except on one's own post.
            if (!theme.getString("userid").equals(me.getString("id"))) {
                int price = server.settings.optInt("themeReplyChoco");
                if (me.optInt("choco") < price) {
                    return BackendServer.failure("charge", "초코가 부족합니다.").put("choco", me.optInt("choco"));
                }
                me.put("choco", me.optInt("choco") - price);
            }
            server.table("theme_replies").add(reply);
            theme.put("replyCnt", theme.optInt("replyCnt") + 1);
            return BackendServer.success().put("choco", me.optInt("choco"));
        });

        server.on("theme/replyDelete", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            JSONObject reply = Boards.find(server.table("theme_replies"), call.json.optInt("idx"));
            if (reply == null) return BackendServer.failure("failure", "삭제된 댓글입니다.");
            if (!reply.getString("userid").equals(me.getString("id"))) {
                return BackendServer.failure("failure", "본인의 댓글만 삭제할 수 있습니다.");
            }
            // A root takes the replies of its group with it.
            List<JSONObject> gone = new ArrayList<>();
            for (JSONObject row : server.table("theme_replies")) {
                if (row == reply || (reply.optInt("depth") == 0 && row.optInt("cPIdx") == reply.getInt("idx"))) gone.add(row);
            }
            server.table("theme_replies").removeAll(gone);
            JSONObject theme = Boards.find(server.table("themes"), reply.optInt("pIdx"));
            if (theme != null) theme.put("replyCnt", Math.max(0, theme.optInt("replyCnt") - gone.size()));
            return BackendServer.success();
        });
    }

    private static int count(BackendServer server, int idx, String kind) {
        int n = 0;
        for (JSONObject r : server.table("theme_reactions")) {
            if (r.optInt("idx") == idx && r.optString("kind").equals(kind)) n++;
        }
        return n;
    }

    private static boolean reacted(BackendServer server, int idx, JSONObject me, String kind) {
        for (JSONObject r : server.table("theme_reactions")) {
            if (r.optInt("idx") == idx && r.optString("kind").equals(kind) && r.optString("user").equals(me.optString("id"))) return true;
        }
        return false;
    }

    private static JSONObject item(BackendServer server, JSONObject row, JSONObject me) throws Exception {
        JSONObject out = Boards.item(server, row);
        int idx = row.getInt("idx");
        return out.put("likeCnt", count(server, idx, "like")).put("hateCnt", count(server, idx, "hate"))
                .put("isLike", reacted(server, idx, me, "like")).put("isHate", reacted(server, idx, me, "hate"));
    }

    /** Reports keep who filed them, on whom and why; the member's report list reads them back. */
    static JSONObject report(BackendServer server, BackendServer.Call call, String type) throws Exception {
        JSONObject me = call.user(server);
        if (me == null) return Boards.signedOut();
        String targetId = call.json.optString("targetid");
        if (!server.users.containsKey(targetId)) return BackendServer.failure("failure", "신고 대상이 없습니다.");
        return Boards.report(server, call, me, type);
    }
}
