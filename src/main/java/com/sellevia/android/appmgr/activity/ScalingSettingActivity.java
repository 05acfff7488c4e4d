package com.sellevia.android.appmgr.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.scaling.Scaling;

/**
 * Shown while the head unit scales the phone's screen (4/96), with the scaling values; ends on OK
 * or when the link to the head unit goes down.
 */
public class ScalingSettingActivity extends ServiceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		Button ok = (Button) findViewById(R.id.message_yes);
		ok.setText(R.string.global_btn_ok);
		ok.setVisibility(View.VISIBLE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Scaling scaling = Scaling.getInstance(this);
		((TextView) findViewById(R.id.message_text)).setText(getString(R.string.scaling_text, scaling.getSetting_width(),
				scaling.getSetting_height(), scaling.getAdjust_width(), scaling.getAdjust_height()));
	}

	@Override
	public void onCLStateChange(int state) {
		super.onCLStateChange(state);
		if (state != 3) {
			finish();
		}
	}
}
