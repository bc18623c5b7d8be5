package kr.co.dratavik.app.certification.model;

import org.json.JSONObject;

/**
 * A mobile-number certification as the server keeps it. id -1 means there is none yet (the reply
 * carried no certification object).
 */
public class Certification {
    public int id = -1;
    public String status = "";
    public String mobile = "";
    public String certifiedDate = "";
    public boolean autoSend = false;

    public Certification(JSONObject json) {
        if (json == null) return;
        id = json.optInt("id", id);
        status = json.optString("status", status);
        mobile = json.optString("mobile", mobile);
        certifiedDate = json.optString("certifiedDate", certifiedDate);
        autoSend = json.optBoolean("autoSend", autoSend);
    }
}
