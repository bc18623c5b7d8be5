package config;

import java.util.ArrayList;

/**
 * Process-wide settings from the server. SetupTask fills them from the setup reply, LoginTask
 * refreshes the tab flags, and token is the key every encrypted request uses.
 */
public class AppConfig {

    public static String token = "";

    public static String profileImgUrl = "";
    public static String profileSubImgUrl = "";
    public static String talkImgUrl = "";
    public static String marketImgUrl = "";
    public static String consultImgUrl = "";
    public static String themeImgUrl = "";
    public static String chatImgUrl = "";

    public static int talkListCnt = 100;
    public static int marketListCnt = 100;
    public static int consultListCnt = 100;
    public static int themeListCnt = 100;
    public static int peopleListCnt = 100;

    public static ArrayList<String> themes = new ArrayList<>();
    public static String themeWriteNotice = "";
    public static long timeOffset = 0;

    public static int messageChoco = 3;
    public static int messageThemeChoco = 9;
    public static int talkEventChoco = 3;
    public static int talkColorChoco = 300;
    public static int themeReplyChoco = 3;

    public static boolean isShowTalkTab;
    public static boolean isShowConsultTab;
    public static boolean isShowTalkColor;

    public static String lastMessage;

    /** After a withdrawal: the session's token is gone until the next setup. */
    public static void clearSession() {
        token = "";
    }
}
