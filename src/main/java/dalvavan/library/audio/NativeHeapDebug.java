/*
 * Logs the process's native heap size, allocated and free byte counts under a caller-supplied
 * label, for tracking native memory use.
 */
package dalvavan.library.audio;

import android.os.Debug;
import android.util.Log;

final class NativeHeapDebug {
	public static void log(final String where) {
		final long nativeHeapSize = Debug.getNativeHeapSize();
		final long nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
		final long nativeHeapFree = Debug.getNativeHeapFreeSize();
		// Output reads as "where:size,allocated,free", all in bytes.
		Log.d("UIEStreamerNativeHeap", where+":"+Long.toString(nativeHeapSize)+","+Long.toString(nativeHeapAllocated)+","+Long.toString(nativeHeapFree));
	}
}
