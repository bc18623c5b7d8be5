/*
 * Three int constants kept in one final class so callers refer to them by name.
 */
package app.strings;

/**
 * 리소스 ID 상수입니다.
 */
public final class StringResourceIds {
    public static final int stringIdFirst = 2131689476;
    public static final int stringIdSecond = 2131689719;
    public static final int stringIdThird = 2131689731;
}
