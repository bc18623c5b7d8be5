/*
 * An ArrayList of Message with one lookup: a linear scan by sender, consult flag and consult
 * index.
 */
package app.model;

import java.util.ArrayList;

import kr.co.dratavik.app.message.model.Message;

/**
 * Conversations or messages as ChatStore loads them.
 */
public class MessageList extends ArrayList<Message> {

    /**
     * The position of the conversation with this member, consult flag and consult index, or -1.
     */
    public int findIndex(String userid, String consultYN, int consultIdx) {
        // The first match wins. userid and consultYN must be non-null since equals is called on
        // them, while null fields on a Message simply don't match.
        for (int i = 0; i < size(); i++) {
            Message m = get(i);
            if (userid.equals(m.getSender()) && consultYN.equals(m.getConsultYn()) && m.getConsultIdx() == consultIdx) {
                return i;
            }
        }
        return -1;
    }
}
