/*
 * Keeps a local SQLite copy of chat rooms and their messages in step with a remote chat service,
 * and offers receive, send, read-marking, listing and deletion over it. Rooms live in the chatList
 * table, matched by counterpart user id, consultYN and consultIdx, each with an unread counter;
 * messages live in chatInfo and point to their room through pIdx. Each server call builds a small
 * JSON action, encrypts it with AppConfig.token, encodes it, posts it as the single parameter v
 * and returns the raw response or null; the public methods parse the result field into a numeric
 * ApiResult code and message. Stored messages are always written room first, then message, because
 * the message row needs the room index. The instance methods do their network work on the calling
 * thread, while sendMessageAsync, loadConsultInfo and loadChatLog wrap that work in AsyncTask and
 * report back through callbacks.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chatstore.ChatDatabaseManager;
import config.AppConfig;
import app.model.ApiResult;
import app.model.MessageList;
import network.HttpRequest;
import network.PayloadCipher;
import app.payment.PointFetchTask;
import app.utils.CommonUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.message.model.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ChatDatabaseManager, which supplies the Context and SQLiteDatabase captured in the
 * constructor; every table access in this class goes through that one database handle.
 */
public class ChatStore extends ChatDatabaseManager {

    /**
     * Process-wide shared instance; it keeps a Context for the life of the process, so the lint
     * warning about a static context is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static ChatStore instance;
    /**
     * Creates the instance on the first call only; the Context passed then is the one used from
     * then on, and the ctx argument of every later call is ignored.
     */
    public static ChatStore getInstance(Context ctx) {
        if (instance == null) instance = new ChatStore(ctx);
        return instance;
    }
    /**
     * Read once when the store is built; sendMessage compares its id against the recipient and
     * writes chocoCount from server replies.
     */
    private final UserAccount account = UserAccount.getInstance();

    private final Context context;
    private final SQLiteDatabase database;
    /**
     * Reused by getChatMessages: each call clears and refills this same list and returns it, so a
     * list returned earlier changes when the method is called again.
     */
    private MessageList messageCache;

    /**
     * Package-private so other code goes through getInstance; super(ctx) must run first because
     * getContext and getDatabase come from the parent.
     */
    ChatStore(Context ctx) {
        super(ctx);
        context = this.getContext();
        database = this.getDatabase();
    }

    /**
     * 서버로부터 메시지를 수신한다.
     */
    @NonNull
    public ApiResult receiveMessages() {
        // Codes: 20001 when the server reported success and the loop finished, 20002 when parsing
        // throws a JSONException, 20003 for a server error, any other exception or a token of the
        // wrong length.
        ApiResult result = new ApiResult();
        // Set when any stored message is a gift; the point refresh then runs once after the batch
        // rather than once per gift.
        boolean isReceiveGift = false;

        // All server calls are encrypted with AppConfig.token, so no request is made unless the key
        // has exactly 32 characters.
        if(AppConfig.token.length() == 32) {
            // On any request failure this is null, which fails when parsed below and is caught by
            // one of the handlers.
            String payload = requestReceive();
            try {
                JSONObject json = new JSONObject(payload);
                if(json.getString("result").equals("success")) {
                    JSONArray msgArr = json.getJSONArray("messages");
                    // Messages are stored one by one as they are read, so a JSONException part way
                    // through keeps the earlier ones in the database even though the result code
                    // says nothing new arrived.
                    for(int i = 0; i < msgArr.length(); i++) {
                        JSONObject msgJson = msgArr.getJSONObject(i);
                        // Entries with msgType delete are skipped and never stored locally.
                        if(msgJson.getString("msgType").equals("delete")) {
                            continue;
                        }
                        String userid = msgJson.getString("userid");
                        // Senders on the FriendManager block list are dropped before anything is
                        // written.
                        FriendManager manager = FriendManager.getInstance(context);
                        if(manager.isBlocked(userid)) {
                            continue;
                        }
                        Message message = new Message();
                        // typeOther marks the message as incoming; saveChatList uses this type to
                        // raise the room's unread counter.
                        message.setType(Message.typeOther);
                        message.setSender(msgJson.getString("userid"));
                        message.setName(msgJson.getString("nickname"));
                        message.setSex(msgJson.getString("sex"));
                        // getInt throws a JSONException for a missing or non-numeric birthYear,
                        // which ends the loop and leads to code 20002.
                        message.setBirthYear(msgJson.getInt("birthYear"));
                        message.setPhotoYn(msgJson.getString("photoYN"));
                        message.setDistance(msgJson.getString("distance"));
                        message.setMsgType(msgJson.getString("msgType"));
                        message.setMsg(msgJson.getString("msg"));
                        message.setDate(msgJson.getString("regDate"));
                        // Consult fields are optional in the payload; absent ones default to N and
                        // 0, so such a message joins the sender's room with those values.
                        message.setConsultYn(msgJson.optString("consultYN", "N"));
                        message.setConsultIdx(msgJson.optInt("consultIdx", 0));
                        // Room first: saveChatList finds or creates the chatList row and returns
                        // its idx, which must be on the message before saveChatInfo writes it as
                        // pIdx.
                        int chatIdx = this.saveChatList(message);
                        message.setRoomId(chatIdx);
                        // saveChatInfo updates the row named by the message id when that id is
                        // zero or more and inserts otherwise; the returned row idx becomes the
                        // message id.
                        int chatInfoIdx = this.saveChatInfo(message);
                        message.setId(chatInfoIdx);
                        if(message.getMsgType() != null && message.getMsgType().equals("gift")) {
                            isReceiveGift = true;
                        }
                    }
                    // Success is reported even when every entry was skipped, for example when all
                    // were deletions or came from blocked senders.
                    result.code = 20001;
                    result.message = "새로운 메세지를 수신하였습니다.";
                }
                else {
                    // A server-supplied errorMsg takes precedence over the fixed text; both
                    // branches use code 20003.
                    if(json.has("errorMsg")) {
                        result.code = 20003;
                        result.message = json.getString("errorMsg");
                    }
                    else {
                        result.code = 20003;
                        result.message = "메세지 수신 중 오류가 발생하였습니다.";
                    }
                }
            }
            catch(JSONException e) {
                // Any JSONException, including a missing field in one message entry, is reported
                // as 20002, the same code that means no new messages.
                result.code = 20002;
                result.message = "새로 도착한 메세지가 없습니다.";
            }
            catch(Exception e) {
                e.printStackTrace();
                result.code = 20003;
                result.message = "메세지 수신 중 오류가 발생하였습니다.";
            }
        }
        else {
            result.code = 20003;
            result.message = "메세지 수신 중 오류가 발생하였습니다. (t)";
        }

        // Runs after the result is built, so it also fires when a gift was stored before a later
        // parsing error; the task is started with a null listener.
        if(isReceiveGift) {
            new PointFetchTask(context, null).execute(null, null, null);
        }

        return result;
    }

