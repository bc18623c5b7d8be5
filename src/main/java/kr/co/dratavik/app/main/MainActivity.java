package kr.co.dratavik.app.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import callback.TaskCallback;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.certification.CertificationActivity;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.consult.ConsultActivity;
import kr.co.dratavik.app.message.MessageListActivity;
import kr.co.dratavik.app.more.MoreActivity;
import kr.co.dratavik.app.people.PeopleActivity;
import kr.co.dratavik.app.profile.ProfileSettingActivity;
import kr.co.dratavik.app.talk.TalkActivity;
import kr.co.dratavik.app.talk.TalkWriteActivity;
import kr.co.dratavik.app.theme.ThemeActivity;

import app.server.LoginTask;
import app.server.ReferrerTask;
import app.server.SetupTask;

import startup.AppInitializer;

import config.AppConfig;

import app.certification.task.CertificationCheckTask;

import app.utils.CommonUtils;
import util.ErrorChecker;

import app.talk.action.TalkDialogs;

import messaging.TokenManager;

import app.chat.ChatStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MainActivity extends TabActivity {

	// 컨텍스트
	private final Context context = this;

	// 사용자 계정 정보
	private final UserAccount userAccount = UserAccount.getInstance();

	// 탭 리소스
	private TabHost tabHost;

	// 푸시 토큰
	private String pushToken = "";

	private String pendingTabTag = null;

	// 아직 확인하지않은(미확인) 카운트 출력
	private TextView unconfirmedCountView;

	// 위치정보 매니저
	private LocationManager locationManager;

	// 미확인 카운트 핸들러
	private final UnconfirmedCountHandler unconfirmedCountHandler = new UnconfirmedCountHandler();

	// 뷰 출력 전 서버점검 실시
	private final TaskCallback<SetupTask> serverCheckCallback = new TaskCallback<SetupTask>() {
		@Override
		public void onComplete(SetupTask task) {
			if (task.isLoaded()) { // 서버점검 결과 정상일 경우
				checkPermissionsAndLogin(); // 권한 확인 후 로그인 실행
			} else {
				// 오류가 발생하였습니다. 안내
				new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage("서버와의 접속이 원활하지 않습니다.\n잠시 후 다시 이용해주세요.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 종료
						finish();
					}
				}).create().show();
			}
		}
	};

	// 로그인 실행 콜백
	private final TaskCallback<LoginTask> loginCallback = new TaskCallback<LoginTask>() {
		@Override
		public void onComplete(final LoginTask login) {
			// 로그인 결과
			int loginReturn = login.getLoginStatus();

			if (loginReturn == 0) // 성공 했을 경우
			{
				// 인증여부 체크
				CertificationCheckTask certificationCheckTask = new CertificationCheckTask(context, new TaskCallback<CertificationCheckTask>() {
					@Override
					public void onComplete(CertificationCheckTask task) {
						if (task.getResultCode() == 1) {
							// 탭 설정
							setupTabs();

							// 쪽지쓰기 화면 출력
							if (login.getShowWriteActivity()) {
								// 쪽지쓰기 화면 이동
								Intent i = new Intent(context, TalkWriteActivity.class);
								startActivity(i);
							}

							if (login.getShowEventDialog()) {
								// 쪽지 당첨 이벤트
								TalkDialogs.showMessageEvent(context);
							}

							// 앱스토어 리뷰 요청
							CommonUtils.showReviewDialog(context);
						} else if (task.getResultCode() == 2) {
							// 인증페이지 호출
							Intent i = new Intent(context, CertificationActivity.class);
							startActivity(i);
							finish();
						} else {
							// 오류가 발생하였습니다. 안내
							new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(task.getMessage()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 종료
									finish();
								}
							}).create().show();
						}
					}
				});
				certificationCheckTask.execute();
			} else if (loginReturn == 1) { // 추가정보 필요 재입력
				// 프로필 설정 화면으로 이동
				Intent i = new Intent(context, ProfileSettingActivity.class);
				i.putExtra("isJoin", true);
				startActivity(i);

				// 종료
				finish();
			} else if (loginReturn == 2) // 오류가 발생하였습니다. 안내
			{
				new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage("로그인에 실패하였습니다.\n잠시 후 다시 이용해주세요.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 종료
						finish();
					}
				}).create().show();
			}
		}
	};

	// 위치정보 리스너
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// 위치정보 저장
			userAccount.latitude = location.getLatitude();
			userAccount.longitude = location.getLongitude();

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	// 플레이서비스 유효성 체크
	private boolean checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int result = api.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (api.isUserResolvableError(result)) {
				api.getErrorDialog(this, result, 0).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	// 인디케이터 설정
	@SuppressLint("InflateParams")
	private View createTabIndicator(int iconResId, String title) {
		View view = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_indicator, null);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(iconResId);

		TextView txt = (TextView) view.findViewById(R.id.title);
		txt.setText(title);

		return view;
	}

	// 플레이서비스 확인 후 시작
	private void startAfterPlayServicesCheck() {
		// 플레이서비스 유효성 체크
		if (checkPlayServices()) {
			TokenManager.getInstance().requestToken(new TaskCallback<String>() {
				@Override
				public void onComplete(String result) {
					setPushToken(result);
					checkServerStatus();
				}
			});
		}
	}

	// 권한 확인
	private void checkPermissionsAndLogin() {
		// 엑세스 권한 허용 여부와 모든 권한 허가 여부를 판별한다.
		if (CommonUtils.isAgreePermission(context) && CommonUtils.hasRequiredPermissions(context)) {
			// 유입경로 처리 후 로그인 실행
			runWithReferrer(new TaskCallback() {
				@Override
				public void onComplete(Object result) {
					// 로그인 이동
					new LoginTask(context, pushToken, loginCallback).execute(null, null, null);
				}
			});
		} else {
			Intent intent = new Intent(context, PermissionActivity.class);

			String intentReferrer = CommonUtils.getReferrer(this);
			if (intentReferrer != null) {
				intent.putExtra("referrer", intentReferrer);
			}

			// 권한 체크 화면 이동
			startActivity(intent);
			// 종료
			finish();
		}
	}

	// 마켓 유입경로 확인 후 실행
	private void checkMarketReferrerAndRun(final TaskCallback callback) {
		// 마켓 유입경로 체크
		CommonUtils.checkMarketReferrer(context, new TaskCallback<String>() {
			@Override
			public void onComplete(String result) {
				if (result != null) {
					new ReferrerTask(context, "market", result, callback).execute();
				} else if (callback != null) {
					callback.onComplete(null);
				}
			}
		});
	}

	// Intent에 따른 탭 선택
	private void selectTabFromIntent(Intent intent) {
		try {
			String tabStr = pendingTabTag;

			if (intent.hasExtra("tab")) {
				tabStr = intent.getExtras().getString("tab");
			}
			if (tabStr != null) {
				if (tabHost == null) {
					// tabHost가 설정되지 않았으면 대기
					pendingTabTag = tabStr;
				} else {
					tabHost.setCurrentTabByTag(tabStr);
					// 초기화
					pendingTabTag = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 유입경로 체크 후 실행
	private void runWithReferrer(final TaskCallback callback) {
		String intentReferrer = CommonUtils.getReferrer(this);
		if (intentReferrer != null) {
			// 유입경로 체크
			new ReferrerTask(context, "intent", intentReferrer, new TaskCallback<ReferrerTask>() {
				@Override
				public void onComplete(ReferrerTask result) {
					// 마켓 유입경로 확인 후 실행
					checkMarketReferrerAndRun(callback);
				}
			}).execute();
		} else if (callback != null) {
			// 마켓 유입경로 확인 후 실행
			checkMarketReferrerAndRun(callback);
		}
	}

	// 푸시 토큰 설정
	private void setPushToken(String value) {
		pushToken = value;
	}

	// 서버점검 실행
	private void checkServerStatus() {
		// 서버점검 실행
		new SetupTask(context, serverCheckCallback).execute(null, null, null);
	}

	// 탭 설정
	@SuppressLint("CutPasteId")
	private void setupTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		// 톡 탭 설정
		if (AppConfig.isShowTalkTab) {
			// getTabSpec().setIndicator()을 이용하면 문자열만 설정가능하여 layout 문자열과 이미지 모두를 설정할 수 있는 커스텀 layout 적용
			View talkIndicator = createTabIndicator(R.drawable.tab_talk_x, "톡");
			TabHost.TabSpec talkSpec = tabHost.newTabSpec("talk").setIndicator(talkIndicator);
			Intent talkIntent = new Intent(this, TalkActivity.class);
			talkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			talkSpec.setContent(talkIntent);
			tabHost.addTab(talkSpec);
		}

		// 주변 탭 설정
		View peopleIndicator = createTabIndicator(R.drawable.tab_people_x, "주변");
		TabHost.TabSpec peopleSpec = tabHost.newTabSpec("people").setIndicator(peopleIndicator);
		Intent peopleIntent = new Intent(this, PeopleActivity.class);
		peopleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		peopleSpec.setContent(peopleIntent);
		tabHost.addTab(peopleSpec);

		// 테마 탭 설정
		View themeIndicator = createTabIndicator(R.drawable.tab_theme_x, "테마");
		TabHost.TabSpec themeSpec = tabHost.newTabSpec("theme").setIndicator(themeIndicator);
		Intent themeIntent = new Intent(this, ThemeActivity.class);
		themeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		themeSpec.setContent(themeIntent);
		tabHost.addTab(themeSpec);

		// 컨설 탭 설정
		if (AppConfig.isShowConsultTab) {
			View consultIndicator = createTabIndicator(R.drawable.tab_consult_x, "컨설");
			TabHost.TabSpec consultSpec = tabHost.newTabSpec("consult").setIndicator(consultIndicator);
			Intent consultIntent = new Intent(this, ConsultActivity.class);
			consultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			consultSpec.setContent(consultIntent);
			tabHost.addTab(consultSpec);
		}

		// 쪽지 탭 설정
		View messageIndicator = createTabIndicator(R.drawable.tab_message_x, "쪽지");
		unconfirmedCountView = (TextView) messageIndicator.findViewById(R.id.un_confirm_cnt_tv);
		TabHost.TabSpec messageSpec = tabHost.newTabSpec("message").setIndicator(messageIndicator);
		Intent messageIntent = new Intent(this, MessageListActivity.class);
		messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		messageSpec.setContent(messageIntent);
		tabHost.addTab(messageSpec);

		// 더보기 탭 설정
		View moreIndicator = createTabIndicator(R.drawable.tab_more_x, "더보기");
		TabHost.TabSpec moreSpec = tabHost.newTabSpec("more").setIndicator(moreIndicator);
		Intent moreIntent = new Intent(this, MoreActivity.class);
		moreIntent.putExtra("type", "more");
		moreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		moreSpec.setContent(moreIntent);
		tabHost.addTab(moreSpec);

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			final int index = i;

			tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabHost.getCurrentTab() == index) {
						tabHost.setCurrentTabByTag("more");
					}

					tabHost.setCurrentTab(index);
				}
			});
		}

		// Intent에서 선택 탭설정
		selectTabFromIntent(getIntent());

		// 미확인 핸들러 설정
		unconfirmedCountHandler.setContext(context);
		unconfirmedCountHandler.setCountView(unconfirmedCountView);
	}

	// 위치업데이트 시작
	@SuppressLint("MissingPermission")
	private void startLocationUpdates() {
		try {
			// 30초에 한번씩 100미터 이상 이동 시 위치 갱신
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, locationListener);

			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			userAccount.latitude = location.getLatitude();
			userAccount.longitude = location.getLongitude();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppInitializer.initialize(context);
		CommonUtils.emptyActivityHook(this);
		setContentView(R.layout.activity_main);

		// 에뮬레이터 또는 오류 여부 확인
		if (CommonUtils.isEmulator() || ErrorChecker.hasError()) {
			// 오류가 발생하였습니다. 안내
			Toast.makeText(context, "오류가 발생하여 종료됩니다.(오류코드:1)", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// 앱 유효성 체크
		if (!CommonUtils.isValidApp(context)) {
			// 오류가 발생하였습니다. 안내
			Toast.makeText(context, "서비스 이용이 중지되었습니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// 플레이서비스 확인 후 실행
		startAfterPlayServicesCheck();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// 유입경로 체크 후 실행
		runWithReferrer(null);

		// Intent에서 선택 탭설정
		selectTabFromIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 위치업데이트 중지
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}

		// 카운트 호출 클리어
		unconfirmedCountHandler.removeMessages(0);
		unconfirmedCountHandler.pauseCount++;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 위치업데이트 시작
		startLocationUpdates();

		// 카운트 호출 실행
		unconfirmedCountHandler.sendEmptyMessage(0);
	}

	// 아직 확인하지않은(미확인) 카운트 폴링 핸들러
	private static class UnconfirmedCountHandler extends Handler {
		private Context context;
		private TextView countView;
		// A count task started before the latest pause does not call again.
		private int pauseCount;

		public void setContext(Context context) {
			this.context = context;
		}

		public void setCountView(TextView countView) {
			this.countView = countView;
		}

		@Override
		public void handleMessage(Message msg) {
			// 컨텍스트가 초기화 되지않으면 0.5초후 다시 호출
			if (context == null) {
				sendEmptyMessageDelayed(0, 500);
				return;
			}

			final int startPauseCount = pauseCount;
			new AsyncTask<Void, Void, Integer>() {
				private void updateCount(int count) {
					if (countView == null) {
						return;
					}

					if (count == 0) {
						countView.setVisibility(View.GONE);
					} else {
						countView.setVisibility(View.VISIBLE);
						countView.setText(Integer.toString(count));
					}
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// 수신된 쪽지 저장
					ChatStore.getInstance(context).receiveMessages();

					// 읽지않은 쪽지 카운트 얻어오기
					return ChatStore.getInstance(context).getUnreadCount();
				}

				@Override
				protected void onPostExecute(Integer result) {
					// 읽지않은 쪽지 카운트 출력
					updateCount(result);

					// 3초후 다시 호출
					if (startPauseCount == pauseCount) {
						sendEmptyMessageDelayed(0, 3000);
					}
				}
			}.execute(null, null, null);
		}
	}
}
