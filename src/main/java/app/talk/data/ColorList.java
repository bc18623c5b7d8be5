/*
 * loadDefaults rebuilds the fixed palette, applyColorSetting then narrows it, and indexOf maps a
 * code back to a position. Call loadDefaults before applyColorSetting, since filtering only
 * removes entries and never restores them.
 */
package app.talk.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The talk colour palette. Item 0 is "no colour"; the others send their hex as the colour code, and
 * the server gives a talk's colour back as that hex.
 */
public class ColorList extends ArrayList<ColorItem> {

    public void loadDefaults() {
        // Clearing first means repeated calls never duplicate entries.
        clear();
        add(new ColorItem("기본", "FFFFFF", null));
        add(new ColorItem("분홍", "FF80AB", "FF80AB"));
        add(new ColorItem("주황", "FFD180", "FFD180"));
        add(new ColorItem("노랑", "FFFF8D", "FFFF8D"));
        add(new ColorItem("초록", "B9F6CA", "B9F6CA"));
        add(new ColorItem("하늘", "80D8FF", "80D8FF"));
        add(new ColorItem("보라", "EA80FC", "EA80FC"));
    }

    /** The position of the colour whose code is colorCode (hex, any case), or -1. */
    public int indexOf(String colorCode) {
        for (int i = 0; i < size(); i++) {
            // A null code returns -1, and item 0's null code never matches anything.
            if (colorCode != null && colorCode.equalsIgnoreCase(get(i).colorCode)) return i;
        }
        return -1;
    }

    /**
     * The account's colour setting, when not empty, names the colour codes open to it joined by
     * '|'; the other colours leave the palette, "no colour" stays.
     */
    public void applyColorSetting(String colorSetting) {
        if (colorSetting == null || colorSetting.isEmpty()) return;
        // Upper-cased and split on a literal '|'; e.g. "ff80ab|80D8FF" keeps pink and sky and
        // drops the rest.
        List<String> open = Arrays.asList(colorSetting.toUpperCase().split("\\|"));
        // Runs backwards so removals don't skip entries, and stops above 0 so the null-coded item
        // is never upper-cased or removed.
        for (int i = size() - 1; i > 0; i--) {
            if (!open.contains(get(i).colorCode.toUpperCase())) remove(i);
        }
    }
}
