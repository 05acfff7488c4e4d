/*
 * Declares the operations a playback backend provides; most return a String result, while
 * setAsyncSeekTo returns nothing and getCurrentPosition returns an int.
 */
package com.dalvavan.localplayback;

import android.os.ParcelFileDescriptor;

public interface IMediaPlayerControl {
	String pause() throws IllegalStateException;
	String resume();
	String play(ParcelFileDescriptor fd, int seekTime);
	String stop() throws IllegalStateException;
	String seekTo(int msec);
	void setAsyncSeekTo(int msec);
	int getCurrentPosition();
	String getType();
}
