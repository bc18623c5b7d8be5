/*
 * Holds one chat message together with fields about its sender, and can be passed between
 * components as a Parcelable. compareTo puts messages with a positive order ahead of those with
 * order 0 and otherwise sorts newer dates first. writeToParcel and CREATOR must write and read the
 * same fields in the same order. fileName, file, giftChoco, certYn and the final
 * online/displayMode fields are not parcelled, so a copy rebuilt from a Parcel keeps their
 * defaults.
 */
package kr.co.dratavik.app.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.utils.CommonUtils;

import java.io.File;

public class Message implements Parcelable, Comparable<Message> {
    /**
     * Values for the type field, which starts at typeNone (0).
     */
    public static int typeNone = 0;
    public static int typeMine = 1;
    public static int typeOther = 2;

    /**
     * id and roomId stay at -1 until a setter or the Parcel supplies them.
     */
    private int id = -1;
    String fileName;
    File file;
    private int roomId = -1;
    private int type = 0;
    private String sender = "";
    private String recipient = "";
    private String sex = "M";
    private int birthYear = 0;
    private String consultYn = "N";
    private String name = "";
    private int order = -1;
    private String msg = "";
    private String photoYn = "";
    /**
     * compareTo passes this string to CommonUtils.parseDate, so any value stored here must be one
     * that parseDate accepts.
     */
    private String date = "0000-00-00 00:00:00";
    private String readYn = "N";
    private int readCount = 0;
    private int consultIdx = 0;
    private boolean checked = false;
    private String delYn = "N";
    private String distance = "";
    private String msgType = "";
    private int giftChoco = 0;
    /**
     * Final with constant initializers and no setters, so isOnline always returns false and
     * getDisplayMode always returns "N".
     */
    private final boolean online = false;
    private final String displayMode = "N";
    private String certYn = "N";

    public void setConsultIdx(int consultIdx){this.consultIdx = consultIdx;}
    public void setId(int id) {
        this.id = id;
    }
    public void setFile(File file){ this.file = file; }
    public void setFileName(String fileName){ this.fileName = fileName; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public void setPhotoYn(String photoYn) {this.photoYn = photoYn;}
    public void setMsg(String msg) {this.msg = msg;}
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public void setDelYn(String delYn) {this.delYn = delYn;}
    public void setDistance(String distance) {this.distance = distance;}
    public void setConsultYn(String consultYn) { this.consultYn = consultYn; }
    public void setDate(String date) { this.date = date; }
    public void setSex(String sex) { this.sex = sex; }
    public void setType(int type) { this.type = type; }
    public void setOrder(int order) { this.order = order; }
    public void setSender(String sender) { this.sender = sender; }
    public void setRoomId(int roomId) { this.roomId = roomId; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public void setCertYn(String certYn) { this.certYn = certYn; }

    @Override
    public int compareTo(Message to) {
        // Order decides only the pairs (positive, 0) and (0, positive). The default -1, or two
        // positive orders, fall through to the date comparison. For example, order 3 against order
        // 0 returns -1, so the order-3 message comes first; order -1 against 0 is decided by date.
        if(getOrder() > 0 && to.getOrder() == 0) {
            return -1;
        }

        if(getOrder() == 0 && to.getOrder() > 0) {
            return 1;
        }

        // A later date has larger epoch milliseconds and returns -1, so sorting gives newest
        // first. Equal times fall through to 0. Both dates are parsed again for each comparison.
        if(CommonUtils.parseDate(getDate()).getTime() > CommonUtils.parseDate(to.getDate()).getTime()) {
            return -1;
        }

        if(CommonUtils.parseDate(getDate()).getTime() < CommonUtils.parseDate(to.getDate()).getTime()) {
            return 1;
        }

        return 0;
    }

    public int getBirthYear() { return birthYear; }
    public int getReadCount() { return readCount; }
    public String getReadYn() { return readYn; }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {return name;}
    public int getConsultIdx(){return consultIdx;}
    public int getId() { return id; }
    public File getFile(){return file;}
    public String getFileName(){ return fileName; }
    public String getPhotoYn() {return photoYn;}
    public String getMsg() {return msg;}
    public String getRecipient() {return recipient;}
    public String getDelYn() {return delYn;}
    public String getDistance() {return distance;}
    public String getConsultYn() { return consultYn; }
    public String getDate() { return date; }
    public String getSex() { return sex; }
    public int getType() { return type; }
    public int getOrder() { return order; }
    public String getSender() { return sender; }
    public int getRoomId() { return roomId; }
    public boolean isChecked() { return checked; }
    public String getMsgType() { return msgType; }
    public int getGiftChoco() { return giftChoco; }
    public boolean isOnline() { return online; }
    public String getDisplayMode() { return displayMode; }

    public void setBirthYear(int birthYear) {this.birthYear = birthYear;}
    public void setReadCount(int readCount) { this.readCount = readCount; }
    public void setReadYn(String readYn) { this.readYn = readYn; }
    public void setName(String name) {this.name = name;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the Parcel format, and CREATOR reads exactly the same sequence. A new
        // field must be added at the same position in both places, or every later field is read
        // shifted.
        dest.writeInt(id);
        dest.writeInt(roomId);
        dest.writeInt(type);
        dest.writeString(sender);
        dest.writeString(recipient);
        dest.writeString(sex);
        dest.writeInt(birthYear);
        dest.writeString(consultYn);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeString(msg);
        dest.writeString(photoYn);
        dest.writeString(date);
        dest.writeString(readYn);
        dest.writeInt(readCount);
        dest.writeInt(consultIdx);
        // The boolean is stored as int 1 or 0, and CREATOR reads it back with == 1.
        dest.writeInt(checked ? 1 : 0);
        dest.writeString(delYn);
        dest.writeString(distance);
        dest.writeString(msgType);
    }

    /**
     * Rebuilds a Message through its setters in write order; fields that were never written keep
     * their field defaults.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Message me = new Message();

            me.setId(in.readInt());
            me.setRoomId(in.readInt());
            me.setType(in.readInt());
            me.setSender(in.readString());
            me.setRecipient(in.readString());
            me.setSex(in.readString());
            me.setBirthYear(in.readInt());
            me.setConsultYn(in.readString());
            me.setName(in.readString());
            me.setOrder(in.readInt());
            me.setMsg(in.readString());
            me.setPhotoYn(in.readString());
            me.setDate(in.readString());
            me.setReadYn(in.readString());
            me.setReadCount(in.readInt());
            me.setConsultIdx(in.readInt());
            me.setChecked(in.readInt() == 1);
            me.setDelYn(in.readString());
            me.setDistance(in.readString());
            me.setMsgType(in.readString());

            return me;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
