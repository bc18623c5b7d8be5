/*
 * Builds the theme-talk reply dialogs: a prompt to buy choco, a delete confirmation that runs
 * ThemeReplyDeleteTask, and a write dialog for a new comment, a reply to a comment, or an edit.
 * showWriteDialog picks one of two inflaters for the layout and fills a draft ThemeReply with the
 * parent, the group and the location. It then leaves submission to DialogShowListener and
 * SubmitClickListener. Both inflaters fill the same popup layout, load the author photo through
 * Universal Image Loader, and build the profile lines as HTML with escaped nicknames.
 */
package reply.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callback.TaskCallback;

import app.utils.CommonUtils;

import app.theme.ThemeReplyDeleteTask;
import app.theme.ThemeReplyWriteTask;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.more.ChargeActivity;
import kr.co.dratavik.app.theme.model.Theme;
import kr.co.dratavik.app.theme.model.ThemeReply;

import config.AppConfig;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ReplyDialogs {
    /**
     * EditText에 스크롤 적용 여부 설정
     */
    public static void enableScrollInside(final EditText editText) {
        // The listener runs before the EditText's own touch handling. It only changes whether
        // ancestors may intercept, and returning false leaves typing, selection and scrolling to
        // the EditText.
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (editText.hasFocus() == true) {
                    // While the box has focus, ancestors are told not to steal the gesture, so the
                    // drag scrolls the text inside the box; a box without focus leaves them free
                    // to scroll the page.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // ACTION_MASK strips the pointer-index bits before the compare; on
                    // ACTION_SCROLL, interception is allowed again and the event is consumed.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows the not-enough-choco prompt: 충전 opens ChargeActivity with the extra type=list, and
     * cancel only closes the prompt.
     */
    public static void showChargeDialog(final Context context) {
        // 레이아웃 설정
        View layout = View.inflate(context, R.layout.popup_dialog, null);
        ((TextView) layout.findViewById(R.id.title_tv)).setText("확인");
        ((TextView) layout.findViewById(R.id.message_tv)).setText("초코가 부족하여 댓글을 쓰지 못하였습니다.\n초코를 충전하시겠습니까?");

        final DialogInterface.OnClickListener chargeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                Intent intent = new Intent(context, ChargeActivity.class);
                intent.putExtra("type", "list");
                context.startActivity(intent);
            }
        };

        // 대화상자 생성
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton("충전", chargeListener).setNegativeButton(android.R.string.cancel, null).create();
        // The custom view gets a parent only when the dialog is shown, so the padding reset that
        // follows must come after show() or getParent() would be null.
        dialog.show();
        ((View) layout.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * A null reply shows nothing. The question names a 댓글 at depth 0 and a 답글 at any positive
     * depth; for example, depth 1 gives "답글을 삭제하시겠습니까?".
     */
    public static void showDeleteDialog(final Context context, final ThemeReply reply, final TaskCallback<ThemeReplyDeleteTask> callback) {
        if (reply == null) {
            return;
        }
        String object = "댓글";
        if (reply.depth > 0) {
            object = "답글";
        }
        object = object + "을 삭제하시겠습니까?";

        final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // The delete task is created only on confirmation, with the reply's idx and the
                // caller's callback; 취소 just closes.
                ThemeReplyDeleteTask task = new ThemeReplyDeleteTask(context, reply.idx, callback);
                task.execute();
            }
        };

        // 레이아웃 설정
        View layout = View.inflate(context, R.layout.popup_dialog, null);
        ((TextView) layout.findViewById(R.id.title_tv)).setText("확인");
        ((TextView) layout.findViewById(R.id.message_tv)).setText(object);

        // 대화상자 생성
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton("확인", deleteListener).setNegativeButton("취소", null).create();
        dialog.show();
        ((View) layout.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * Three modes: no reply and no edit writes a top-level comment on the theme; a reply without
     * edit answers that reply; a reply with edit changes it. A null theme, or edit without a
     * reply, shows nothing.
     */
    public static void showWriteDialog(final Context context, final Theme theme, final ThemeReply reply, boolean isEdit, final TaskCallback<ThemeReplyWriteTask> callback) {
        if (theme == null) {
            return;
        }
        if (reply == null && isEdit == true) {
            return;
        }

        View layout = null;
        if (reply == null) {
            layout = inflateWriteReplyView(context, theme);
        } else {
            layout = inflateReplyView(context, theme, reply, isEdit);
        }

        final EditText contentEt = (EditText) layout.findViewById(R.id.content_et);
        // The draft is a new object, not the passed reply. parentIdx is always the theme; an edit
        // keeps the reply's idx and groupParentIdx, while a new answer uses reply.idx as its group
        // parent. For example, answering reply 42 on theme 7 gives parentIdx 7 and groupParentIdx
        // 42.
        ThemeReply tempReply = new ThemeReply();
        tempReply.parentIdx = theme.idx;
        if (isEdit == true) {
            tempReply.idx = reply.idx;
            tempReply.groupParentIdx = reply.groupParentIdx;
        } else if (reply != null) {
            tempReply.groupParentIdx = reply.idx;
        }
        // Location comes from the current account at the time the dialog opens, not from the reply
        // being answered.
        User user = UserAccount.getInstance();
        tempReply.latitude = user.latitude;
        tempReply.longitude = user.longitude;

        // 대화상자 생성
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();

        // OK is built with no listener; on show, DialogShowListener attaches the click handler
        // that validates the text before anything is sent.
        dialog.setOnShowListener(new DialogShowListener(dialog, contentEt, context, tempReply, callback));

        dialog.show();
        ((View) layout.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * Layout for a new top-level comment: the theme's author, its text and the choco notice shown
     * above the input box.
     */
    public static View inflateWriteReplyView(Context context, Theme theme) {
        View layout = View.inflate(context, R.layout.popup_theme_reply_write, null);

        TextView titleTv = (TextView) layout.findViewById(R.id.title_tv);
        ImageView profilePhotoIv = (ImageView) layout.findViewById(R.id.profile_photo_iv);
        TextView  profilePhotoCheckTv = (TextView) layout.findViewById(R.id.profile_photo_check_tv);
        TextView  contentTv = (TextView) layout.findViewById(R.id.content_tv);
        TextView  profileTv = (TextView) layout.findViewById(R.id.profile_tv);
        // Held as a TextView, because only TextView methods (setHint) are called on it.
        TextView  contentEt = (EditText) layout.findViewById(R.id.content_et);
        TextView   noticeTv = (TextView) layout.findViewById(R.id.notice_tv);

        // The shared loader is initialized on first use, because displayImage needs a configured
        // ImageLoader.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited() == false) {
            CommonUtils.initImageLoader(context);
        }
        // Images decode with power-of-two downsampling, are cached in memory only, ignore EXIF
        // orientation and start loading at once.
        DisplayImageOptions displayOption = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(false)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();

        titleTv.setText("댓글쓰기");
        contentEt.setHint("댓글을 입력해주세요.");

        // 프로필 사진이 있는지 확인
        profilePhotoIv.setVisibility(View.GONE);
        profilePhotoCheckTv.setVisibility(View.GONE);
        // The photo shows only when the author has one and it is confirmed; an unconfirmed photo
        // shows the check label instead, and no author or no photo hides both. When an author
        // exists, photoYN and photoConfirmYN must be non-null, or equals throws.
        if (theme.author != null && theme.author.photoYN.equals("Y")) {
            if(theme.author.photoConfirmYN.equals("Y")) {
                String url = theme.author.getPhotoUrl();
                profilePhotoIv.setVisibility(View.VISIBLE);
                imageLoader.displayImage(url+"&type=thumbNail", profilePhotoIv, displayOption);
            }
            else {
                profilePhotoCheckTv.setVisibility(View.VISIBLE);
            }
        }

        // 본문
        contentTv.setText(theme.content);

        // 프로필 텍스트
        // With no author record, the theme's own nickname and sex are shown with the 탈퇴회원
        // label, as for a reply.
        if(theme.author == null) {
            // theme.sex must be non-null here; the nickname is escaped because it goes into
            // fromHtml markup.
            String colorCode = theme.sex.equals("M") ? "#1E7CC2" : "#F85084";
            profileTv.setText(Html.fromHtml(theme.timeAgo + " <font color=\"" + colorCode + "\">" + htmlEncode(theme.nickname) + "</font>  <font color=\"#AAAAAA\">탈퇴회원</font>"));
        }
        else {
            String colorCode = theme.author.sex.equals("M") ? "#1E7CC2" : "#F85084";
            // The nickname is HTML-escaped before going into the fromHtml markup, but extra is
            // inserted as is. Sex "M" is shown in #1E7CC2 and anything else in #F85084.
            String profileString = theme.timeAgo + " <font color=\"" + colorCode + "\">" + htmlEncode(theme.author.nickname) + "</font> " + CommonUtils.getKoreanAge(theme.author.birthYear) + "세";
            User user = theme.author;
            // The distance is added only when both of the author's stored coordinates are
            // positive, so zero or a negative value counts as no location; for example, "25세"
            // becomes "25세 12km" when getDistanceKm returns 12.
            if(user.latitude > 0 && user.longitude > 0) {
                profileString += " " + CommonUtils.getDistanceKm(user.latitude, user.longitude) + "km";
            }
            profileTv.setText(Html.fromHtml(profileString));
        }

        // 공지사항
        noticeTv.setVisibility(View.VISIBLE);
        // account.id must be non-null; matching theme.userId marks the theme as the user's own.
        UserAccount account = UserAccount.getInstance();
        // An author replying on their own theme is told no choco is charged. Everyone else sees
        // the cost and their balance; with themeReplyChoco 10 and chocoCount 50, the text reads "10초코가
        // 차감됩니다" and "현재 50초코".
        if(account.id.equals(theme.userId) == true) {
            noticeTv.setText("* 본인이 작성한 테마토크이므로\n* 댓글 및 답글 작성시에 초코가 차감되지 않습니다.");
        }
        else {
            noticeTv.setText("* 댓글 및 답글 작성시에 " + AppConfig.themeReplyChoco +"초코가 차감됩니다.\n* 현재 " + account.chocoCount +"초코를 소지하고 있습니다.");
        }

        return layout;
    }

    /**
     * Layout for answering or editing an existing reply: it shows that reply rather than the
     * theme, and uses the theme only for the owner check in the notice.
     */
    public static View inflateReplyView(Context context, Theme theme, ThemeReply reply, boolean isEdit) {
        View layout = View.inflate(context, R.layout.popup_theme_reply_write, null);

        TextView titleTv = (TextView) layout.findViewById(R.id.title_tv);
        ImageView profilePhotoIv = (ImageView) layout.findViewById(R.id.profile_photo_iv);
        TextView  profilePhotoCheckTv = (TextView) layout.findViewById(R.id.profile_photo_check_tv);
        TextView  contentTv = (TextView) layout.findViewById(R.id.content_tv);
        TextView  profileTv = (TextView) layout.findViewById(R.id.profile_tv);
        TextView  contentEt = (EditText) layout.findViewById(R.id.content_et);
        TextView   noticeTv = (TextView) layout.findViewById(R.id.notice_tv);

        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited() == false) {
            CommonUtils.initImageLoader(context);
        }
        DisplayImageOptions displayOption = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(false)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();

        // 타이틀과 내용
        if(isEdit == true) {
            if (reply.depth == 0) {
                titleTv.setText("댓글수정");
                contentEt.setHint("댓글을 입력해주세요.");
            } else {
                titleTv.setText("답글수정");
                contentEt.setHint("답글을 입력해주세요.");
            }
            contentEt.setText(reply.content);
        }
        else {
            titleTv.setText("답글쓰기");
            contentEt.setHint("답글을 입력해주세요.");
        }

        // 프로필 사진이 있는지 확인
        profilePhotoIv.setVisibility(View.GONE);
        profilePhotoCheckTv.setVisibility(View.GONE);
        // Same photo rules as for a new comment, applied to the reply's author.
        if (reply.author != null && reply.author.photoYN.equals("Y")) {
            if(reply.author.photoConfirmYN.equals("Y")) {
                String url = reply.author.getPhotoUrl();
                profilePhotoIv.setVisibility(View.VISIBLE);
                imageLoader.displayImage(url+"&type=thumbNail", profilePhotoIv, displayOption);
            }
            else {
                profilePhotoCheckTv.setVisibility(View.VISIBLE);
            }
        }

        // 본문
        CharSequence content = reply.content;
        // Depth 2 names who is being answered: the target's nickname coloured by sex, or grey 탈퇴회원
        // when targetUser is null. The nickname and the text are escaped because both pass through
        // fromHtml; other depths show the plain content.
        if(reply.depth == 2) {
            User targetUser = reply.targetUser;
            if (targetUser == null) {
                content = Html.fromHtml("<font color=\"#AAAAAA\">탈퇴회원</font> " + htmlEncode(reply.content));
            } else {
                String replyToColorCode = targetUser.sex.equals("M") ? "#1E7CC2" : "#F85084";
                content = Html.fromHtml("<font color=\"" + replyToColorCode + "\">" + htmlEncode(reply.targetUser.nickname) + "</font> " + htmlEncode(reply.content));
            }
        }
        contentTv.setText(content);

        // 프로필 텍스트
        String profileString = "";
        // With an author, the line is the time, the coloured nickname, the Korean age, and a
        // distance from the reply's own coordinates, unlike the write view, which uses the
        // author's. Without one, the reply's stored nickname and sex are shown with grey 탈퇴회원.
        if(reply.author != null) {
            String colorCode = reply.author.sex.equals("M") ? "#1E7CC2" : "#F85084";	// 남성 파랑, 여성 핑크
            profileString = reply.timeAgo + " <font color=\"" + colorCode + "\">" + htmlEncode(reply.author.nickname) + "</font> " + CommonUtils.getKoreanAge(reply.author.birthYear) + "세";
            if (reply.latitude > 0 && reply.longitude > 0) {
                profileString += " " + CommonUtils.getDistanceKm(reply.latitude, reply.longitude) + "km";
            }
        }
        else {
            String colorCode = reply.sex.equals("M") ? "#1E7CC2" : "#F85084";	// 남성 파랑, 여성 핑크
            profileString = reply.timeAgo + " <font color=\"" + colorCode + "\">" + htmlEncode(reply.nickname) + "</font>  <font color=\"#AAAAAA\">탈퇴회원</font>";
        }
        profileTv.setText(Html.fromHtml(profileString));

        // 공지사항
        if(isEdit == true) {
            noticeTv.setVisibility(View.GONE);
        }
        else {
            noticeTv.setVisibility(View.VISIBLE);
            UserAccount account = UserAccount.getInstance();
            if (account.id.equals(theme.userId) == true) {
                noticeTv.setText("* 본인이 작성한 테마토크이므로\n* 댓글 및 답글 작성시에 초코가 차감되지 않습니다.");
            } else {
                noticeTv.setText("* 댓글 및 답글 작성시에 " + AppConfig.themeReplyChoco + "초코가 차감됩니다.\n* 현재 " + account.chocoCount + "초코를 소지하고 있습니다.");
            }
        }
        return layout;
    }

    /**
     * Escapes HTML-special characters for fromHtml input. Null stays null, which string
     * concatenation then prints as "null".
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
