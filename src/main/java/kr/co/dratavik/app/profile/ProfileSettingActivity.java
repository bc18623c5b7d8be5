/*
 * Lets the user edit and save the profile held in the shared UserAccount: nickname, sex, age,
 * intro, a mobile number in join mode, and push choices. onCreate binds views and listeners, runs
 * the inherited photo and age setup, then fills the fields from the account. onResume asks the
 * server for certification state each time. Submitting validates through the inherited
 * validateProfile and runs ProfileUpdateTask. After a successful update, a certification check
 * decides whether the screen finishes, opens certification or shows a message. Push check boxes
 * write to default shared preferences as they change, and join mode alters the layout and blocks
 * back.
 */
package kr.co.dratavik.app.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import callback.TaskCallback;

import app.certification.task.CertificationCheckTask;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.certification.CertificationActivity;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.main.MainActivity;
import kr.co.dratavik.app.webview.WebViewActivity;

import app.profile.CertificationTask;
import app.profile.PhotoCheckTask;
import app.profile.ProfileUpdateTask;
import app.profile.SexChangeCountTask;

import app.utils.CommonUtils;

public class ProfileSettingActivity extends ProfileEditActivity {
	private final Context context = this;
	/**
	 * The account singleton is read to fill the form and is updated in place by the cert and photo
	 * checks.
	 */
	private final UserAccount userAccount = UserAccount.getInstance();

	private TextView titleView;
	private FrameLayout photoFrame;
	private ImageView profilePhotoView;
	private TextView photoConfirmView;
	private LinearLayout defaultLayout;
	private EditText nicknameEdit;
	private RadioGroup sexGroup;
	private RadioButton sexMaleButton;
	private RadioButton sexFemaleButton;
	private Spinner ageSpinner;
	private EditText introEdit;
	private LinearLayout mobileLayout;
	private EditText mobileEdit;
	private LinearLayout notifyLayout;
	private CheckBox pushSoundCheck;
	private CheckBox pushVibeCheck;
	private CheckBox pushSwitchCheck;
	private Button confirmButton;
	private Button certButton;
	private TextView certFinishView;

	private SharedPreferences prefs;
	/**
	 * A single editor from the default preferences, shared by the push listeners, each of which
	 * commits its own change.
	 */
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Result code 1 finishes the screen, going to the main screen first in join mode. Code 2 opens
	 * certification and also finishes. Any other code shows the server message.
	 */
	private void onProfileUpdated() {
		Toast.makeText(context, "프로필을 설정하였습니다.", Toast.LENGTH_SHORT).show();
		// Reached only after a successful update. The result code of this check picks the next
		// screen.
		new CertificationCheckTask(context, new TaskCallback<CertificationCheckTask>() {
			@Override
			public void onComplete(CertificationCheckTask task) {
				if (task.getResultCode() == 1) {
					// In join mode the main screen is started before this one finishes.
					if (isJoin()) {
						Intent intent = new Intent(context, MainActivity.class);
						startActivity(intent);
						finish();
					}
					// RESULT_OK is set only for code 1. Code 2 finishes without a result being set
					// here.
					setResult(RESULT_OK);
				} else if (task.getResultCode() == 2) {
					Intent intent = new Intent(context, CertificationActivity.class);
					intent.putExtra("isProfile", true);
					startActivity(intent);
				} else {
					new AlertDialog.Builder(context).setTitle(R.string.app_name)
						.setMessage(task.getMessage())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create().show();
					// Returns so the screen stays open until the dialog's OK button finishes it.
					return;
				}
				finish();
			}
		}).execute();
	}

	private void updateProfile() {
		// Sends the inherited params and profile. When isUpdated is false nothing follows and the
		// screen stays open.
		new ProfileUpdateTask(context, params, profile, new TaskCallback<ProfileUpdateTask>() {
			@Override
			public void onComplete(ProfileUpdateTask task) {
				if (task.isUpdated()) {
					onProfileUpdated();
				}

			}
		}).execute(null, null, null);
	}

