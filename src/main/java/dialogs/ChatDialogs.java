/*
 * Builds the message, report and top-up dialogs for a user, and sends the typed text either as a
 * message or to one of several report tasks. The plain show methods pass a null target to their
 * WithTarget variants. Those variants inflate popup_send, fill in the profile and notice text, and
 * on confirm trim the input and call sendMessage or sendReport. The targetType string picks the
 * notice text, the report task and the message type, and the optional target supplies the index.
 * AppConfig.lastMessage is shared state: each send stores the text, and the next send dialog
 * prefills its input from it.
 */
package dialogs;

import app.consult.task.ReportTask;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.utils.CommonUtils;

import app.talk.task.ReportTalkTask;

import app.theme.ThemePostReportTask;
import app.theme.ThemeReportTask;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.consult.model.Consult;
import kr.co.dratavik.app.message.model.Message;
import kr.co.dratavik.app.more.ChargeActivity;
import kr.co.dratavik.app.talk.model.Talk;
import kr.co.dratavik.app.theme.model.Theme;
import kr.co.dratavik.app.theme.model.ThemeReply;

import app.chat.ChatStore;

import app.model.ApiResult;

import config.AppConfig;

public class ChatDialogs {
	@SuppressLint("DefaultLocale")
	private static CharSequence noticeText(String targetType, Object target) {
		// The default notice uses messageChoco; theme and Consult targets replace it below.
		String noticeText = String.format("* 쪽지 발송시에 %d초코가 차감됩니다.\n* 현재 %d초코를 소지하고 있습니다.", AppConfig.messageChoco, UserAccount.getInstance().chocoCount);

		// The theme check comes first, so a "theme" type always gets the theme price even when a
		// Consult target is passed.
		if (targetType.equals("theme")) { // 테마 쪽지
			noticeText = String.format("* 테마 쪽지 발송시에 %d초코가 차감됩니다.\n* 현재 %d초코를 소지하고 있습니다.", AppConfig.messageThemeChoco, UserAccount.getInstance().chocoCount);
		} else {
			// A "consult" type with a null or non-Consult target keeps the default messageChoco
			// notice; the Consult's own choco fills both price slots.
			if (targetType.equals("consult") && target != null && target instanceof Consult) { // 컨설쪽지.
				Consult consult = (Consult)target;

				noticeText = String.format("* 이 회원의 컨설요금은 %d초코입니다.\n* 컨설쪽지 발송시마다 %d초코가 차감됩니다.\n* 현재 %d초코를 소지하고 있습니다."
					, consult.choco
					, consult.choco
					, UserAccount.getInstance().chocoCount);
			}
		}

		return noticeText;
	}

	private static CharSequence profileText(User user) {
		CharSequence profile;
		// the nickname is escaped so that it is shown as plain text inside the HTML
		String nickname = user.nickname == null ? null : TextUtils.htmlEncode(user.nickname);

		// user.sex must be non-null; any value other than exactly "M" takes the female branch with
		// its pink colour.
		if (user.sex.equals("M")) {
			profile = Html.fromHtml(String.format("<font color=\"%s\">%s</font> (남%s세)", "#1E7CC2", nickname, CommonUtils.getKoreanAge(user.birthYear)));
		} else {
			profile = Html.fromHtml(String.format("<font color=\"%s\">%s</font> (여%s세)", "#F85084", nickname, CommonUtils.getKoreanAge(user.birthYear)));
		}

		return profile;
	}

	private static CharSequence reportNotice() {
		return "* 신고내용을 적어주십시오.";
	}

	/**
	 * The targetType string picks the report task; every case except "people" also needs a target
	 * of the matching class. If nothing matches, nothing is sent and the user gets no feedback.
	 */
	private static void sendReport(final Context context, String targetType, final User user, final String content, final String reason, Object target) {
		if (targetType.equals("talk") && target != null && target instanceof Talk) {
			Talk talk = (Talk)target;
			new ReportTalkTask(context, user.id, content, reason, talk.index, null).execute(null, null, null);
		} else if (targetType.equals("consult") && target != null && target instanceof Consult) {
			Consult consult = (Consult)target;
			new ReportTask(context, user.id, content, reason, consult.idx, null).execute(null, null, null);
		} else if (targetType.equals("people")) {
			new app.profile.ReportTask(context, user.id, content, reason, null).execute(null, null, null);
		} else if (targetType.equals("theme") && target != null && target instanceof Theme) {
			Theme theme = (Theme)target;
			new ThemePostReportTask(context, user.id, content, reason, theme.idx, null).execute();
		} else if (targetType.equals("themeReply") && target != null && target instanceof ThemeReply) {
			ThemeReply themeReply = (ThemeReply)target;
			new ThemeReportTask(context, user.id, content, reason, themeReply.idx, null).execute();
		}
	}

