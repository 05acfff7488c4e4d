/*
 * Logs the native heap's total, allocated and free byte counts from android.os.Debug as one
 * comma-separated debug line, prefixed with the caller's message.
 */
package dalvavan.library.audio;

import android.os.Debug;

import dalvavan.library.audio.adts.AudioLogger;

final class NativeHeapLogger {
	public static void logHeap(String message) {
		long nativeHeapSize = Debug.getNativeHeapSize(); 
		long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
		long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
		AudioLogger.instance.debug("UIEStreamerNativeHeap", message + ":" + Long.toString(nativeHeapSize) + "," + Long.toString(nativeHeapAllocatedSize) + "," + Long.toString(nativeHeapFreeSize));
	}
}
