/*
 * Part of the backend stand-in (see BackendServer): setup, login, referrer, withdraw, and the
 * device's answer to a push with a one-time code.
 */
package backend;

import org.json.JSONObject;


class AccountActions {

    static void register(final BackendServer server) {

        server.on("setup", call -> {
            call.session = server.newSession();
            JSONObject reply = BackendServer.copy(server.settings);
            String images = "http://" + call.host + "/image?file=";
            for (String key : new String[]{"profileImgUrl", "profileSubImgUrl", "talkImgUrl", "marketImgUrl", "consultImgUrl", "themeImgUrl", "chatImgUrl"}) {
                reply.put(key, images);
            }
            reply.put("token", call.session.token);
            reply.put("timeInMillis", System.currentTimeMillis());
            return reply;
        });

        server.on("referrer", call -> {
            JSONObject row = new JSONObject();
            for (String key : new String[]{"deviceId", "email", "type", "referrer", "version"}) {
                row.put(key, call.json.opt(key));
            }
            server.table("referrers").add(row);
            return BackendServer.success();
        });

        server.on("login", call -> {
            if (call.session == null) {
                return BackendServer.failure("failure", "세션이 없습니다.");
            }
            String deviceId = call.json.optString("deviceId");
            JSONObject user = null;
            for (JSONObject candidate : server.users.values()) {
                if (deviceId.equals(candidate.optString("deviceId")) && !candidate.optBoolean("deleted")) {
                    user = candidate;
                }
            }
            if (user == null) {
                user = new JSONObject().put("id", "u" + server.nextId()).put("deviceId", deviceId).put("choco", server.signupChoco)
                        .put("nickname", "").put("sex", "").put("birthYear", 0).put("intro", "");
                server.users.put(user.getString("id"), user);
            }
            call.session.userId = user.getString("id");
            if (user.optBoolean("blocked")) {
                return BackendServer.failure("block", "이용이 정지된 계정입니다.");
            }
            for (String key : new String[]{"email", "mobile", "latitude", "longitude"}) {
                if (call.json.has(key)) {
                    user.put(key, call.json.get(key));
                }
            }
            user.put("registId", call.params.get("registId"));
            if (user.optString("nickname").isEmpty() || user.optString("sex").isEmpty() || user.optInt("birthYear") == 0) {
                return new JSONObject().put("result", "profile");
            }
            JSONObject reply = BackendServer.publicUser(user);
            reply.put("result", "success").put("choco", user.optInt("choco"));
            reply.put("isShowTalkWriteActivity", server.settings.optBoolean("isShowTalkWriteActivity"))
                    .put("isShowTalkEventDialog", server.settings.optBoolean("isShowTalkEventDialog"));
            return reply;
        });

        // Withdraws the signed-in member: a later login from the same device starts a new member.
        server.on("withdraw/withdraw", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            user.put("deleted", true);
            call.session.userId = null;
            return BackendServer.success();
        });

        // The device answers a push that carried a one-time code; the answer is recorded for the member.
        server.on("appDeviceConfirm", call -> {
            JSONObject user = server.users.get(call.params.get("userid"));
            if (user == null) {
                return BackendServer.failure("failure", "회원 정보가 없습니다.");
            }
            server.table("deviceConfirms").add(new JSONObject().put("userid", user.getString("id"))
                    .put("otp", call.params.get("otp")).put("date", BackendServer.now()));
            return BackendServer.success();
        });
    }
}
