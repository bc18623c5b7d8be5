package data;

import java.util.ArrayList;

import kr.co.dratavik.app.consult.model.Consult;

/**
 * The consults a list screen shows, filled page by page by ConsultListTask.
 */
public class ConsultList extends ArrayList<Consult> {

    /** The position of the consult whose idx is idx, or -1. */
    public int indexOf(int idx) {
        for (int i = 0; i < size(); i++) {
            if (get(i).idx == idx) return i;
        }
        return -1;
    }
}
