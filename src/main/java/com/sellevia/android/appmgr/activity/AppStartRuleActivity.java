package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.util.Util;
import com.sellevia.android.appmgr.vespa.HttpDownloader;

/**
 * The terms of use, to accept or not. Accepting ("appchk" in the "appRule" preferences, and
 * "term_aprroval_flag" in MicroServer) goes on to the home grid when the grid sent the user here
 * (extra isFromMain), else to loading; not accepting shows RuleClickNoActivity.
 */
public class AppStartRuleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(this, R.string.rule_text, R.string.rule_agree, R.string.rule_disagree);
	}

	/**
	 * Shows a terms screen: its text, an accept button and another one (yes, no).
	 */
	static void show(final Activity activity, int text, int yes, int no) {
		activity.setContentView(R.layout.message_view);
		((TextView) activity.findViewById(R.id.message_text)).setText(text);
		Button yesButton = (Button) activity.findViewById(R.id.message_yes);
		yesButton.setText(yes);
		yesButton.setVisibility(View.VISIBLE);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept(activity);
			}
		});
		Button noButton = (Button) activity.findViewById(R.id.message_no);
		noButton.setText(no);
		noButton.setVisibility(View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity instanceof AppStartRuleActivity) {
					Intent intent = new Intent(activity, RuleClickNoActivity.class);
					intent.putExtras(activity.getIntent());
					activity.startActivity(intent);
				}
				activity.finish();
			}
		});
	}

	static void accept(Activity activity) {
		activity.getSharedPreferences("appRule", Context.MODE_PRIVATE).edit().putBoolean("appchk", true).commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				new HttpDownloader().writeDataToPhone("term_aprroval_flag", "OK", Util.getMwsPort());
			}
		}).start();
		Intent intent;
		if (activity.getIntent().getBooleanExtra("isFromMain", false)) {
			intent = new Intent(activity, MainActivity.class);
			intent.putExtra("isFromAppRule", true);
		} else {
			intent = new Intent(activity, LoadingActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
