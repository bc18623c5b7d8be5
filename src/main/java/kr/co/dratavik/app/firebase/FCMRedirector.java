package kr.co.dratavik.app.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import kr.co.dratavik.app.main.MainActivity;

public class FCMRedirector extends Activity {

	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 메인액티비티 이동
		redirectToMain();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		setIntent(intent);

		// 메인액티비티 이동
		redirectToMain();
	}

	private void redirectToMain() {
		Intent i = new Intent(context, MainActivity.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (getIntent().hasExtra("tab")) {
			i.putExtra("tab", getIntent().getExtras().getString("tab"));
		}

		startActivity(i);
		finish();
	}

}
