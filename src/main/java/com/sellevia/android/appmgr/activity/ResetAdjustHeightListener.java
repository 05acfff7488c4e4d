/*
 * Click handler that puts the adjust-height picker back to 1. Nothing is stored until the scaling
 * dialog's apply button reads the picker.
 */
package com.sellevia.android.appmgr.activity;

import android.view.View;
import android.widget.NumberPicker;

class ResetAdjustHeightListener implements View.OnClickListener {
	private final NumberPicker adjustHeightPicker;

	ResetAdjustHeightListener(NumberPicker adjustHeightPicker) {
		this.adjustHeightPicker = adjustHeightPicker;
	}

	@Override
	public void onClick(View v) {
		adjustHeightPicker.setValue(1);
	}
}
