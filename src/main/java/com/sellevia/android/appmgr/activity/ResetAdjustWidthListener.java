/*
 * Click handler that puts the adjust-width picker back to 1. Nothing is stored until the scaling
 * dialog's apply button reads the picker.
 */
package com.sellevia.android.appmgr.activity;

import android.view.View;
import android.widget.NumberPicker;

class ResetAdjustWidthListener implements View.OnClickListener {
	private final NumberPicker adjustWidthPicker;

	ResetAdjustWidthListener(NumberPicker adjustWidthPicker) {
		this.adjustWidthPicker = adjustWidthPicker;
	}

	@Override
	public void onClick(View v) {
		adjustWidthPicker.setValue(1);
	}
}
