/*
 * Part of the backend stand-in (see BackendServer): the chat relay ChatStore and the message
 * screen talk to (send, receive, delete, deleteAll, getConsultInfo, getChatLog, report). Messages
 * wait in "messages" until their recipient receives them; a deleted conversation is kept in
 * "closedChats" so the other side's sends are refused.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class ChatActions {

    static void register(final BackendServer server) {

        server.on("chat/send", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            String me = user.getString("id");
            String targetId = call.json.optString("targetid");
            String consultYN = call.json.optString("consultYN", "N");
            int consultIdx = call.json.optInt("consultIdx", 0);
            JSONObject target = server.users.get(targetId);
            if (target == null || target.optBoolean("deleted")) {
                return BackendServer.failure("failure", "존재하지 않는 회원입니다.");
            }
            if (targetId.equals(me)) {
                return BackendServer.failure("failure", "자기 자신에게는 쪽지를 보낼 수 없습니다.");
            }
            if (closed(server, targetId, me, consultYN, consultIdx)) {
                return BackendServer.failure("close", "상대방이 삭제한 쪽지입니다.").put("choco", user.optInt("choco"));
            }
            String msgType = call.json.optString("msgType");
            int price = server.settings.optInt(msgType.equals("theme") ? "messageThemeChoco" : "messageChoco");
            JSONObject consult = consultYN.equals("Y") ? consult(server, consultIdx) : null;
            if (consult != null && consult.optString("userid").equals(me)) {
                price = 0;
            } else if (consult != null) {
                price = consult.optInt("choco");
            }
            if (user.optInt("choco") < price) {
                return BackendServer.failure("charge", "초코가 부족하여 쪽지를 보낼 수 없습니다.").put("choco", user.optInt("choco"));
            }
            String msg = BackendServer.decoded(call.json, "msg");
            JSONObject reply = BackendServer.success();
            if (msgType.equals("photo")) {
                if (!call.files.containsKey("img")) {
                    return BackendServer.failure("failure", "사진이 없습니다.").put("choco", user.optInt("choco"));
                }
                msg = server.storeFile(call.files.get("img"), call.fileNames.get("img"));
                reply.put("photo", msg);
            }
            user.put("choco", user.optInt("choco") - price);
            if (consult != null && price > 0) {
                JSONObject author = server.users.get(consult.optString("userid"));
                if (author != null) {
                    author.put("choco", author.optInt("choco") + price);
                }
                if (!partners(server, me).contains(consult.optString("userid") + "|Y|" + consultIdx)) {
                    consult.put("joinCnt", consult.optInt("joinCnt") + 1);
                }
            }
            // A new message from the one who closed the conversation opens it again.
            Iterator<JSONObject> rows = server.table("closedChats").iterator();
            while (rows.hasNext()) {
                if (same(rows.next(), me, targetId, consultYN, consultIdx)) {
                    rows.remove();
                }
            }
            JSONObject message = new JSONObject().put("idx", server.nextId()).put("to", targetId).put("userid", me)
                    .put("nickname", user.optString("nickname")).put("sex", user.optString("sex"))
                    .put("birthYear", user.optInt("birthYear")).put("photoYN", user.optString("photoYN", "N"))
                    .put("distance", call.json.optString("distance"))
                    .put("msgType", Arrays.asList("photo", "gift", "notification").contains(msgType) ? msgType : "text")
                    .put("msg", msg).put("regDate", BackendServer.now())
                    .put("consultYN", consultYN).put("consultIdx", consultIdx).put("delivered", false);
            server.table("messages").add(message);
            return reply.put("choco", user.optInt("choco"));
        });

        server.on("chat/receive", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            JSONArray messages = new JSONArray();
            for (JSONObject row : server.table("messages")) {
                if (row.getString("to").equals(user.getString("id")) && !row.getBoolean("delivered")) {
                    row.put("delivered", true);
                    JSONObject item = BackendServer.copy(row);
                    item.remove("to");
                    item.remove("delivered");
                    messages.put(item);
                }
            }
            return BackendServer.success().put("messages", messages);
        });

        server.on("chat/delete", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            close(server, user.getString("id"), call.json.optString("targetid"), call.json.optString("consultYN", "N"),
                    call.json.optInt("consultIdx", 0));
            return BackendServer.success();
        });

        server.on("chat/deleteAll", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            List<String> friends = Arrays.asList(call.json.optString("friendList").split("///"));
            for (String partner : partners(server, user.getString("id"))) {
                String[] key = partner.split("\\|");
                if (!friends.contains(key[0])) {
                    close(server, user.getString("id"), key[0], key[1], Integer.parseInt(key[2]));
                }
            }
            return BackendServer.success();
        });

        server.on("chat/getConsultInfo", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            JSONObject consult = call.json.optString("consultYN").equals("Y") ? consult(server, call.json.optInt("consultIdx")) : null;
            if (consult == null || consult.optString("userid").equals(user.getString("id"))) {
                return BackendServer.success().put("msg", "");
            }
            return BackendServer.success().put("msg", "컨설요금 " + consult.optInt("choco") + "초코/쪽지");
        });

        server.on("chat/getChatLog", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            if (closed(server, call.json.optString("targetid"), user.getString("id"), call.json.optString("consultYN", "N"),
                    call.json.optInt("consultIdx", 0))) {
                return new JSONObject().put("result", "close").put("msg", "상대방이 대화를 종료하여 쪽지를 보낼 수 없습니다.");
            }
            return BackendServer.success();
        });

        server.on("chat/report", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            server.table("reports").add(new JSONObject().put("idx", server.nextId()).put("type", "chat")
                    .put("userid", user.getString("id")).put("targetid", call.json.optString("targetid"))
                    .put("content", BackendServer.decoded(call.json, "msg")).put("date", BackendServer.now()));
            return BackendServer.success();
        });
    }

    private static boolean same(JSONObject row, String owner, String target, String consultYN, int consultIdx) {
        return row.optString("owner").equals(owner) && row.optString("target").equals(target)
                && row.optString("consultYN").equals(consultYN) && row.optInt("consultIdx") == consultIdx;
    }

    /** Whether owner deleted the conversation with target. */
    private static boolean closed(BackendServer server, String owner, String target, String consultYN, int consultIdx) {
        for (JSONObject row : server.table("closedChats")) {
            if (same(row, owner, target, consultYN, consultIdx)) {
                return true;
            }
        }
        return false;
    }

    /** Closes owner's conversation with target and drops what target sent there that owner hasn't received. */
    private static void close(BackendServer server, String owner, String target, String consultYN, int consultIdx) throws Exception {
        if (!closed(server, owner, target, consultYN, consultIdx)) {
            server.table("closedChats").add(new JSONObject().put("owner", owner).put("target", target)
                    .put("consultYN", consultYN).put("consultIdx", consultIdx));
        }
        Iterator<JSONObject> rows = server.table("messages").iterator();
        while (rows.hasNext()) {
            JSONObject row = rows.next();
            if (row.getString("to").equals(owner) && row.getString("userid").equals(target) && !row.getBoolean("delivered")
                    && row.getString("consultYN").equals(consultYN) && row.getInt("consultIdx") == consultIdx) {
                rows.remove();
            }
        }
    }

    /** The conversations a member has, as "partner|consultYN|consultIdx". */
    private static List<String> partners(BackendServer server, String me) {
        List<String> keys = new java.util.ArrayList<>();
        for (JSONObject row : server.table("messages")) {
            String partner = row.optString("userid").equals(me) ? row.optString("to")
                    : row.optString("to").equals(me) ? row.optString("userid") : null;
            String key = partner + "|" + row.optString("consultYN") + "|" + row.optInt("consultIdx");
            if (partner != null && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The consult board post a consult conversation is about (its author takes the fee), or null. */
    private static JSONObject consult(BackendServer server, int idx) {
        for (JSONObject row : server.table("consults")) {
            if (row.optInt("idx") == idx) {
                return row;
            }
        }
        return null;
    }
}
