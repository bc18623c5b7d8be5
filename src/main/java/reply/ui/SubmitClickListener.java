/*
 * Handles OK in the write dialog. Empty text after trimming shows a toast and refocuses the box,
 * leaving the dialog open; otherwise the text goes into the shared draft reply,
 * ThemeReplyWriteTask starts with the callback, and the dialog closes.
 */
package reply.ui;

import android.view.View;
import android.widget.Toast;

import app.theme.ThemeReplyWriteTask;

class SubmitClickListener implements View.OnClickListener {
    final DialogShowListener listener;

    SubmitClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String content = listener.contentEt.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(listener.context, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show();
            listener.contentEt.requestFocus();
            return;
        }
        listener.reply.content = content;
        new ThemeReplyWriteTask(listener.context, listener.reply, listener.callback).execute();
        listener.dialog.dismiss();
    }
}
