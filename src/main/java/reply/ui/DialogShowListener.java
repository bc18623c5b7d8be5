/*
 * Runs when the write dialog appears: it hands the positive button to a SubmitClickListener, which
 * reads the dialog, text box, context, draft reply and callback straight from this object, and it
 * lets the content box scroll inside the dialog.
 */
package reply.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import callback.TaskCallback;

import app.theme.ThemeReplyWriteTask;

import kr.co.dratavik.app.theme.model.ThemeReply;

class DialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final EditText contentEt;
    final Context context;
    final ThemeReply reply;
    /**
     * The draft ThemeReply is shared with SubmitClickListener, which writes the trimmed text into
     * it before sending.
     */
    final TaskCallback<ThemeReplyWriteTask> callback;

    DialogShowListener(AlertDialog dialog, EditText contentEt, Context context, ThemeReply reply, TaskCallback<ThemeReplyWriteTask> callback) {
        this.dialog = dialog;
        this.contentEt = contentEt;
        this.context = context;
        this.reply = reply;
        this.callback = callback;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // This listener replaces the auto-dismiss, so the dialog stays open until
        // SubmitClickListener dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SubmitClickListener(this));
        ReplyDialogs.enableScrollInside(contentEt);
    }
}
