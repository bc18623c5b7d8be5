// Stand-in for Play services' SmsRetrieverClient under the app's name (sms.SmsWatcher): start() =
// startSmsRetriever(), which succeeds; the SMS itself arrives later as the SmsRetriever.SMS_RETRIEVED_ACTION
// broadcast (sent with SmsRetriever.SEND_PERMISSION) that the app registers for.
package sms;

import android.content.Context;

import tasks.Task;
import tasks.TaskSource;

public final class SmsWatcher {
    private SmsWatcher() {
    }

    public static SmsWatcher getClient(Context context) {
        return new SmsWatcher();
    }

    public Task<Void> start() {
        // Succeeds at once without asking Play services to listen for an SMS.
        TaskSource<Void> source = new TaskSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
