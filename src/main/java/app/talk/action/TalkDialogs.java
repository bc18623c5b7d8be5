/*
 * Static dialog helpers sharing the popup_dialog layout. confirm() fills title and message and
 * ties the caller's listener to the positive button, while showMessageEvent shows a one-button
 * notice. delete and unseal create their tasks inside the click handler, so cancelling starts
 * nothing and the callback is never called.
 */
package app.talk.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.talk.task.DeleteTalkTask;
import app.talk.task.UnsealTask;
import callback.TaskCallback;
import config.AppConfig;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.talk.model.Talk;

/**
 * Confirm dialogs for the talk board's own actions; each task starts only from the positive button.
 */
public class TalkDialogs {

    public static void delete(final Context context, final Talk talk, final TaskCallback<DeleteTalkTask> callback) {
        confirm(context, "토크를 삭제하시겠습니까?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // talk.index is read when the button is tapped.
                new DeleteTalkTask(context, talk.index, callback).execute();
            }
        });
    }

    public static void unseal(final Context context, final TaskCallback<UnsealTask> callback) {
        confirm(context, "초코를 사용하여 봉인을 해제하시겠습니까?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // Takes no talk; the task gets only the context and callback.
                new UnsealTask(context, callback).execute();
            }
        });
    }

    /** The event dialog after a login the server marked as a message-prize winner. */
    public static void showMessageEvent(Context context) {
        // The amount shown is AppConfig.talkEventChoco, read each time the dialog is built.
        View layout = View.inflate(context, R.layout.popup_dialog, null);
        ((TextView) layout.findViewById(R.id.title_tv)).setText("쪽지 당첨 이벤트");
        ((TextView) layout.findViewById(R.id.message_tv)).setText("축하합니다! 쪽지 이벤트에 당첨되어 " + AppConfig.talkEventChoco + "초코가 지급되었습니다.");

        // The only button has a null listener, so it just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton("확인", null).create();
        // The layout has a parent only after show(), so the padding is cleared afterwards.
        dialog.show();
        ((View) layout.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * Both delete and unseal pass through here; the negative button has no listener and only
     * dismisses.
     */
    private static void confirm(Context context, String message, DialogInterface.OnClickListener okListener) {
        View layout = View.inflate(context, R.layout.popup_dialog, null);
        ((TextView) layout.findViewById(R.id.title_tv)).setText("확인");
        ((TextView) layout.findViewById(R.id.message_tv)).setText(message);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton("확인", okListener).setNegativeButton("취소", null).create();
        dialog.show();
        ((View) layout.getParent()).setPadding(0, 0, 0, 0);
    }
}
