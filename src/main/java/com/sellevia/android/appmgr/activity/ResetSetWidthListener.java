/*
 * Click handler that sets the set-width text to "0", which the apply listener later parses as the
 * width.
 */
package com.sellevia.android.appmgr.activity;

import android.view.View;
import android.widget.TextView;

class  ResetSetWidthListener implements View.OnClickListener {
	private final TextView setWidthView;

	ResetSetWidthListener(TextView setWidthView) {
		this.setWidthView = setWidthView;
	}

	@Override
	public void onClick(View v) {
		setWidthView.setText("0");
	}
}
