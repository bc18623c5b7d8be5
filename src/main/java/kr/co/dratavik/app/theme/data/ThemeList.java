/*
 * Holds theme posts in list order and finds one by idx with a linear scan, returning the first
 * match.
 */
package kr.co.dratavik.app.theme.data;

import java.util.ArrayList;

import kr.co.dratavik.app.theme.model.Theme;

/**
 * The theme posts a list screen shows, filled page by page by ThemeListTask.
 */
public class ThemeList extends ArrayList<Theme> {

    /** The position of the post with that idx, or -1. */
    public int findPosition(int idx) {
        for (int i = 0; i < size(); i++) {
            if (get(i).idx == idx) return i;
        }
        return -1;
    }
}
