/*
 * Click handler that swaps the scaling dialog between its set and adjust layouts. The label of the
 * activity's shared button records which layout is showing.
 */
package com.sellevia.android.appmgr.activity;

import android.view.View;
import android.widget.LinearLayout;

class ToggleViewListener implements View.OnClickListener {
	private final SettingNewActivity activity;
	private final LinearLayout layoutSet;
	private final LinearLayout layoutAdjust;

	ToggleViewListener(SettingNewActivity activity, LinearLayout layoutSet, LinearLayout layoutAdjust) {
		this.activity = activity;
		this.layoutSet = layoutSet;
		this.layoutAdjust = layoutAdjust;
	}

	@Override
	public void onClick(View v) {
		// The label is switched along with the layouts, so the next click takes the other branch.
		if (activity.chkWhichView()) {
			activity.btText.setText("Adjust_Value");
			layoutSet.setVisibility(View.GONE);
			layoutAdjust.setVisibility(View.VISIBLE);
		} else {
			activity.btText.setText("Setting_Value");
			layoutAdjust.setVisibility(View.GONE);
			layoutSet.setVisibility(View.VISIBLE);
		}
	}
}
