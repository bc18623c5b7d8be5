/*
 * Runs the phone verification screen. On creation it registers an SMS Retriever receiver and asks
 * the server for the user's current certification record; depending on that record it fills in a
 * mobile number and may request a code at once. Sending a code stores the returned certification
 * and refreshes the views; confirming sends the typed or SMS-extracted code together with the
 * certification id. The shared `certification` field picks the branch in both views and
 * verification: null or id -1 means not started, "ready" means waiting for a code, and "success"
 * means done. A completed verification opens MainActivity and finishes this activity.
 */
package kr.co.dratavik.app.certification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import app.certification.task.CertificationCheckTask;
import app.certification.task.CertificationSendTask;
import app.certification.task.OtpVerifyTask;

import app.utils.CommonUtils;
import app.utils.AppSignatureHelper;

import callback.TaskCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.certification.model.Certification;
import kr.co.dratavik.app.certification.receiver.SmsRetrieverReceiver;
import kr.co.dratavik.app.main.MainActivity;

import text.StringUtils;

import sms.SmsWatcher;

public class CertificationActivity extends Activity {
    /**
     * Kept so the anonymous listeners and callbacks below can reach the activity for toasts,
     * tasks, dialogs and intents.
     */
    private final Context context = this;

    private TextView titleView;

    private TextView mobileView;
    private TextView statusView;
    private LinearLayout inputLayout;

    private EditText mobileInput;
    private Button sendButton;

    private EditText otpInput;
    private Button confirmButton;

    private Certification certification;
    private SmsRetrieverReceiver smsReceiver;

