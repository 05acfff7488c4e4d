package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sellevia.android.appmgr.R;

/**
 * A short guide over the current screen; extra "url" names it ("tutorial").
 */
public class PopupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		if ("tutorial".equals(getIntent().getStringExtra("url"))) {
			((TextView) findViewById(R.id.message_text)).setText(R.string.tutorial_text);
		}
	}
}