	/**
	 * Only outside join mode do sex and age lock once certYN is "Y". The cert button stays hidden
	 * in both branches.
	 */
	private void updateSexFieldState() {
		if (!isJoin()) {
			if (userAccount.certYN.equals("Y")) {
				sexGroup.setEnabled(false);
				sexMaleButton.setEnabled(false);
				sexFemaleButton.setEnabled(false);
				ageSpinner.setEnabled(false);
				certButton.setVisibility(View.GONE);
				certFinishView.setVisibility(View.VISIBLE);
			} else {
				sexGroup.setEnabled(true);
				sexMaleButton.setEnabled(true);
				sexFemaleButton.setEnabled(true);
				ageSpinner.setEnabled(true);
				certButton.setVisibility(View.GONE);
				certFinishView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Join mode shows the mobile field and hides the photo and notification settings. Other modes
	 * do the reverse.
	 */
	private void updateLayoutForMode() {
		if (isJoin()) {
			titleView.setText("프로필 설정");
			photoFrame.setVisibility(View.GONE);
			defaultLayout.setVisibility(View.VISIBLE);
			mobileLayout.setVisibility(View.VISIBLE);
			notifyLayout.setVisibility(View.GONE);
		} else {
			titleView.setText("프로필 설정");
			photoFrame.setVisibility(View.VISIBLE);
			defaultLayout.setVisibility(View.VISIBLE);
			mobileLayout.setVisibility(View.GONE);
			notifyLayout.setVisibility(View.VISIBLE);
		}

		// The button text is the same in both modes.
		confirmButton.setText("프로필 설정하기");
	}

	private void refreshCertState() {
		new CertificationTask(context, new TaskCallback<CertificationTask>() {
			@Override
			public void onComplete(CertificationTask task) {
				if (task.isCertified()) {
					// certYN changes only when the task reports certification. The field state is
					// refreshed in both cases from whatever value the account now holds.
					userAccount.certYN = task.getCertYN();
				}
				updateSexFieldState();
			}
		}).execute(null, null, null);
	}

	private void submitForm() {
		final String nickname = nicknameEdit.getText().toString().trim();
		final int sexSelection = sexGroup.getCheckedRadioButtonId();
		// Sex stays empty when neither radio button is checked, and that empty value goes to
		// validateProfile.
		String sex = "";
		if (sexSelection == R.id.sex_m_rb) {
			sex = "M";
		} else if (sexSelection == R.id.sex_f_rb) {
			sex = "F";
		}
		// The age is the spinner's selected entry as text.
		final String ageString = ageSpinner.getSelectedItem().toString();
		final String intro = introEdit.getText().toString().trim();
		// Mobile is collected only in join mode and is null otherwise.
		final String mobile = isJoin() ? mobileEdit.getText().toString().trim() : null;

		// A false result stops here without any update.
		if (!validateProfile(nickname, sex, ageString, intro, mobile)) {
			return;
		}

		updateProfile();
	}

	private void bindViews() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		prefsEditor = prefs.edit();

		titleView = (TextView) findViewById(R.id.title_tv);
		photoFrame = (FrameLayout) findViewById(R.id.profile_photo_fl);
		profilePhotoView = (ImageView) findViewById(R.id.profile_photo_iv);
		photoConfirmView = (TextView) findViewById(R.id.profile_photo_confirm_tv);
		defaultLayout = (LinearLayout) findViewById(R.id.profile_default_ll);
		nicknameEdit = (EditText) findViewById(R.id.nickname_et);
		sexGroup = (RadioGroup) findViewById(R.id.sex_rg);
		sexMaleButton = (RadioButton) findViewById(R.id.sex_m_rb);
		sexFemaleButton = (RadioButton) findViewById(R.id.sex_f_rb);
		ageSpinner = (Spinner) findViewById(R.id.age_sp);
		introEdit = (EditText) findViewById(R.id.intro_et);
		mobileLayout = (LinearLayout) findViewById(R.id.user_mobile_ll);
		mobileEdit = (EditText) findViewById(R.id.user_mobile_et);
		notifyLayout = (LinearLayout) findViewById(R.id.profile_notify_ll);
		pushSoundCheck = (CheckBox) findViewById(R.id.push_sound_cb);
		pushVibeCheck = (CheckBox) findViewById(R.id.push_vibe_cb);
		pushSwitchCheck = (CheckBox) findViewById(R.id.push_switch_cb);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		certButton = (Button) findViewById(R.id.cert_btn);
		certFinishView = (TextView) findViewById(R.id.cert_finish_tv);

		// Both run before the listeners are attached and before loadProfileValues checks the
		// stored sex.
		updateLayoutForMode();
		updateSexFieldState();

		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only a switch away from the stored sex asks the server, for example stored "F"
				// with the male button checked. loadProfileValues checks the stored sex, so
				// filling the form never triggers it.
				if ((checkedId == R.id.sex_m_rb && "F".equals(userAccount.sex)) || (checkedId == R.id.sex_f_rb && "M".equals(userAccount.sex))) {
					new SexChangeCountTask(context, new TaskCallback<SexChangeCountTask>() {
						@Override
						public void onComplete(SexChangeCountTask task) {
							// When the server refuses the change, the stored sex is checked again.
							// That re-check matches the account, so this listener does not call
							// the server a second time.
							if (!task.isSexChangeChecked()) {
								if (userAccount.sex != null) {
									if (userAccount.sex.equals("M")) {
										sexGroup.check(R.id.sex_m_rb);
									} else if (userAccount.sex.equals("F")) {
										sexGroup.check(R.id.sex_f_rb);
									}
								}
							}
						}
					}).execute(null, null, null);
				}
			}
		});
		pushSoundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sound and vibration work against the switch box: checking either one clears it,
				// and each change is committed at once.
				if (isChecked) {
					pushSwitchCheck.setChecked(false);
				}
				prefsEditor.putBoolean("pushSound", isChecked);
				prefsEditor.commit();
			}
		});

		pushVibeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pushSwitchCheck.setChecked(false);
				}
				prefsEditor.putBoolean("pushVibe", isChecked);
				prefsEditor.commit();
			}
		});

		// Checking this box clears both sound and vibration, whose own listeners then save them as
		// false.
		pushSwitchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pushSoundCheck.setChecked(false);
					pushVibeCheck.setChecked(false);
				}
				// Stored inverted: a checked box saves pushSwitch as false. loadProfileValues
				// negates it again, so the default true shows the box unchecked.
				prefsEditor.putBoolean("pushSwitch", !isChecked);
				prefsEditor.commit();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		});
		// Opens the sex certification page in WebViewActivity with title and url extras.
		certButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("title", "성별인증");
				intent.putExtra("url", "https://app.example/?view=certification");
				startActivity(intent);
			}
		});
	}

	/**
	 * onCreate runs this before loadProfileValues, which reads the inherited ageAdapter to select
	 * the stored age.
	 */
	private void initPhotoAndAge() {
		setupPhotoView(profilePhotoView);
		setupAgeSpinner(ageSpinner);
	}

	private void loadProfileValues() {
		// The photo is checked only outside join mode. The confirm notice shows while a photo
		// exists but is not confirmed.
		if (!isJoin()) {
			new PhotoCheckTask(context, userAccount.id, new TaskCallback<PhotoCheckTask>() {
				@Override
				public void onComplete(PhotoCheckTask task) {
					// Photo fields are refreshed only when the check succeeds. The display below
					// uses whatever the account holds.
					if (task.isPhotoChecked()) {
						userAccount.photoYN = task.getPhotoYN();
						userAccount.photoConfirmYN = task.getPhotoConfirmYN();
						userAccount.photoDate = task.getPhotoDate();
					}

					if (userAccount.photoYN.equals("Y")) {
						// The thumbnail is requested by appending a type parameter to the
						// account's photo URL.
						imageLoader.displayImage(userAccount.getPhotoUrl() + "&type=thumbNail", profilePhotoView, displayOptions);
						if (!userAccount.photoConfirmYN.equals("Y")) {
							photoConfirmView.setVisibility(View.VISIBLE);
						}
					}
				}
			}).execute(null, null, null);
		}

		// UserAccount.nickname marks the open chat; the profile nickname is the one User holds.
		final String nickname = ((User) userAccount).nickname;
		if (nickname != null) {
			nicknameEdit.setText(nickname);
		}

		final String sex = userAccount.sex;
		if (sex != null) {
			if (sex.equals("M")) {
				sexGroup.check(R.id.sex_m_rb);
			} else if (userAccount.sex.equals("F")) {
				sexGroup.check(R.id.sex_f_rb);
			}
		}

		final int birthYear = userAccount.birthYear;
		// Zero or less means no age is known and leaves the spinner as it is. The stored birth year is
		// shown as Korean age text to match the spinner entries.
		if (birthYear > 0) {
			final String ageText = Integer.toString(CommonUtils.getKoreanAge(birthYear));
			// The age text is looked up in the spinner's adapter, and its position is selected.
			ageSpinner.setSelection(ageAdapter.getPosition(ageText));
		}

		final String intro = userAccount.intro;
		if (intro != null) {
			introEdit.setText(intro);
		}

		if (isJoin()) {

			// The device number fills the field only when it is present and passes
			// isValidPhoneNumber. Otherwise the field stays as laid out.
			if (CommonUtils.getPhoneNumber(context) != null) {
				if (CommonUtils.isValidPhoneNumber(CommonUtils.getPhoneNumber(context))) {
					mobileEdit.setText(CommonUtils.getPhoneNumber(context));
				}
			}
		}
		// Sound and vibration default to on when they were never saved.
		pushSoundCheck.setChecked(prefs.getBoolean("pushSound", true));
		pushVibeCheck.setChecked(prefs.getBoolean("pushVibe", true));
		pushSwitchCheck.setChecked(!prefs.getBoolean("pushSwitch", true));
	}

	@Override
	public void onBackPressed() {
		// Back is ignored in join mode, so this screen can only be left by submitting.
		if (isJoin()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.emptyActivityHook(this);

		setContentView(R.layout.activity_profile_setting);

		bindViews();
		initPhotoAndAge();
		loadProfileValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the certification screens picks up a new certYN.
		refreshCertState();
	}

}