    /**
     * Only changes the wording of the status text in the "ready" state.
     */
    private boolean isProfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initViews; the receiver is registered once per creation
        // and removed here.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    /**
     * MARK : Views
     * 화면 설정
     */
    private void initViews() {
        Intent intent = getIntent();
        // Without the extra, isProfile keeps its default of false.
        if (intent.hasExtra("isProfile")) {
            isProfile = intent.getBooleanExtra("isProfile", isProfile);
        }

        titleView = findViewById(R.id.title_tv);

        mobileView = findViewById(R.id.mobile_tv);
        statusView = findViewById(R.id.status_tv);
        inputLayout = findViewById(R.id.input_ll);

        mobileInput = findViewById(R.id.mobile_et);
        sendButton = findViewById(R.id.send_btn);

        otpInput = findViewById(R.id.otp_et);
        confirmButton = findViewById(R.id.confirm_btn);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOtp(false);
            }
        });

        // Runs when a retrieved SMS arrives and fills in and submits the code without user input.
        smsReceiver = new SmsRetrieverReceiver(new TaskCallback<SmsRetrieverReceiver>() {
            @Override
            public void onComplete(SmsRetrieverReceiver receiver) {
                if (otpInput != null && receiver.getSmsMessage() != null) {
                    try {
                        // Takes the first run of 4 to 6 digits inside square brackets, e.g. "[Code
                        // 482913] enter it" yields "482913"; with longer runs such as "[12345678]"
                        // the group takes the first six digits.
                        Pattern pattern = Pattern.compile("[\\[].*?([0-9]{4,6}).*?[\\]]");

                        Matcher matcher = pattern.matcher(receiver.getSmsMessage());
                        // If nothing matches, group(1) throws IllegalStateException, which the
                        // catch below prints and ignores, so the field stays unchanged.
                        matcher.find();

                        if (matcher.group(1) != null) {
                            otpInput.setText(matcher.group(1));
                            // Passing true makes a successful check show the confirmation dialog
                            // instead of a toast.
                            verifyOtp(true);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });
        // The broadcast permission limits delivery to senders holding the SMS Retriever
        // permission; the certification is loaded only after the receiver is in place, so an
        // automatic code request cannot arrive before it.
        registerReceiver(smsReceiver, smsReceiver.createIntentFilter(), SmsRetriever.SEND_PERMISSION, null);
        loadCertification();
    }

    /**
     * MARK : Functions
     * 핸드폰 인증 메인 이동
     */
    private void goToMain() {
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent); finish();
    }

    /**
     * 인증번호 발송
     */
    private void requestOtp() {
        // An empty number and a badly formed number get separate messages, and both return before
        // any request.
        String mobile = mobileInput.getText().toString().trim();
        if (mobile.length() == 0) {
            Toast.makeText(context, "핸드폰번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
            mobileInput.requestFocus();
            return;
        }
        if (!CommonUtils.isValidPhoneNumber(mobile)) {
            Toast.makeText(context, "올바른 핸드폰번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
            mobileInput.requestFocus();
            return;
        }
        // 앱 시그니처 가져오기
        AppSignatureHelper signatureHelper = new AppSignatureHelper(context);
        // The first app signature hash goes to the server with the number; SMS Retriever only
        // delivers messages that contain the app's hash.
        String hash = signatureHelper.getAppSignatureHashes().get(0);
        // 작업 실행
        CertificationSendTask certificationSendTask = new CertificationSendTask(context, mobile, hash, new TaskCallback<CertificationSendTask>() {
            @Override public void onComplete(CertificationSendTask waitingTask) {
                // 결과 확인
                if (waitingTask.getResultCode() == 1) {
                    // 인증정보 확인
                    Toast.makeText(context, "인증번호를 발송하였습니다.", Toast.LENGTH_SHORT).show();
                    // Storing the returned certification first lets updateViews switch to the
                    // waiting layout with its resend button.
                    certification = waitingTask.getCertification();
                    updateViews();
                    startSmsWatcher();
                }
                else Toast.makeText(context, waitingTask.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        certificationSendTask.execute();
    }

    /**
     * 인증번호 확인
     *
     * @param autoVerify 자동 입력 및 확인 여부
     */
    private void verifyOtp(final boolean autoVerify) {
        // Any status other than "success" or "ready" falls through all branches and does nothing.
        if (certification == null || certification.id == -1) { // 인증 준비
            Toast.makeText(context, "휴대폰 인증을 진행해주세요.", Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isEmpty(certification.status) && certification.status.equals("success")) { // 인증 완료
            // An already completed certification skips the server call and goes straight to the
            // main screen.
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent); finish();
        } else if (!StringUtils.isEmpty(certification.status) && certification.status.equals("ready")) {  // 인증 대기
            // 입력된 값 확인
            String otp = otpInput.getText().toString().trim();
            if (otp.length() == 0) {
                Toast.makeText(context, "인증번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
                otpInput.requestFocus();
                return;
            }
            // 작업 실행
            OtpVerifyTask otpVerifyTask = new OtpVerifyTask(context, certification.id, otp, new TaskCallback<OtpVerifyTask>() {
                @Override public void onComplete(OtpVerifyTask waitingTask) {
                    // 결과 확인
                    if (waitingTask.getResultCode() == 1) {
                        // 확인창 표시
                        if (autoVerify) {
                            // The automatic path shows a dialog that cannot be cancelled, so the
                            // user must tap its button to move on.
                            showCompletionDialog();
                        } else {
                            Toast.makeText(context, "핸드폰 인증이 완료되었습니다~", Toast.LENGTH_SHORT).show();
                            goToMain();
                        }
                    }
                    // 에러 표시
                    else Toast.makeText(context, waitingTask.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            otpVerifyTask.execute();
        }
    }

    /**
     * 인증완료 창 표시
     */
    private void showCompletionDialog() {
        // 화면 설정
        @SuppressLint("InflateParams")
        View view = View.inflate(context, R.layout.popup_dialog, null);
        ((TextView)view.findViewById(R.id.title_tv)).setText("핸드폰 인증");
        ((TextView)view.findViewById(R.id.message_tv)).setText("핸드폰 인증이 완료되었습니다.");
        ((TextView)view.findViewById(R.id.message_tv)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        // Replaces the message view's layout params so it spans the full width and can be centred.
        view.findViewById(R.id.message_tv).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((TextView)view.findViewById(R.id.message_tv)).setGravity(Gravity.CENTER_HORIZONTAL);
        view.findViewById(R.id.message_tv).setPadding(CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8));

        // 팝업 버튼 설정
        new AlertDialog.Builder(context).setView(view)
                .setPositiveButton("확인하기", new DialogInterface.OnClickListener() {
                             @Override public void onClick(DialogInterface dialog, int which) { goToMain(); }})
                .setCancelable(false).create().show();

        // 팝업 수정하기
        ((View) view.getParent()).setPadding(0, 0, 0, 0);

    }

    /**
     * 인증 문자 수신 시작
     */
    private void startSmsWatcher() {
        SmsWatcher.getClient(context).start();
    }

    /**
     * MARK : Certification
     * 핸드폰 인증 정보 가져오기
     */
    private void loadCertification() {
        CertificationCheckTask certificationCheckTask = new CertificationCheckTask(context, new TaskCallback<CertificationCheckTask>() {
            @Override
            public void onComplete(CertificationCheckTask waitingTask) {
                // A null result keeps any certification already held instead of clearing it.
                if (waitingTask.getCertification() != null) {
                    certification = waitingTask.getCertification();
                }
                updateViews();

                // 인증 정보 및 대기 상태 확인
                if (certification == null || certification.id == -1) {
                    if (!StringUtils.isEmpty(waitingTask.getUserMobile()) && CommonUtils.isValidPhoneNumber(waitingTask.getUserMobile())) {
                        mobileInput.setText(waitingTask.getUserMobile());
                    } else if (CommonUtils.getPhoneNumber(context) != null && CommonUtils.isValidPhoneNumber(CommonUtils.getPhoneNumber(context))) {
                        mobileInput.setText(CommonUtils.getPhoneNumber(context));
                    } else {
                        return;
                    }
                }
                else if (StringUtils.isEmpty(certification.status) || !certification.status.equals("ready") || !certification.autoSend) {
                    return;
                }
                // requestOtp reads mobileInput, which is why the number is written into that field
                // first.
                requestOtp();
            }
        });
        certificationCheckTask.execute();
    }

    /**
     * 화면 갱신
     */
    private void updateViews() {
        // 인증 완료
        if (certification != null && certification.id != -1 && !StringUtils.isEmpty(certification.status) && certification.status.equals("success")) {
            mobileView.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);

            mobileView.setText(certification.mobile);
            // The certified date is parsed, formatted and placed above the completion line.
            statusView.setText(String.format("%s\n핸드폰 인증이 완료되었습니다.", CommonUtils.formatKoreanDate(CommonUtils.parseDate(certification.certifiedDate))));
        }
        // 인증 대기
        else if (certification != null && certification.id != -1 && !StringUtils.isEmpty(certification.status) && certification.status.equals("ready")) {
            mobileView.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);

            if (isProfile) {
                statusView.setText("핸드폰으로 인증번호를 발송하였습니다\n\n인증번호를 입력하여\n핸드폰 인증을 완료하여 주십시오.");
            } else {
                statusView.setText("핸드폰 미인증 회원이어서\n핸드폰으로 인증번호를 발송하였습니다\n\n인증번호를 입력하여\n핸드폰 인증을 완료하여 주십시오.");
            }

            // 번호 자동 입력
            mobileInput.setText(certification.mobile);

            sendButton.setText("재전송");
            sendButton.setBackgroundResource(R.drawable.btn_negative_x);

            otpInput.requestFocus();
        } else {
            // Covers a null certification, id -1 and any status other than "success" or "ready".
            mobileView.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);

            statusView.setText("핸드폰 인증이 되지 않았습니다.\n다시 인증하여 주십시오");
            sendButton.setText("인증요청");
            sendButton.setBackgroundResource(R.drawable.btn_primary_x);
        }
    }
}
