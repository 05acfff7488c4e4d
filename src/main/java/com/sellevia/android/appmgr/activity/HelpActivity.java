package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sellevia.android.appmgr.R;

/**
 * How to use the app.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		((TextView) findViewById(R.id.message_text)).setText(R.string.help_text);
	}
}