	/**
	 * Fills a Message from the given user's fields and the target type, then sends it
	 * asynchronously through ChatStore; the result is reported by toast in the listener.
	 */
	private static void sendMessage(final Context context, String targetType, User user, String content, Object target) {
		Message message = new Message();
		message.setType(Message.typeMine);
		message.setSender(user.id);
		message.setName(user.nickname);
		message.setSex(user.sex);
		message.setBirthYear(user.birthYear);
		message.setCertYn(user.certYN);
		// The distance text is the CommonUtils value for the user's coordinates with "km"
		// appended, for example "3km".
		message.setDistance(CommonUtils.getDistanceKm(user.latitude, user.longitude) + "km");
		message.setMsgType(targetType);
		message.setMsg(content);
		// Only Consult targets set the consult flag and carry the consult idx.
		if (target != null && target instanceof Consult) {
			message.setConsultYn("Y");
			message.setConsultIdx(((Consult)target).idx);
		}

		// The text is stored before the send completes, so it is prefilled in the next send dialog
		// even if this send fails.
		AppConfig.lastMessage = content;

		ChatStore.getInstance(context).sendMessageAsync(message, new ChatStore.SendListener() {
			@Override
			public void onSendStart(AsyncTask<Void, Void, ApiResult> task, Message message) {

			}

			@Override
			public void onSendDone(Message message, ApiResult response) {
				int code = response.getCode();

				// Code 10001 means success. Any other code shows the server's message, and code
				// 10004 also opens the top-up dialog.
				if (code == 10001) {
					// 성공
					Toast.makeText(context, "쪽지를 보냈습니다.", Toast.LENGTH_SHORT).show();
				} else {
					// 실패
					Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();

					if (code == 10004) {
						// 초코 부족
						showChargeDialog(context);
					}
				}
			}
		});
	}

	/**
	 * Asks whether to top up; the positive button opens ChargeActivity with the extra type set to
	 * "list", and cancel just closes the dialog.
	 */
	public static void showChargeDialog(final Context context) {
		View contentView = View.inflate(context, R.layout.popup_dialog, null);

		TextView titleView = contentView.findViewById(R.id.title_tv);
		titleView.setText("확인");
		TextView messageView = contentView.findViewById(R.id.message_tv);
		messageView.setText("초코가 부족하여 쪽지를 쓰지 못하였습니다.\n초코 충전을 하시겠습니까?");

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(contentView)
				.setPositiveButton("충전", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, ChargeActivity.class);
						intent.putExtra("type", "list");
						context.startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// The dialog is shown first so that the custom view has been placed in the dialog's
		// layout; only then can its parent's padding be set to zero.
		dialog.show();
		((View)contentView.getParent()).setPadding(0, 0, 0, 0);
	}

	/**
	 * With a null target, a "consult" type falls back to the default notice.
	 */
	public static void showSendDialog(Context context, String targetType, User user) {
		showSendDialogWithTarget(context, targetType, user, null);
	}

	public static void showSendDialogWithTarget(final Context context, final String targetType, final User user, final Object target) {
		View contentView = View.inflate(context, R.layout.popup_send, null);

		TextView titleView = contentView.findViewById(R.id.title_tv);
		TextView profileView = contentView.findViewById(R.id.profile_tv);
		final EditText inputView = contentView.findViewById(R.id.input_et);
		final TextView noticeView = contentView.findViewById(R.id.notice_tv);

		// Only "consult" gets the consult title; every other type shows the plain message title.
		titleView.setText(targetType.equals("consult") ? "컨설쪽지보내기" : "쪽지보내기");
		profileView.setText(profileText(user));
		// The input is prefilled from the last message sent, which can be null before any send.
		inputView.setText(AppConfig.lastMessage);
		noticeView.setText(noticeText(targetType, target));

		AlertDialog dialog = new AlertDialog.Builder(context)
			.setView(contentView)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String content = inputView.getText().toString().trim();

					// Input that is empty after trimming shows a toast and sends nothing; the
					// dialog still closes, because AlertDialog buttons dismiss it by default.
					if (content.length() == 0) {
						Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}

					sendMessage(context, targetType, user, content, target);
				}
			})
			.setNegativeButton("취소", null)
			.create();
		dialog.show();
		((View)contentView.getParent()).setPadding(0, 0, 0, 0);
	}

	/**
	 * Passes a null target, so only the "people" type can produce a report here.
	 */
	public static void showReportDialog(Context context, String targetType, User user, String reason) {
		showReportDialogWithTarget(context,targetType, user, reason, null);
	}

	public static void showReportDialogWithTarget(final Context context, final String targetType, final User user, final String reason, final Object target) {
		View contentView = View.inflate(context, R.layout.popup_send, null);

		TextView titleView = contentView.findViewById(R.id.title_tv);
		TextView profileView = contentView.findViewById(R.id.profile_tv);
		final EditText inputView = contentView.findViewById(R.id.input_et);
		final TextView noticeView = contentView.findViewById(R.id.notice_tv);

		titleView.setText("신고하기");
		profileView.setText(profileText(user));
		// Unlike the send dialog, the report input always starts empty and never reads
		// lastMessage.
		inputView.setText("");
		noticeView.setText(reportNotice());

		AlertDialog dialog = new AlertDialog.Builder(context)
			.setView(contentView)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String content = inputView.getText().toString().trim();

					if (content.length() == 0) {
						Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}

					// reason is passed through unchanged; content is the trimmed text the user
					// typed.
					sendReport(context, targetType, user, content, reason, target);
				}
			})
			.setNegativeButton("취소", null)
			.create();
		dialog.show();
		((View)contentView.getParent()).setPadding(0, 0, 0, 0);
	}
}
