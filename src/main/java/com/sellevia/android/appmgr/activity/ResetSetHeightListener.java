/*
 * Click handler that sets the set-height text to "0", which the apply listener later parses as the
 * height.
 */
package com.sellevia.android.appmgr.activity;

import android.view.View;
import android.widget.TextView;

class ResetSetHeightListener implements View.OnClickListener {
	private final TextView setHeightView;

	ResetSetHeightListener(TextView setHeightView) {
		this.setHeightView = setHeightView;
	}

	@Override
	public void onClick(View v) {
		setHeightView.setText("0");
	}
}
