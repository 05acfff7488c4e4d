package com.sellevia.android.appmgr.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The home grid's page: hands every touch to its InterceptTouchEvent first.
 */
public class GestureView extends FrameLayout {

	private InterceptTouchEvent interceptTouchEvent;

	public GestureView(Context context) {
		super(context);
	}

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDispatchTouchEvent(InterceptTouchEvent interceptTouchEvent) {
		this.interceptTouchEvent = interceptTouchEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (interceptTouchEvent != null && interceptTouchEvent.onInterceptTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
