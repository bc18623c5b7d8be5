/*
 * An ArrayList of Talk with a linear lookup by talk index; the first match wins.
 */
package app.talk.data;

import java.util.ArrayList;

import kr.co.dratavik.app.talk.model.Talk;

/**
 * The talks a list screen shows, filled page by page by TalkListTask.
 */
public class TalkList extends ArrayList<Talk> {

    /** The position of the talk whose index is idx, or -1. */
    public int indexOfId(int idx) {
        for (int i = 0; i < size(); i++) {
            if (get(i).index == idx) return i;
        }
        return -1;
    }
}
