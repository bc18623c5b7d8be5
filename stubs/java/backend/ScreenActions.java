/*
 * Part of the backend stand-in (see BackendServer): the requests the point withdrawal screen and
 * the uploader screen send themselves (pointOut/request, appUpload). Withdrawal requests are kept
 * in "pointOuts" with the ID-card copy stored as an upload; the amount is taken from the balance.
 */
package backend;

import org.json.JSONObject;

class ScreenActions {

    static void register(final BackendServer server) {

        server.on("pointOut/request", call -> {
            JSONObject user = call.user(server);
            if (user == null) {
                return BackendServer.failure("failure", "로그인이 필요합니다.");
            }
            int outChoco = call.json.optInt("outChoco");
            String bank = BackendServer.decoded(call.json, "bank");
            String account = call.json.optString("account").trim();
            String username = BackendServer.decoded(call.json, "username").trim();
            String jumincode = call.json.optString("jumincode");
            if (outChoco <= 0) {
                return BackendServer.failure("failure", "출금하실 금액을 선택해주세요.");
            }
            if (bank.isEmpty() || account.isEmpty() || username.isEmpty()) {
                return BackendServer.failure("failure", "은행, 계좌번호, 예금주를 입력해주세요.");
            }
            if (!jumincode.matches("\\d{13}")) {
                return BackendServer.failure("failure", "주민등록번호를 정확히 입력해주세요.");
            }
            if (!call.files.containsKey("img")) {
                return BackendServer.failure("failure", "신분증 사본을 첨부해주세요.");
            }
            if (user.optInt("choco") < outChoco) {
                return BackendServer.failure("failure", "초코가 부족하여 출금 신청을 할 수 없습니다.").put("choco", user.optInt("choco"));
            }
            user.put("choco", user.optInt("choco") - outChoco);
            server.table("pointOuts").add(new JSONObject().put("idx", server.nextId()).put("userid", user.getString("id"))
                    .put("outChoco", outChoco).put("price", outChoco * 10).put("bank", bank).put("account", account)
                    .put("username", username).put("jumincode", jumincode)
                    .put("idCard", server.storeFile(call.files.get("img"), call.fileNames.get("img")))
                    .put("date", BackendServer.now()));
            return BackendServer.success().put("msg", "출금 신청이 완료되었습니다.").put("choco", user.optInt("choco"));
        });

        // The uploader sends no session cookie; it reads the reply as text: the stored name, or "error".
        server.on("appUpload", call -> {
            if (!call.files.containsKey("uploadedfile")) {
                return "error";
            }
            return server.storeFile(call.files.get("uploadedfile"), System.currentTimeMillis() + "_" + call.fileNames.get("uploadedfile"));
        });
    }
}
