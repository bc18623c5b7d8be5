/*
 * Listens for SMS Retriever broadcasts, keeps the text of a successfully retrieved message and
 * passes itself to an optional callback, which reads the text through getSmsMessage.
 */
package kr.co.dratavik.app.certification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import callback.TaskCallback;

import text.StringUtils;

/**
 * 핸드폰 인증 문자 수신 처리
 */
public class SmsRetrieverReceiver extends BroadcastReceiver {
    private String smsMessage; // 수신 메시지
    private TaskCallback<SmsRetrieverReceiver> listener; // 콜백 리스너

    /**
     * Without a listener, messages are still stored but nobody is notified.
     */
    public SmsRetrieverReceiver() {}

    public SmsRetrieverReceiver(TaskCallback<SmsRetrieverReceiver> listener) {
        this.listener = listener;
    }

    /**
     * The filter matches only the SMS Retriever action, so no other broadcast reaches onReceive
     * through it.
     */
    public IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);

        return intentFilter;
    }

    public String getSmsMessage() {
        return smsMessage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions and any status code other than success, such as a timeout, are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            Status status = (Status) bundle.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                // 수신 성공
                case CommonStatusCodes.SUCCESS: {
                    String smsMessage = (String) bundle.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                    // An empty message neither replaces the stored one nor triggers the callback.
                    if (!StringUtils.isEmpty(smsMessage)) {
                        this.smsMessage = smsMessage;
                        if (listener != null) {
                            listener.onComplete(this);
                        }
                    }
                    break;
                }
            }
        }
    }
}