    /**
     * Callbacks for sendMessageAsync: onSendStart gets the task so the caller can keep or cancel
     * it, and onSendDone gets the same Message object that sendMessage updated.
     */
    public interface SendListener {
        void onSendStart(AsyncTask<Void, Void, ApiResult> task, Message m);
        void onSendDone(Message m, ApiResult result);
    }

    /**
     * The anonymous AsyncTask holds a reference to this store, so the lint warning about a static
     * context leak is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public void sendMessageAsync(final Message m, final SendListener listener) {
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work starts, so listener code here
                // can show the pending message.
                listener.onSendStart(this, m);
            }

            @Override
            protected ApiResult doInBackground(Void... params) {
                // The send runs off the main thread; it may change m's id, room id, date and text
                // before onSendDone sees it.
                return sendMessage(m);
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                // Delivered on the main thread with the same m object that was passed to
                // onSendStart.
                listener.onSendDone(m, result);
            }
        }.execute(null, null, null);
    }

    /**
     * 서버에 메세지를 전송한다. 전송 실패 시 임시 메세지를 삭제한다.
     */
    @NonNull
    public ApiResult sendMessage(@NonNull Message m) {
        // Codes: 10001 sent and stored, 10002 when the server answers close, 10004 when it answers
        // charge, 10003 for every other failure including a token of the wrong length.
        ApiResult result = new ApiResult();
        // 키 검사
        if(AppConfig.token.length() != 32) {
            result.code = 10003;
            result.message = "메세지 발송 중 오류가 발생하였습니다. (t)";
            return result;
        }
        // 자기 자신이 아닌지 검사
        if(m.getSender().equals(this.account.id)) {
            result.code = 10003;
            result.message = "자기 자신에게는 메세지를 보낼 수 없습니다.";
            return result;
        }
        // 사진이면 임시 메시지 삽입
        if(m.getMsgType().equals("photo")) {
            // A placeholder chatInfo row is written before the upload; its idx goes into the
            // message id so that saveChatInfo later updates this row instead of inserting a second
            // one, and deleteChatInfo can remove it on failure.
            int idx = this.insertChatInfo(m);
            m.setId(idx);
        }
        // 서버로 메시지 요청
        String payload = this.requestSend(m);
        // 수신 정보 검사
        try {
            // A null payload from a failed request throws here and is handled by the catch below
            // as 10003.
            JSONObject json = new JSONObject(payload);
            if(json.getString("result").equals("success")) {
                // The stored date is the local time at the moment of success.
                m.setDate(CommonUtils.nowString());
                if(m.getMsgType().equals("photo")) {
                    // For photos the server's photo value replaces the message text before the row
                    // is saved.
                    m.setMsg(json.getString("photo"));
                }
                // Same room-then-message order as in receiveMessages; saveChatList raises the
                // unread counter only when the message type is typeOther.
                int chatIdx = this.saveChatList(m);
                m.setRoomId(chatIdx);
                int chatInfoIdx = this.saveChatInfo(m);
                m.setId(chatInfoIdx);
                result.code = 10001;
                result.message = "메세지를 발송하였습니다.";
            }
            else if(json.getString("result").equals("close")) {
                result.code = 10002;
                result.message = "삭제된 쪽지여서 답장할 수 없습니다.";
            }
            else if(json.getString("result").equals("charge")) {
                result.code = 10004;
                // The server's errorMsg is used when present, otherwise the fixed text.
                result.message = json.optString("errorMsg", "초코가 부족하여 쪽지를 보낼 수 없습니다.");
            }
            else {
                if(json.has("errorMsg")) {
                    result.code = 10003;
                    result.message = json.getString("errorMsg");
                }
                else {
                    result.code = 10003;
                    result.message = "메세지 발송 중 오류가 발생하였습니다.";
                }
            }
            // The balance is refreshed from any parsed reply that carries choco, whether the send
            // succeeded or not.
            if(json.has("choco")) {
                account.chocoCount = json.getInt("choco");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            result.code = 10003;
            result.message = "메세지 발송 중 오류가 발생하였습니다. (e)";
        }
        // 실패할 경우, 임시로 삽입했던 메세지 삭제
        if(result.code != 10001) this.deleteChatInfo(m);
        return result;
    }

    /**
     * Sums unConfirmCnt over all rooms; returns 0 when the query yields no row.
     */
    public int getUnreadCount() {
        Cursor cursor = database.query("chatList", new String[]{"sum(unConfirmCnt)"}, null, null, null, null, null);
        int count = 0;
        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public int findChatIdx(String userid, String consultYN, int consultIdx) {
        // Returns the idx of the first room matching the user and consult pair, or -1 when there
        // is none.
        Cursor cursor = database.query("chatList", new String[]{"idx"}, "userid=? and consultYN=? and consultIdx=?", new String[]{userid, consultYN, Integer.toString(consultIdx)}, null, null, null);
        int chatIdx = -1;
        if(cursor.moveToFirst()) {
            chatIdx = cursor.getInt(0);
        }
        cursor.close();
        return chatIdx;
    }

    /**
     * Reconciles the caller's list in place so existing Message objects stay the same instances:
     * matched rooms are updated, new rooms are appended in query order, and entries whose room was
     * missing or filtered out are removed at the end. type must not be null; only the value friend
     * filters anything.
     */
    @NonNull
    public MessageList loadChatList(@Nullable MessageList focus, String type) {
        // 목록이 없는 경우, 새로 생성
        if(focus == null) focus = new MessageList();
        // 데이터 읽기
        ArrayList<Integer> visitedIndexes = new ArrayList<>();
        // Sorted by unread count, then date, both descending, but this only sets the order of
        // newly appended entries; entries already in focus keep their positions.
        Cursor cursor = database.query("chatList", null, null, null, null, null, "unConfirmCnt desc, regDate desc");
        if(cursor.moveToFirst()) {
            int colIndex = cursor.getColumnIndex("idx");
            int colUserid = cursor.getColumnIndex("userid");
            int colNickname = cursor.getColumnIndex("nickname");
            int colSex = cursor.getColumnIndex("sex");
            int colBirthYear = cursor.getColumnIndex("birthYear");
            int colPhotoYN = cursor.getColumnIndex("photoYN");
            int colDistance = cursor.getColumnIndex("distance");
            int colUnConfirmCnt = cursor.getColumnIndex("unConfirmCnt");
            int colMsgType = cursor.getColumnIndex("msgType");
            int colMsg = cursor.getColumnIndex("msg");
            int colRegDate = cursor.getColumnIndex("regDate");
            int colConsultYN = cursor.getColumnIndex("consultYN");
            int colConsultIdx = cursor.getColumnIndex("consultIdx");
            do {
                Message m;
                // Matching is by user id plus consult pair, not by room idx.
                int idx = focus.findIndex(cursor.getString(colUserid), cursor.getString(colConsultYN), cursor.getInt(colConsultIdx));
                if(idx != -1) {
                    m = focus.get(idx);
                }
                else {
                    m = new Message();
                }
                m.setRoomId(cursor.getInt(colIndex));
                m.setSender(cursor.getString(colUserid));
                m.setName(cursor.getString(colNickname));
                m.setSex(cursor.getString(colSex));
                m.setBirthYear(cursor.getInt(colBirthYear));
                m.setPhotoYn(cursor.getString(colPhotoYN));
                m.setDistance(cursor.getString(colDistance));
                m.setReadCount(cursor.getInt(colUnConfirmCnt));
                m.setMsgType(cursor.getString(colMsgType));
                m.setMsg(cursor.getString(colMsg));
                m.setDate(cursor.getString(colRegDate));
                m.setConsultYn(cursor.getString(colConsultYN));
                m.setConsultIdx(cursor.getInt(colConsultIdx));
                // In friend mode a non-friend room is skipped; an entry already in focus has been
                // overwritten above and is then dropped by the removal pass because its room id is
                // not recorded.
                if(type.equals("friend")) {
                    FriendManager fm = FriendManager.getInstance(context);
                    if(!fm.isFriend(m.getSender())) {
                        // continue inside a do-while jumps to the moveToNext condition, so the
                        // cursor still advances.
                        continue;
                    }
                }
                // Only new objects are added; matched ones are already in the list and were
                // updated in place.
                if(idx == -1) focus.add(m);
                // Room ids seen in this pass; every entry not listed here is removed below.
                visitedIndexes.add(m.getRoomId());
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        // 읽은 목록에서 해당 메세지가 없는 경우 제거
        Iterator<Message> focusIterator = focus.iterator();
        // Removal goes through the iterator so the walk over focus continues correctly after each
        // removal.
        while(focusIterator.hasNext()) {
            Message m = focusIterator.next();
            if(!visitedIndexes.contains(m.getRoomId())) {
                focusIterator.remove();
            }
        }
        return focus;
    }

    /**
     * Clears every room's unread counter locally with no server call; always returns 40001.
     */
    public ApiResult markAllRead() {
        ApiResult result = new ApiResult();
        ContentValues values = new ContentValues();
        values.put("unConfirmCnt", 0);
        database.update("chatList", values, null, null);
        result.code = 40001;
        result.message = "모든 메세지를 읽음 처리 하였습니다.";
        return result;
    }

    /**
     * Zeroes the unread counter of room pIdx, then removes chatInfo rows whose pIdx is -1 across
     * the whole table, not only those of room pIdx.
     */
    public void markRead(int pIdx, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("unConfirmCnt", 0);
        database.update("chatList", values, "idx=?", new String[]{Integer.toString(pIdx)});
        database.delete("chatInfo", "pIdx=?", new String[]{Integer.toString(-1)});
    }

    /**
     * Builds the message view for one room: the room's profile fields are copied onto every
     * message, and with arrangeDate each change of day adds a divider entry of typeNone. Returns
     * the shared messageCache, which the next call clears.
     */
    @NonNull
    public MessageList getChatMessages(int pIdx, boolean arrangeDate) {
        String nickname = "";
        String userid = "";
        String sex = "";
        int birthYear = 0;
        String photoYN = "N";
        String consultYN = "N";
        int consultIdx = 0;
        // 채팅리스트 읽어오기
        Cursor cursorList = database.query("chatList", null, "idx=?", new String[]{Integer.toString(pIdx)}, null, null, null);
        // When no room has idx pIdx, the defaults above are copied onto every message instead.
        if(cursorList.moveToFirst()) {
            int colUserid = cursorList.getColumnIndex("userid");
            int colNickname = cursorList.getColumnIndex("nickname");
            int colSex = cursorList.getColumnIndex("sex");
            int colBirthYear = cursorList.getColumnIndex("birthYear");
            int colPhotoYN = cursorList.getColumnIndex("photoYN");
            int colConsultYN = cursorList.getColumnIndex("consultYN");
            int colConsultIdx = cursorList.getColumnIndex("consultIdx");
            userid = cursorList.getString(colUserid);
            nickname = cursorList.getString(colNickname);
            sex = cursorList.getString(colSex);
            birthYear = cursorList.getInt(colBirthYear);
            photoYN = cursorList.getString(colPhotoYN);
            consultYN = cursorList.getString(colConsultYN);
            consultIdx = cursorList.getInt(colConsultIdx);
        }
        cursorList.close();
        // 읽은 데이터를 리스트로 삽입
        if(messageCache == null) {
            messageCache = new MessageList();
        }
        else {
            messageCache.clear();
        }
        // Rows come in idx order, so a photo placeholder keeps the position it got when it was
        // first inserted.
        Cursor cursor = database.query("chatInfo", null, "pIdx=?", new String[]{Integer.toString(pIdx)}, null, null, "idx asc");
        String lastDate = "";
        if(cursor.moveToFirst()) {
            int colIdx = cursor.getColumnIndex("idx");
            int colType = cursor.getColumnIndex("type");
            int colMsgType = cursor.getColumnIndex("msgType");
            int colMsg = cursor.getColumnIndex("msg");
            int colRegDate = cursor.getColumnIndex("regDate");
            do {
                Message m = new Message();
                m.setRoomId(cursor.getInt(colIdx));
                m.setType(cursor.getInt(colType));
                m.setSender(userid);
                m.setName(nickname);
                m.setSex(sex);
                m.setBirthYear(birthYear);
                m.setPhotoYn(photoYN);
                m.setMsgType(cursor.getString(colMsgType));
                m.setMsg(cursor.getString(colMsg));
                m.setDate(cursor.getString(colRegDate));
                m.setConsultYn(consultYN);
                m.setConsultIdx(consultIdx);
                try {
                    if(arrangeDate) {
                        // The first ten characters are taken as the day; a null or shorter date
                        // throws, the exception is caught, no divider is added and the message
                        // itself is still appended.
                        String date = m.getDate().substring(0, 10);
                        // 첫 메세지이거나 날짜가 바뀌면 날짜 구분 메세지 삽입
                        if(cursor.isFirst() || (!lastDate.equals(date) && !date.equals("0000-00-00"))) {
                            Message datePivot = new Message();
                            datePivot.setType(Message.typeNone);
                            // The divider carries the full date of the message that starts the
                            // day.
                            datePivot.setDate(m.getDate());
                            messageCache.add(datePivot);
                            lastDate = date;
                        }
                    }
                }
                catch(Exception ignore) {
                    ignore.printStackTrace();
                }
                messageCache.add(m);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return messageCache;
    }

    /**
     * 사진 메세지 발송 전, 임시 메세지를 저장한다.
     */
    private int insertChatInfo(Message m) {
        // Writes only type, msgType and msg, leaving pIdx and regDate to column defaults until
        // saveChatInfo fills them; returns the new row id, or -1 if SQLiteDatabase reports a
        // failed insert.
        ContentValues values = new ContentValues();
        values.put("type", m.getType());
        values.put("msgType", m.getMsgType());
        values.put("msg", m.getMsg());
        return (int) database.insert("chatInfo", "", values);
    }

    /**
     * SQLite 데이터베이스의 채팅 리스트에 메세지 정보 저장
     * @param message 메세지 정보
     * @return 채팅 리스트의 인덱스 번호
     */
    private int saveChatList(Message message) {
        // 리스트에 메시지가 있는지 조사
        int foundPIdx = -1;
        // Notification messages skip the lookup, so each one inserts a new chatList row.
        if(!message.getMsgType().equals("notification")) {
            Cursor cursor;
            // A room id of zero or more is looked up directly as the chatList idx; otherwise the
            // room is found by sender and consult pair. If neither finds a row, a new room is
            // inserted below.
            if(message.getRoomId() >= 0) {
                cursor = database.query("chatList", new String[]{"idx"}, "idx=?", new String[]{Integer.toString(message.getRoomId())}, null, null, null);
                if(cursor.moveToFirst()) {
                    foundPIdx = cursor.getInt(0);
                }
            }
            else {
                cursor = database.query("chatList", new String[]{"idx"}, "userid=? and consultYN=? and consultIdx=?", new String[]{message.getSender(), message.getConsultYn(), Integer.toString(message.getConsultIdx())}, null, null, null);
                if(cursor.moveToFirst()) {
                    foundPIdx = cursor.getInt(0);
                }
            }
            cursor.close();
        }
        // 리스트에 메시지가 있을 경우
        if(foundPIdx >= 0) {
            ContentValues value = new ContentValues();
            value.put("nickname", message.getName());
            value.put("sex", message.getSex());
            value.put("birthYear", message.getBirthYear());
            value.put("photoYN", message.getPhotoYn());
            value.put("distance", message.getDistance());
            value.put("msgType", message.getMsgType());
            value.put("msg", message.getMsg());
            value.put("regDate", message.getDate());

            database.update("chatList", value, "idx=?", new String[]{Integer.toString(foundPIdx)});
        }
        // 리스트에 메시지가 없을 경우
        else {
            ContentValues value = new ContentValues();
            value.put("userid", message.getSender());
            value.put("nickname", message.getName());
            value.put("sex", message.getSex());
            value.put("birthYear", message.getBirthYear());
            value.put("photoYN", message.getPhotoYn());
            value.put("distance", message.getDistance());
            value.put("msgType", message.getMsgType());
            value.put("msg", message.getMsg());
            value.put("regDate", message.getDate());
            value.put("consultYN", message.getConsultYn());
            value.put("consultIdx", message.getConsultIdx());

            // New room keyed by sender and consult pair; insert returns the new idx, or -1 on
            // failure, which is then returned as the room id.
            foundPIdx = (int) database.insert("chatList", "", value);
        }

        // Only incoming messages raise the unread counter, by one for each saved message; messages
        // of other types leave it unchanged.
        if(message.getType() == Message.typeOther) {
            String query = "UPDATE chatList SET unConfirmCnt=unConfirmCnt+1 where idx=" + foundPIdx;
            database.execSQL(query);
        }

        return foundPIdx;
    }

    /**
     * SQLite 데이터베이스에 채팅메세지 저장
     *
     * @param message 채팅메세지 정보
     * @return 쪽지 정보의 인덱스 번호
     */
    private int saveChatInfo(Message message) {
        int result;
        // A message id of zero or more names an existing chatInfo row, such as a photo placeholder
        // from insertChatInfo; a negative id means a new row.
        int idx = message.getId();
        // 기존에 메시지가 있을 경우 정보를 업데이트한다.
        if(idx >= 0) {
            ContentValues values = new ContentValues();
            values.put("pIdx", message.getRoomId());
            values.put("type", message.getType());
            values.put("msgType", message.getMsgType());
            values.put("msg", message.getMsg());
            values.put("regDate", message.getDate());

            // The update also sets pIdx, which attaches a placeholder row to its room for the
            // first time.
            database.update("chatInfo", values, "idx=?", new String[]{Integer.toString(idx)});
            result = idx;
        }
        // 기존에 메시지가 없을 경우 정보를 삽입한다.
        else {
            ContentValues values = new ContentValues();
            values.put("pIdx", message.getRoomId());
            values.put("type", message.getType());
            values.put("msgType", message.getMsgType());
            values.put("msg", message.getMsg());
            values.put("regDate", message.getDate());
            // New row; insert returns its idx, or -1 on failure.
            result = (int) database.insert("chatInfo", "", values);
        }
        return result;
    }

    /**
     * 이미 데이터베이스에 임시로 삽입한 메시지가 있는경우 삭제한다.
     */
    private void deleteChatInfo(Message msg) {
        int chatInfoIdx = msg.getId();
        // Only ids above 0 are deleted, so -1 from a failed or absent insert and 0 leave the table
        // unchanged.
        if(chatInfoIdx > 0) {
            database.delete("chatInfo", "idx=?", new String[]{Integer.toString(chatInfoIdx)});
        }
    }

    /**
     * 서버로 챗 삭제 조회요청을 송신한다.
     *
     * @param targetId 삭제할 챗의 대상자
     * @return 조회 결과 문자열
     */
    private String requestDelete(String targetId, String consultYN, int consultIdx) {
        // Builds the delete action for one counterpart and consult pair, encrypts it, encodes it
        // and posts it as parameter v; returns the raw response text, or null on any exception.
        try {
            JSONObject nativeJson = new JSONObject();
            nativeJson.put("action", "chat");
            nativeJson.put("actionType", "delete");
            nativeJson.put("targetid", targetId);
            nativeJson.put("consultYN", consultYN);
            nativeJson.put("consultIdx", consultIdx);
            // The cipher is keyed by AppConfig.token, whose length the public callers check to be
            // 32 before any request is built.
            PayloadCipher finalEncrypter = new PayloadCipher(AppConfig.token);
            String result = finalEncrypter.encrypt(nativeJson.toString());
            String encoded = PayloadCipher.encode(result);
            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.chatservice.example/");
            request.setCookieDomain(".chatservice.example");
            request.setSecure(true);
            request.addParam("v", encoded);
            request.execute();
            return request.getResponse();
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return null;
        }
    }

    /**
     * 삭제할 챗의 정보를 삭제한다.
     *
     * @param targetId 삭제할 챗의 대상자
     * @param register 서버에도 삭제 요청을 보내는지 여부
     */
    @NonNull
    public ApiResult deleteChat(String targetId, String consultYN, int consultIdx, boolean register) {
        // Codes: 30001 when the local rows are removed, 30002 for a token of the wrong length, a
        // server refusal or a parsing failure. With register false the server is not contacted and
        // only local rows are removed.
        ApiResult result = new ApiResult();
        String payload;
        String errorMsg;

        // 만일, 키가 유효하지 않은 경우, 메세지를 보내지 않는다.
        if(AppConfig.token.length() != 32) {
            result.code = 30002;
            result.message = "메세지 삭제 중 오류가 발생하였습니다. (t)";
            return result;
        }

        // The server deletion comes first; any failure there returns early so the local data is
        // kept.
        if(register) {
            payload = requestDelete(targetId, consultYN, consultIdx);

            try {
                // A null payload from a failed request throws here and ends in the (s1) error.
                JSONObject json = new JSONObject(payload);
                if(!json.getString("result").equals("success")) {
                    if(json.has("errorMsg")) {
                        result.code = 30002;
                        errorMsg = json.getString("errorMsg");
                    }
                    else {
                        result.code = 30002;
                        errorMsg = "메세지 삭제 중 오류가 발생하였습니다. (s2)";
                    }
                    result.message = errorMsg;
                    return result;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                result.code = 30002;
                errorMsg = "메세지 삭제 중 오류가 발생하였습니다. (s1)";
                result.message = errorMsg;
                return result;
            }
        }

        // chatInfo에서 모든 메시지 삭제
        Cursor cursor = database.query("chatList", new String[]{"idx"}, "userid=? and consultYN=? and consultIdx=?", new String[]{targetId, consultYN, Integer.toString(consultIdx)}, null, null, null);
        // Messages of each matching room are deleted before the rooms, because the room idx is
        // what finds them through pIdx.
        if(cursor.moveToFirst()) {
            int colIdx = cursor.getColumnIndex("idx");
            do {
                int chatIdx = cursor.getInt(colIdx);
                database.delete("chatInfo", "pIdx=?", new String[]{Integer.toString(chatIdx)});
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        // Removes the matching rooms once their messages are gone.
        database.delete("chatList", "userid=? and consultYN=? and consultIdx=?", new String[]{targetId, consultYN, Integer.toString(consultIdx)});

        result.code = 30001;
        result.message = "메세지를 삭제하였습니다.";

        return result;
    }

    /**
     * 서버로 챗 삭제 조회요청을 송신한다.
     */
    private String requestDeleteAll() {
        try {
            // Sends the current friend ids with the request; ids are joined with ///, so friends
            // a, b, c give a///b///c and no friends give an empty string.
            FriendManager fm = FriendManager.getInstance(context);
            ArrayList<String> friends = fm.getFriends();
            String friendList = "";
            for(int i = 0; i < friends.size(); i++) {
                friendList += friends.get(i);
                if(i < friends.size() - 1) {
                    friendList += "///";
                }
            }
            JSONObject nativeJson = new JSONObject();
            nativeJson.put("action", "chat");
            nativeJson.put("actionType", "deleteAll");
            nativeJson.put("friendList", friendList);
            PayloadCipher finalEncrypter = new PayloadCipher(AppConfig.token);
            String result = finalEncrypter.encrypt(nativeJson.toString());
            String encoded = PayloadCipher.encode(result);
            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.chatservice.example/");
            request.setCookieDomain(".chatservice.example");
            request.setSecure(true);
            request.addParam("v", encoded);
            request.execute();
            return request.getResponse();
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return null;
        }
    }

    /**
     * 모든 챗의 정보를 삭제한다.
     */
    @NonNull
    public ApiResult deleteAllChats() {
        // After the server reports success, deletes every local room whose counterpart is not a
        // friend, together with its messages; friend rooms stay. Codes are 30001 or 30002, and
        // nothing local is deleted on failure.
        ApiResult result = new ApiResult();
        String payload;
        String errorMsg;

        // 만일, 키가 유효하지 않은 경우, 메세지를 보내지 않는다.
        if(AppConfig.token.length() != 32) {
            result.code = 30002;
            result.message = "메세지 삭제 중 오류가 발생하였습니다. (t)";
            return result;
        }

        payload = requestDeleteAll();
        try {
            FriendManager fm = FriendManager.getInstance(context);
            // A null payload from a failed request throws here and is reported as 30002.
            JSONObject json = new JSONObject(payload);
            if(json.getString("result").equals("success")) {
                Cursor cursor = database.query("chatList", new String[]{"idx", "userid"}, null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    int colIdx = cursor.getColumnIndex("idx");
                    int colUserid = cursor.getColumnIndex("userid");
                    do {
                        int chatIdx = cursor.getInt(colIdx);
                        String userid = cursor.getString(colUserid);
                        // Friend rooms are kept, matching the friendList sent with the request.
                        if(fm.isFriend(userid)) {
                            continue;
                        }
                        // The room row and its messages are removed by the same idx.
                        database.delete("chatList", "idx=?", new String[]{Integer.toString(chatIdx)});
                        database.delete("chatInfo", "pIdx=?", new String[]{Integer.toString(chatIdx)});
                    }
                    while(cursor.moveToNext());
                }
                cursor.close();
                result.code = 30001;
                result.message = "메세지를 삭제하였습니다.";
            }
            else {
                if(json.has("errorMsg")) {
                    result.code = 30002;
                    errorMsg = json.getString("errorMsg");
                }
                else {
                    result.code = 30002;
                    errorMsg = "메세지 삭제 중 오류가 발생하였습니다.";
                }
                result.message = errorMsg;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            result.code = 30002;
            errorMsg = "메세지 삭제 중 오류가 발생하였습니다.";
            result.message = errorMsg;
        }
        return result;
    }

    /**
     * 서버에 메세지 수신 조회요청을 송신한다.
     */
    private String requestReceive() {
        // The receive action carries only action and actionType; returns the raw response, or null
        // on any exception.
        try {
            JSONObject nativeJson = new JSONObject();
            nativeJson.put("action", "chat");
            nativeJson.put("actionType", "receive");
            PayloadCipher finalEncrypter = new PayloadCipher(AppConfig.token);
            String result = finalEncrypter.encrypt(nativeJson.toString());
            String encoded = PayloadCipher.encode(result);
            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.chatservice.example/");
            request.setCookieDomain(".chatservice.example");
            request.setSecure(true);
            request.addParam("v", encoded);
            request.execute();
            return request.getResponse();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 서버로 쪽지 발송 조회요청을 송신한다. 사진의 경우 사진도 같이 보낸다.
     *
     * @param m 쪽지 데이터 객체
     * @return 서버의 리턴값 JSON 문자열
     */
    private String requestSend(Message m) {
        // Posts the counterpart's profile and the message; nickname and text are URL-encoded as
        // UTF-8 before going into the JSON, so a null name or text throws and the method returns
        // null.
        try {
            JSONObject nativeJson = new JSONObject();
            nativeJson.put("action", "chat");
            nativeJson.put("actionType", "send");
            nativeJson.put("targetid", m.getSender());
            nativeJson.put("targetNickname", URLEncoder.encode(m.getName(), "UTF-8"));
            nativeJson.put("targetSex", m.getSex());
            nativeJson.put("targetBirthYear", m.getBirthYear());
            nativeJson.put("distance", m.getDistance());
            nativeJson.put("msgType", m.getMsgType());
            nativeJson.put("msg", URLEncoder.encode(m.getMsg(), "UTF-8"));
            nativeJson.put("consultYN", m.getConsultYn());
            nativeJson.put("consultIdx", m.getConsultIdx());
            nativeJson.put("giftChoco", m.getGiftChoco());
            PayloadCipher finalEncrypter = new PayloadCipher(AppConfig.token);
            String result = finalEncrypter.encrypt(nativeJson.toString());
            String encoded = PayloadCipher.encode(result);
            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.chatservice.example/");
            request.setCookieDomain(".chatservice.example");
            request.setSecure(true);
            request.addParam("v", encoded);
            // A photo message with a file attached also uploads that file as a part named with the
            // prefix img, followed by the file name.
            if(m.getMsgType().equals("photo") && m.getFile() != null) {
                String filename =  "img," + m.getFileName();
                InputStream fis = new FileInputStream(m.getFile());
                request.addFile(filename, fis);
            }
            request.execute();
            return request.getResponse();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the loadConsultInfo result on the main thread.
     */
    public interface ConsultInfoCallback {
        void onConsultInfoResult(@NonNull final ApiResult result);
    }

    /**
     * Fetches consult information in the background without the store instance; codes are 30002
     * for a token of the wrong length, 50001 on success with the server's msg as message, 50002
     * for a server error or parsing failure.
     */
    public static void loadConsultInfo(final Context ctx, final String userid, final String consultYN, final int consultIdx, final ConsultInfoCallback callback) {
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result = new ApiResult();
                String payload;
                String errorMsg;
                // 만일, 키가 유효하지 않은 경우, 메세지를 보내지 않는다.
                if(AppConfig.token.length() != 32) {
                    result.code = 30002;
                    errorMsg = "메세지 정보를 불러오는 중 오류가 발생하였습니다.(t)";
                    result.message = errorMsg;
                    return result;
                }

                payload = ChatStore.requestConsultInfo(ctx, userid, consultYN, consultIdx);
                try {
                    JSONObject json = new JSONObject(payload);
                    if(json.getString("result").equals("success")) {
                        result.code = 50001;
                        // On success the message holds the server's msg text, or an empty string
                        // when it is absent.
                        errorMsg = json.optString("msg", "");
                    }
                    else {
                        if(json.has("errorMsg")) {
                            result.code = 50002;
                            errorMsg = json.getString("errorMsg");
                        }
                        else {
                            result.code = 50002;
                            errorMsg = "메세지 정보를 불러오는 중 오류가 발생하였습니다. (s2)";
                        }
                    }
                    result.message = errorMsg;
                    return result;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    result.code = 50002;
                    errorMsg = "메세지 정보를 불러오는 중 오류가 발생하였습니다. (s1)";
                    result.message = errorMsg;
                    return result;
                }
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                callback.onConsultInfoResult(result);
            }
        }.execute(null, null, null);
    }

    /**
     * Static so it can run without the store instance; the request uses the caller's Context and
     * returns the raw response or null on any exception.
     */
    public static String requestConsultInfo(Context context, String userid, String consultYN, int consultIdx) {
        try {
            JSONObject nativeJson = new JSONObject();
            nativeJson.put("action", "chat");
            nativeJson.put("actionType", "getConsultInfo");
            nativeJson.put("targetid", userid);
            nativeJson.put("consultYN", consultYN);
            nativeJson.put("consultIdx", consultIdx);
            PayloadCipher finalEncrypter = new PayloadCipher(AppConfig.token);
            String result = finalEncrypter.encrypt(nativeJson.toString());
            String encoded = PayloadCipher.encode(result);
            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.chatservice.example/");
            request.setCookieDomain(".chatservice.example");
            request.setSecure(true);
            request.addParam("v", encoded);
            request.execute();
            return request.getResponse();
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the loadChatLog result on the main thread.
     */
    public interface ChatLogCallback {
        void onChatLogResult(@NonNull final ApiResult result);
    }

    /**
     * Fetches the chat log in the background; codes are 30002 for a token of the wrong length,
     * 60001 on success, 60002 when the server answers close, 60003 otherwise. For the first two
     * the message is the server's msg text, empty when absent.
     */
    public static void loadChatLog(final Context ctx, final String userid, final String consultYN, final int consultIdx, final ChatLogCallback callback) {
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result = new ApiResult();
                String payload;
                String errorMsg;
                // 만일, 키가 유효하지 않은 경우, 메세지를 보내지 않는다.
                if(AppConfig.token.length() != 32) {
                    result.code = 30002;
                    errorMsg = "메세지 정보를 불러오는 중 오류가 발생하였습니다.(t)";
                    result.message = errorMsg;
                    return result;
                }

                payload = ChatStore.requestChatLog(ctx, userid, consultYN, consultIdx);
                try {
                    JSONObject json = new JSONObject(payload);
                    if (json.getString("result").equals("success")) {
                        result.code = 60001;
                        errorMsg = json.optString("msg", "");
                    }
                    else if (json.getString("result").equals("close")) {
                        result.code = 60002;
                        errorMsg = json.optString("msg", "");
                    }
                    else {
                        if (json.has("errorMsg")) {
                            result.code = 60003;
                            errorMsg = json.getString("errorMsg");
                        }
                        else {
                            result.code = 60003;
                            errorMsg = "메세지 정보를 불러오는 중 오류가 발생하였습니다.2";
                        }
                    }
                    result.message = errorMsg;
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    result.code = 60003;
                    errorMsg = "메세지 정보를 불러오는 중 오류가 발생하였습니다.1";
                    result.message = errorMsg;
                    return result;
                }
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                callback.onChatLogResult(result);
            }
        }.execute(null, null, null);
    }

    /**
     * Same request shape as requestConsultInfo with actionType getChatLog; returns the raw
     * response, or null on any exception.
     */
    public static String requestChatLog(Context context, String userid, String consultYN, int consultIdx) {
        try {
            JSONObject nativeJson = new JSONObject();
            nativeJson.put("action", "chat");
            nativeJson.put("actionType", "getChatLog");
            nativeJson.put("targetid", userid);
            nativeJson.put("consultYN", consultYN);
            nativeJson.put("consultIdx", consultIdx);
            PayloadCipher finalEncrypter = new PayloadCipher(AppConfig.token);
            String result = finalEncrypter.encrypt(nativeJson.toString());
            String encoded = PayloadCipher.encode(result);
            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.chatservice.example/");
            request.setCookieDomain(".chatservice.example");
            request.setSecure(true);
            request.addParam("v", encoded);
            request.execute();
            return request.getResponse();
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return null;
        }
    }

}
