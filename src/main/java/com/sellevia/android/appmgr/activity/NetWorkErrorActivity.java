package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellevia.android.appmgr.R;

/**
 * The app list could not be loaded: retry goes back to loading.
 */
public class NetWorkErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		((TextView) findViewById(R.id.message_text)).setText(R.string.network_error);
		Button retry = (Button) findViewById(R.id.message_yes);
		retry.setText(R.string.load_dlg_retry);
		retry.setVisibility(View.VISIBLE);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NetWorkErrorActivity.this, LoadingActivity.class);
				intent.putExtra("isRefresh", true);
				startActivity(intent);
				finish();
			}
		});
	}
}
