package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellevia.android.appmgr.R;

/**
 * Reminds the user that an app (extra appname) waits for an item to be bought (extras itemname,
 * itemid): later, or never again ("isNeedVoice" = "NEVER").
 */
public class AppDelayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		((TextView) findViewById(R.id.message_text)).setText(getString(R.string.app_delay_text,
				getIntent().getStringExtra("appname"), getIntent().getStringExtra("itemname")));
		Button later = (Button) findViewById(R.id.message_yes);
		later.setText(R.string.app_delay_later);
		later.setVisibility(View.VISIBLE);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button never = (Button) findViewById(R.id.message_no);
		never.setText(R.string.app_delay_never);
		never.setVisibility(View.VISIBLE);
		never.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("isNeedVoice", "NEVER").commit();
				finish();
			}
		});
	}
}
