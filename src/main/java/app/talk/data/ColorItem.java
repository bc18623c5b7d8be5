/*
 * Immutable value: three public final fields set once by the constructor, with no check on the hex
 * or the code.
 */
package app.talk.data;

/**
 * One talk colour of the write screen's palette: its label, its RGB as six hex digits (no '#'),
 * and the code sent as the talk's "color" (null for "no colour", so nothing is sent).
 */
public class ColorItem {

    public final String name;
    public final String hexColor;
    /**
     * In the default palette only item 0 has null here.
     */
    public final String colorCode;

    public ColorItem(String name, String hexColor, String colorCode) {
        this.name = name;
        this.hexColor = hexColor;
        this.colorCode = colorCode;
    }
}
