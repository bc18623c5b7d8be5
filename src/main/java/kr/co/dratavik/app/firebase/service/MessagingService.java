package kr.co.dratavik.app.firebase.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.utils.CommonUtils;

import java.util.Map;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.firebase.FCMRedirector;

import network.HttpRequest;

import app.chat.ChatStore;
import app.chat.FriendManager;

import config.AppConfig;

public class MessagingService extends FirebaseMessagingService {

	// 프리퍼런스
	private static SharedPreferences prefs;

	private NotificationManager notificationManager;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();

		if (data.containsKey("otp")) {
			sendOtpConfirm(data);
		} else if (data.containsKey("isValidApp")) {
			handleValidAppCheck(data);
		} else if (!data.isEmpty()) {

			showPushNotification(data);
		}
	}

	private void sendOtpConfirm(Map<String, String> data) {
		String userId = String.valueOf(data.get("userid"));
		String otp = String.valueOf(data.get("otp"));

		// 네트워크 작업
		HttpRequest httpRequest = new HttpRequest(getApplication());
		httpRequest.setUrl("https://app.messenger.example/");
		httpRequest.setAsync(true);
		httpRequest.addParam("action", "appDeviceConfirm");
		httpRequest.addParam("userid", userId);
		httpRequest.addParam("otp", otp);
		httpRequest.execute();
	}

	private void showPushNotification(Map<String, String> data) {
		try {
			// 수신된 메시지 저장
			ChatStore.getInstance(getApplication()).receiveMessages();

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());

			// 푸시 수신 여부
			boolean pushSwitch = prefs.getBoolean("pushSwitch", true);

			// 푸시 효과음 여부
			boolean pushSound = prefs.getBoolean("pushSound", true);

			// 푸시 진동 여부
			boolean pushVibe = prefs.getBoolean("pushVibe", true);

			// 메시지 상대방
			final String userId = String.valueOf(data.get("userid"));

			// 발신자 닉네임
			String nickname = data.get("nickname") == null ? "" : data.get("nickname");

			// 메시지
			String msg = String.valueOf(data.get("msg"));

			// 푸시 유형
			String pushType = String.valueOf(data.get("pushType"));

			// 계정 정보와 일치하는 발신자는 수신 제외
			if (pushType.equals("consultMessage")) {
				if (UserAccount.getInstance().nickname.equals(userId + "|consultMessage")) {
					return;
				}
			} else {
				if (userId.equals(UserAccount.getInstance().nickname)) {
					return;
				}
			}

			// 친구차단 상대방 수신 여부
			FriendManager friendManager = FriendManager.getInstance(getApplicationContext());
			if (friendManager.isBlocked(userId)) {
				return;
			}

			// 미확인 메시지 카운트
			int notificationCount = ChatStore.getInstance(getApplicationContext()).getUnreadCount();

			// 알림 메세지
			String notifyMsg = "메세지가 도착했습니다.";

			// 제목
			String notifyTitle = getString(R.string.app_name);

			// 탭 설정
			String tabStr = "message";

			if (pushType.equals("notification") || pushType.equals("themeReply")) {
				notifyTitle = notifyTitle;
			} else if (pushType.equals("message") || pushType.equals("consultMessage")) {
				notifyTitle = nickname;
			} else if (pushType.equals("messageOnly")) {
				notifyTitle = notifyTitle;
				tabStr = "";
			} else if (pushType.equals("messageWithNickname")) {
				notifyTitle = nickname;
				tabStr = "";
			} else if (pushType.equals("notifyOnly")) {
				msg = notifyMsg;
				notifyTitle = notifyTitle;
				tabStr = "";
			} else {
				if (nickname.isEmpty()) {
					notifyTitle = notifyTitle;
				} else {
					notifyTitle = nickname;
				}
				tabStr = "";
			}

			if (notificationCount > 1) {
				msg = msg + " (" + notificationCount + ")";
			}

			// 노티피케이션 얻어오기
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// PendingIntent 생성
			Intent intent = new Intent(this, FCMRedirector.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			if (!tabStr.isEmpty()) {
				intent.putExtra("tab", tabStr);
			}

			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_transparent);

			// 푸시알림 사운드 및 진동 설정에 따른 식별자 설정
			// 기본 채널 ID
			String notificationId = "default2";
			if (pushSound) {
				notificationId += "_sound";
			}
			if (pushVibe) {
				notificationId += "_vibe";
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel channel = mNotificationManager.getNotificationChannel(notificationId);

				if (channel == null) {
					channel = new NotificationChannel(notificationId, notificationId, NotificationManager.IMPORTANCE_DEFAULT);

					if (pushSound) {
						AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
						channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);
					} else {
						channel.setSound(null, null);
					}

					channel.enableVibration(pushVibe);
					mNotificationManager.createNotificationChannel(channel);
				}
				notificationId = channel.getId();
			}

			// 푸시 알림 생성
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationId).setContentTitle(notifyTitle).setContentText(msg).setNumber(notificationCount).setTicker(notifyMsg).setLargeIcon(largeIcon).setSmallIcon(R.drawable.ic_notification)
					.setAutoCancel(true).setContentIntent(contentIntent)
					.setGroup(getPackageName());

			// 푸시알림 진동 여부
			if (pushVibe) {
				notificationBuilder.setVibrate(new long[] { 1000, 1000 });
			}

			// 푸시알림 알림음 여부
			if (pushSound) {
				notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if (pushSwitch) {
				notificationManager.notify(1, notificationBuilder.build());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					notificationBuilder.setGroupSummary(true);
					notificationManager.notify(0, notificationBuilder.build());
				}
			}

			// 장치 토큰이 없으면 저장된 값 불러오기
			if (AppConfig.token.isEmpty()) {
				AppConfig.token = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("TOKEN", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleValidAppCheck(Map<String, String> data) {
		String value = data.get("isValidApp");
		boolean isValid = !value.equals("false");

		// 저장
		CommonUtils.setValidApp(getApplicationContext(), isValid);
	}
}
