/*
 * Part of the backend stand-in (see BackendServer): mobile-number certification by a one-time code.
 * The SMS the real service would send is recorded in table "sms" ({mobile, text}); the code stands
 * in its text inside [...], as the app's SMS reader expects. Setting "requireMobileCert" (false by
 * default) makes uncertified members go through certification.
 */
package backend;

import org.json.JSONObject;

import java.security.SecureRandom;

class CertificationActions {

    private static final SecureRandom random = new SecureRandom();

    static void register(final BackendServer server) {

        server.on("certification/check", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            JSONObject latest = latest(server, me);
            JSONObject reply;
            if (!server.settings.optBoolean("requireMobileCert") || me.optBoolean("mobileCertified")) {
                reply = BackendServer.success();
            } else {
                reply = new JSONObject().put("result", "request").put("userMobile", me.optString("mobile"));
            }
            if (latest != null) reply.put("certification", shown(latest));
            return reply;
        });

        server.on("certification/send", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String mobile = call.json.optString("mobile").replaceAll("[^0-9]", "");
            if (!mobile.matches("01[0-9]{8,9}")) return BackendServer.failure("failure", "휴대폰 번호를 확인해주세요.");
            String otp = String.format("%06d", random.nextInt(1000000));
            JSONObject row = new JSONObject().put("id", server.nextId()).put("userid", me.getString("id")).put("mobile", mobile)
                    .put("status", "ready").put("otp", otp).put("autoSend", false).put("certifiedDate", "");
            server.table("certifications").add(row);
            server.table("sms").add(new JSONObject().put("mobile", mobile)
                    .put("text", "<#> [" + otp + "] 인증번호를 입력해주세요.\n" + call.json.optString("signature")));
            return BackendServer.success().put("msg", "인증번호를 발송하였습니다.").put("certification", shown(row));
        });

        server.on("certification/auth", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String otp = call.json.optString("otp").trim();
            if (otp.isEmpty()) return BackendServer.failure("empty", "인증번호를 입력해주세요.");
            JSONObject row = null;
            for (JSONObject candidate : server.table("certifications")) {
                if (candidate.optInt("id") == call.json.optInt("idx") && candidate.optString("userid").equals(me.getString("id"))) row = candidate;
            }
            // Only the newest code sent to the member counts.
            if (row == null || row != latest(server, me) || !row.optString("status").equals("ready") || !otp.equals(row.optString("otp"))) {
                return BackendServer.failure("invalid", "인증번호가 올바르지 않습니다.");
            }
            row.put("status", "success").put("certifiedDate", BackendServer.now());
            me.put("mobile", row.getString("mobile")).put("mobileCertified", true);
            return BackendServer.success().put("msg", "인증이 완료되었습니다.").put("certification", shown(row));
        });
    }

    private static JSONObject latest(BackendServer server, JSONObject me) {
        JSONObject latest = null;
        for (JSONObject row : server.table("certifications")) {
            if (row.optString("userid").equals(me.optString("id"))) latest = row;
        }
        return latest;
    }

    /** The certification as the app sees it: without the code. */
    private static JSONObject shown(JSONObject row) throws Exception {
        JSONObject out = BackendServer.copy(row);
        out.remove("otp");
        out.remove("userid");
        return out;
    }
}
