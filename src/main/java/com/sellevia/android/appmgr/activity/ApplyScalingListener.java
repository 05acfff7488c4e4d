/*
 * Positive-button handler for the scaling dialog. It copies four values into the activity's
 * Scaling object and stores each one as an int preference under its own key. The two set values
 * are parsed from text views and the two adjust values are read from number pickers. Each value is
 * applied to Scaling and then stored, and the dialog closes last.
 */
package com.sellevia.android.appmgr.activity;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

class ApplyScalingListener implements DialogInterface.OnClickListener {
	private final SettingNewActivity activity;
	private final TextView setWidthView;
	private final TextView setHeightView;
	private final NumberPicker adjustWidthPicker;
	private final NumberPicker adjustHeightPicker;

	ApplyScalingListener(SettingNewActivity activity, TextView setWidthView, TextView setHeightView,
			NumberPicker adjustWidthPicker, NumberPicker adjustHeightPicker) {
		this.activity = activity;
		this.setWidthView = setWidthView;
		this.setHeightView = setHeightView;
		this.adjustWidthPicker = adjustWidthPicker;
		this.adjustHeightPicker = adjustHeightPicker;
	}

	/**
	 * Each set view's text must be a String that holds an integer. Otherwise the cast or
	 * Integer.parseInt throws, the later values are not applied or stored, and the ones already
	 * written stay written.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// setting value
		activity.mScaling.setSetting_width(Integer.parseInt((String) setWidthView
				.getText()));
		activity.mScaling.setIntScalingPref("scalsetwidth",
				Integer.parseInt((String) setWidthView.getText()));
		activity.mScaling.setSetting_height(Integer.parseInt((String) setHeightView
				.getText()));
		activity.mScaling.setIntScalingPref("scalsetheight",
				Integer.parseInt((String) setHeightView.getText()));

		// adjust value
		activity.mScaling.setAdjust_width(adjustWidthPicker.getValue());
		activity.mScaling.setIntScalingPref("scaladjustwidth",
				adjustWidthPicker.getValue());
		activity.mScaling.setAdjust_height(adjustHeightPicker.getValue());
		activity.mScaling.setIntScalingPref("scaladjustheight",
				adjustHeightPicker.getValue());

		dialog.dismiss();
	}
}
