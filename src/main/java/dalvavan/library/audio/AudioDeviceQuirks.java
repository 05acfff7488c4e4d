/*
 * Runs once on class load: it logs the Build properties, then looks up a FlagProvider first by
 * Build.MANUFACTURER and then by Build.MODEL. The chosen provider's bit mask, plus bit 0x20, is
 * stored in the static flags. hasFlag tests bits against that mask, setFlags replaces it
 * wholesale, and getFlagNames turns the set bits into names for logging. Both lookups are exact,
 * case-sensitive map keys, so a device matching neither map ends with only 0x20.
 */
package dalvavan.library.audio;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import dalvavan.library.audio.adts.AudioLogger;

public final class AudioDeviceQuirks {
	/**
	 * Bit mask shared by every caller of this class; each bit is one device workaround named in
	 * getFlagNames.
	 */
	private static long flags;
	static {
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.VERSION.CODENAME=" + Build.VERSION.CODENAME);
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.VERSION.RELEASE=" + Build.VERSION.RELEASE);
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.DEVICE=" + Build.DEVICE);
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.DISPLAY=" + Build.DISPLAY );
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.MODEL=" + Build.MODEL);
		AudioLogger.instance.debug("AudioLibraryDeviceProperties", "BUILD.MANUFACTURER=" + Build.MANUFACTURER);
		HashMap<String,FlagProvider> modelQuirks = new HashMap<String,FlagProvider>();
		HashMap<String,FlagProvider> manufacturerQuirks = new HashMap<String,FlagProvider>();
		manufacturerQuirks.put("samsung", new SamsungQuirks());
		manufacturerQuirks.put("LGE", new LgeQuirks());
		manufacturerQuirks.put("Sony", new SonyQuirks());
		modelQuirks.put("IS03", new Is03Quirks());
		modelQuirks.put("IS05", new Is05Quirks());
		modelQuirks.put("IS11LG", new Is11LgQuirks());
		modelQuirks.put("ISW11K", new IsW11kQuirks());
		modelQuirks.put("ISW11M", new IsW11mQuirks());
		modelQuirks.put("F-10D", new F10dQuirks());
		manufacturerQuirks.put("HUAWEI", new HuaweiQuirks());
		
		// model-specific flags take precedence over manufacturer flags
		flags = 0;
		FlagProvider fp = manufacturerQuirks.get(Build.MANUFACTURER);
		if(fp!=null) {
			flags = fp.getFlags();
		}
		// A model match overwrites the manufacturer mask rather than combining with it, so a
		// manufacturer mask of 3 followed by a model mask of 5 leaves 5, not 7, and a model
		// provider returning 0 clears the manufacturer bits.
		fp = modelQuirks.get(Build.MODEL);
		if(fp!=null) {
			flags = fp.getFlags();
		}
		// SUPPORT_MEDIA_CODEC
		flags += 0x20L;
		// The names are logged only after the final mask, including 0x20, is in place.
		Iterator<String> it = getFlagNames().iterator();
		while(it.hasNext()) {
			AudioLogger.instance.debug("AudioLibraryDeviceProperties","=>"+it.next());
		}
	}
	/**
	 * True when any bit of the argument is set, so an argument of 3 passes if either bit 1 or bit
	 * 2 is present.
	 */
	public static boolean hasFlag(long flag) {
		return (flag & flags)!=0;
	}
	/**
	 * Replaces the whole mask, including the 0x20 bit added at load, so a caller must include that
	 * bit to keep it.
	 */
	public static void setFlags(long flg) {
		flags = flg;
		Iterator<String> it = getFlagNames().iterator();
		while(it.hasNext()) {
			AudioLogger.instance.debug("AudioLibraryDeviceProperties","=>"+it.next());
		}
	}
	/**
	 * Tests the seven bits from 1 to 0x40 in ascending order; higher bits stay in flags but are
	 * never named.
	 */
	public static List<String> getFlagNames() {
		List<String> list = new ArrayList<String>();
		if(hasFlag(1L))
			list.add("USE_AUDIOTRACK_FOR_PCM");
		if(hasFlag(2L))
			list.add("MEDIAPLAYER_RECONNECT_REQUIRED");
		if(hasFlag(4L))
			list.add("REQUIRED_TO_HANDLE_HEAD_REQUEST");
		if(hasFlag(8L))
			list.add("STRICT_SIZE_REQUIRED");
		if(hasFlag(0x10L))
			list.add("ICY_METAINT_HEADER_REQUIRED");
		if(hasFlag(0x20L))
			list.add("SUPPORT_MEDIA_CODEC");
		if(hasFlag(0x40L))
			list.add("USE_MPEG2TS_WORKAROUND");
		return list;
	}
}
