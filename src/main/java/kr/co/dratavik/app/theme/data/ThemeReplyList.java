package kr.co.dratavik.app.theme.data;

import java.util.ArrayList;

import kr.co.dratavik.app.theme.model.ThemeReply;

/**
 * The replies of one theme post, filled by ThemeReplyListTask.
 */
public class ThemeReplyList extends ArrayList<ThemeReply> {
}
