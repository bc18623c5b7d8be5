/*
 * Builds one report from a JSONObject. Each field starts as an empty string, and optString keeps
 * that default when the key is missing.
 */
package app.report.model;

import org.json.JSONObject;

/**
 * One report the member filed: the reported member's nickname and gender, what was reported
 * (profile, talk, consult, chat...), when, the reason given and the outcome.
 */
public class ReportItem {
    public String gender = "";
    public String type = "";
    public String nickname = "";
    public String date = "";
    public String content = "";
    public String result = "";

    /**
     * json must be non-null; values are read once here and never refreshed.
     */
    public ReportItem(JSONObject json) {
        gender = json.optString("gender", gender);
        type = json.optString("type", type);
        nickname = json.optString("nickname", nickname);
        date = json.optString("date", date);
        content = json.optString("content", content);
        result = json.optString("result", result);
    }
}
