/*
 * Works out once, when the class loads, a bit mask of playback workarounds for the running device.
 * It first logs the build fields. It then builds two tables of Model objects, one keyed by
 * manufacturer and one keyed by model name, and chooses a mask from them. A matching model entry
 * replaces the manufacturer mask rather than adding to it. Other code asks about single flags
 * through getProperty.
 */
package dalvavan.library.audio;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.DONUT)
public final class DeviceProperties {
	private static final String TAG = "AudioLibraryDeviceProperties";

	/**
	 * These are single-bit flags, so several can be combined with | into mDeviceProperties.
	 */
	public static final long USE_AUDIOTRACK_FOR_PCM = 0x01L;
	public static final long MEDIAPLAYER_RECONNECT_REQUIRED = 0x02L;
	public static final long REQUIRED_TO_HANDLE_HEAD_REQUEST = 0x04L;
	public static final long MP3_INITIAL_BUFFER_256K = 0x08L;
	public static final long USE_MEDIA_CODEC_FOR_MP3 = 0x10L;
	public static final long DIRECT_URL_FOR_LARGE_FILE = 0x20L;

	/**
	 * Stays 0, meaning no flags, when neither the manufacturer nor the model is listed.
	 */
	private static long mDeviceProperties = 0;

	static{
		Log.d(TAG, "BUILD.VERSION.CODENAME=" + Build.VERSION.CODENAME);		
		Log.d(TAG, "BUILD.VERSION.RELEASE=" + Build.VERSION.RELEASE);
		Log.d(TAG, "BUILD.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

		Log.d(TAG, "BUILD.DEVICE=" + Build.DEVICE);
		Log.d(TAG, "BUILD.DISPLAY=" + Build.DISPLAY);
		Log.d(TAG, "BUILD.MODEL=" + Build.MODEL);
		Log.d(TAG, "Build.MANUFACTURER=" + Build.MANUFACTURER);
		
		HashMap<String, Model> models= new HashMap<String, Model>();
		HashMap<String, Model> manufacturers= new HashMap<String, Model>();

		Model SamsungGalaxy = new Model() {
			public long property() {
				// On SDK 16 or later this yields 0x01|0x10|0x20 = 0x31; on earlier versions it
				// yields 0x01|0x20 = 0x21.
				if(android.os.Build.VERSION.SDK_INT >= 16){
					// USE_AUDIOTRACK_FOR_PCM
					// USE_MEDIA_CODEC_FOR_MP3
					// DIRECT_URL_FOR_LARGE_FILE
					return 
						(DeviceProperties.USE_AUDIOTRACK_FOR_PCM |
						 DeviceProperties.USE_MEDIA_CODEC_FOR_MP3 |
						 DeviceProperties.DIRECT_URL_FOR_LARGE_FILE);
				}else{
					return 
						(DeviceProperties.USE_AUDIOTRACK_FOR_PCM |
						 DeviceProperties.DIRECT_URL_FOR_LARGE_FILE);
				}
			};
		};
		manufacturers.put("samsung", SamsungGalaxy);

		Model LGE = new Model() {
				public long property() {
					// USE_MEDIA_CODEC_FOR_MP3 from SDK 16
					if (android.os.Build.VERSION.SDK_INT >= 16){
						return (DeviceProperties.USE_AUDIOTRACK_FOR_PCM |
							    DeviceProperties.USE_MEDIA_CODEC_FOR_MP3);
					}else
						return (DeviceProperties.USE_AUDIOTRACK_FOR_PCM);
				};
		};
		manufacturers.put("LGE", LGE);

		Model IS03 = new Model() {
				public long property() {
					// REQUIRED_TO_HANDLE_HEAD_REQUEST
					return DeviceProperties.REQUIRED_TO_HANDLE_HEAD_REQUEST
						| DeviceProperties.USE_AUDIOTRACK_FOR_PCM;
				};
		};
		models.put("IS03", IS03);
		
		Model IS05 = new Model() {
				public long property() {
					// REQUIRED_TO_HANDLE_HEAD_REQUEST
					return DeviceProperties.REQUIRED_TO_HANDLE_HEAD_REQUEST
						| DeviceProperties.USE_AUDIOTRACK_FOR_PCM;
				};
		};
		models.put("IS05", IS05);
		Model ISW11K = new Model() {
				public long property() {
					return DeviceProperties.MEDIAPLAYER_RECONNECT_REQUIRED;
				};
		};
		models.put("ISW11K", ISW11K);
		Model ISW11M = new Model() {
				public long property() {
					return DeviceProperties.USE_AUDIOTRACK_FOR_PCM;
				};
		};
		models.put("ISW11M", ISW11M);
		Model F_10D = new Model() {
				public long property() {
					return DeviceProperties.DIRECT_URL_FOR_LARGE_FILE;
				};
		};
		models.put("F-10D", F_10D);

		// A model-specific entry overrides the manufacturer entry
		mDeviceProperties = 0;
		// HashMap lookup is exact and case-sensitive, so only a manufacturer string exactly equal
		// to "samsung" or "LGE" matches.
		Model m1 = manufacturers.get(Build.MANUFACTURER);
		if (m1 != null) mDeviceProperties = m1.property();

		// A samsung device whose model is F-10D ends up with only 0x20, not the samsung mask.
		Model m2 = models.get(Build.MODEL);
		if(m2 != null) mDeviceProperties = m2.property();

		if((mDeviceProperties & USE_AUDIOTRACK_FOR_PCM) != 0)
			Log.d(TAG, "=>USE_AUDIOTRACK_FOR_PCM");
		if((mDeviceProperties & MEDIAPLAYER_RECONNECT_REQUIRED) != 0)
			Log.d(TAG, "=>MEDIAPLAYER_RECONNECT_REQUIRED");
		if((mDeviceProperties & REQUIRED_TO_HANDLE_HEAD_REQUEST) != 0)
			Log.d(TAG, "=>REQUIRED_TO_HANDLE_HEAD_REQUEST");
		if((mDeviceProperties & MP3_INITIAL_BUFFER_256K) != 0)
			Log.d(TAG, "=>MP3_INITIAL_BUFFER_256K");
		if((mDeviceProperties & USE_MEDIA_CODEC_FOR_MP3) != 0)
			Log.d(TAG, "=>USE_MEDIA_CODEC_FOR_MP3");
		if((mDeviceProperties & DIRECT_URL_FOR_LARGE_FILE) != 0)
			Log.d(TAG, "=>DIRECT_URL_FOR_LARGE_FILE");
	}

	/**
	 * Returns true if any bit of index is set, so a combined mask such as 0x01|0x02 is true when
	 * either flag is present.
	 */
	public static boolean getProperty(long index){
		return ((mDeviceProperties & index) != 0);
	}
}
