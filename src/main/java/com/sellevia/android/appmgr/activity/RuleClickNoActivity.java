package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.os.Bundle;

import com.sellevia.android.appmgr.R;

/**
 * Shown while the terms aren't accepted: accepting them here goes on as AppStartRuleActivity does;
 * closing leaves the app.
 */
public class RuleClickNoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStartRuleActivity.show(this, R.string.rule_no_text, R.string.rule_agree, R.string.load_dlg_close);
	}
}
