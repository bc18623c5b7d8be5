/*
 * Both actions go through confirm(), which fills the popup_dialog layout and ties the given
 * listener to the positive button, while the negative button only closes the dialog. Each task is
 * created inside the click handler, so declining creates no task and the callback is never called.
 */
package api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.consult.task.DeletePostTask;
import app.consult.task.UnsealTask;
import callback.TaskCallback;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.consult.model.Consult;

/**
 * Confirm dialogs for the consult board's own actions; each task starts only from the positive
 * button.
 */
public class ConsultApi {

    public static void deletePost(final Context context, final Consult consult, final TaskCallback<DeletePostTask> callback) {
        confirm(context, "컨설을 삭제하시겠습니까?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // consult.idx is read when the button is tapped, not when the dialog opens.
                new DeletePostTask(context, consult.idx, callback).execute();
            }
        });
    }

    public static void unseal(final Context context, final TaskCallback<UnsealTask> callback) {
        confirm(context, "초코를 사용하여 봉인을 해제하시겠습니까?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                new UnsealTask(context, callback).execute();
            }
        });
    }

    private static void confirm(Context context, String message, DialogInterface.OnClickListener okListener) {
        View layout = View.inflate(context, R.layout.popup_dialog, null);
        ((TextView) layout.findViewById(R.id.title_tv)).setText("확인");
        ((TextView) layout.findViewById(R.id.message_tv)).setText(message);

        // A null negative listener just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton("확인", okListener).setNegativeButton("취소", null).create();
        // The layout has a parent only once show() attaches it, so the padding can be cleared only
        // after this call.
        dialog.show();
        ((View) layout.getParent()).setPadding(0, 0, 0, 0);
    }
}
