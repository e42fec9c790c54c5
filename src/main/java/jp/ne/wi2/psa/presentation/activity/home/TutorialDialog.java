/*
 * Shows the tutorial dialog layout and closes it with no animation, either after the
 * tutorial_duration resource delay or when any of its three button handlers runs.
 */
package jp.ne.wi2.psa.presentation.activity.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;

/**
 *
 * 一定時間表示した後に自動で閉じるチュートリアルダイアログ画面
 *
 *
 */
public class TutorialDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_dialog);

		final Activity activity = this;
		// A daemon Timer thread runs the close task once after the delay, so finish and
		// overridePendingTransition are called from that thread.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.finish();
				overridePendingTransition(0, 0);
			}
		}, ResourceUtil.getInteger(R.integer.tutorial_duration));
	}

	/**
	 * ダイアログを閉じる
	 *
	 * @param btn
	 */
	public void actionClick(View btn) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * ダイアログを閉じる
	 *
	 * @param btn
	 */
	public void actionLogin(View btn) {
		finish();
		overridePendingTransition(0, 0);
	}


	/**
	 * ダイアログを閉じる
	 *
	 * @param btn
	 */
	public void actionSignIn(View btn) {
		finish();
		overridePendingTransition(0, 0);
	}

}
