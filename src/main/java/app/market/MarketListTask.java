/*
 * Loads a page of market posts near a location into a shared MarketList. doInBackground sends the
 * list type and coordinates, plus the last index seen for later pages. onPostExecute parses the
 * markets array and replaces the list on the first page or extends it on later ones, counting the
 * items it adds. It then calls the callback, which reads isLoaded and getCount.
 */
package app.market;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;

import callback.TaskCallback;

import network.HttpRequest;
import network.PayloadCipher;

import marketlist.MarketList;

import kr.co.dratavik.app.market.model.Market;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketListTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final MarketList marketList;
    private final String type;
    /**
     * 0 means the first page: the list is cleared and no lastIdx is sent. A positive value asks
     * for the page after that index and keeps the existing items. A negative value neither clears
     * the list nor is sent.
     */
    private final int lastIdx;
    private final double latitude;
    private final double longitude;
    private final TaskCallback<MarketListTask> callback;

    private boolean loaded = false;
    /**
     * Counts only the items this task added, not the list's total size; for example, a second page
     * of 10 on top of 20 existing items gives 10.
     */
    private int count = 0;

    public MarketListTask(Context context, MarketList marketList, String type, int lastIdx, double latitude, double longitude, TaskCallback<MarketListTask> callback) {
        this.context = context;
        this.marketList = marketList;
        this.type = type;
        this.lastIdx = lastIdx;
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            JSONObject json = new JSONObject(s);
            if (json.getString("result").equals("success")) {
                JSONArray marketArray = json.getJSONArray("markets");
                // Clearing happens only after the markets array has been read, so a reply without
                // that array leaves the old list as it was.
                if (this.lastIdx == 0) {
                    this.marketList.clear();
                }

                // If a Market fails to build partway through, the items already added stay in the
                // list and in count, while loaded stays false.
                for(int idx = 0; idx < marketArray.length(); idx++) {
                    JSONObject obj = marketArray.getJSONObject(idx);
                    Market market = new Market(obj);
                    this.marketList.add(market);
                    this.count++;
                }

                loaded = true;
            } else {
                if (json.has("msg")) {
                    Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.context, "게시물을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // A null response from a failed request or unreadable JSON ends here with the generic
            // error toast.
            Toast.makeText(this.context, "게시물을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }

        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "market");
            json.put("actionType", "list");
            json.put("type", this.type);
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
            if (this.lastIdx > 0) {
                json.put("lastIdx", this.lastIdx);
            }

            PayloadCipher cipher = new PayloadCipher(AppConfig.token);
            String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
            HttpRequest request = new HttpRequest(this.context);
            request.setUrl("https://app.market-board.example/");
            request.setCookieDomain(".market-board.example");
            request.setSecure(true);
            request.addParam("v", payload);
            request.execute();
            return request.getResponse();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
