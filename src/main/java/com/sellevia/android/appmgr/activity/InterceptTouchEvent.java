package com.sellevia.android.appmgr.activity;

import android.view.MotionEvent;

/**
 * Sees every touch of a GestureView before its children do.
 */
public interface InterceptTouchEvent {

	/**
	 * @return true to take the touch from the children
	 */
	boolean onInterceptTouchEvent(MotionEvent ev);
}
