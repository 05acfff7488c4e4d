package com.sellevia.android.appmgr.activity;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Slides a cell of the home grid from one place to another (margins in its RelativeLayout): the
 * cell is placed at the end point and drawn moving there from the start point.
 */
public class MainSortAnimation extends TranslateAnimation {

	public MainSortAnimation(View view, float fromX, float toX, float fromY, float toY) {
		super(fromX - toX, 0, fromY - toY, 0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.setMargins((int) toX, (int) toY, 0, 0);
		view.setLayoutParams(params);
	}
}
