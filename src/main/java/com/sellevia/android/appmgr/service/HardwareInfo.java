package com.sellevia.android.appmgr.service;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * What the head unit tells of itself in its CAR_INFO frame (4/83): an XML document whose elements
 * are named after the getters, e.g.
 * <pre>
 * &lt;hardware_info&gt;&lt;Model&gt;HU-1&lt;/Model&gt;&lt;ID&gt;P100&lt;/ID&gt;&lt;ProtocolVer&gt;3&lt;/ProtocolVer&gt;
 *   &lt;WidthResolution&gt;800&lt;/WidthResolution&gt;&lt;HeightResolution&gt;480&lt;/HeightResolution&gt;...&lt;/hardware_info&gt;
 * </pre>
 * Until a document is loaded the unit is "default", 800 x 440.
 */
public class HardwareInfo {

	/** getStateHardwareInfo: nothing loaded, loaded, load failed */
	public static final int STATE_NONE = 0;
	public static final int STATE_LOADED = 1;
	public static final int STATE_ERROR = 2;

	private final Context mContext;
	private final Handler mHandler;
	private final ServiceLogger mLogger;
	private volatile Map<String, String> mValues = defaults();
	private volatile int mState = STATE_NONE;

	public HardwareInfo(Context context, Handler handler, ServiceLogger logger) {
		mContext = context;
		mHandler = handler;
		mLogger = logger;
	}

	private static Map<String, String> defaults() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("ID", "default");
		values.put("WidthResolution", "800");
		values.put("HeightResolution", "440");
		return values;
	}

	/**
	 * Reads the document saved in the app's files under fileName, then tells the handler
	 * (SelleviaService.MSG_HI_STATE_CHANGE, arg1 the new state).
	 */
	public void loadXML(String fileName) {
		Map<String, String> values = defaults();
		try {
			InputStream in = mContext.openFileInput(fileName);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				String tag = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						tag = parser.getName();
					} else if (event == XmlPullParser.TEXT && tag != null && parser.getText().trim().length() > 0) {
						values.put(tag, parser.getText().trim());
					} else if (event == XmlPullParser.END_TAG) {
						tag = null;
					}
				}
			} finally {
				in.close();
			}
			mValues = values;
			mState = STATE_LOADED;
		} catch (Exception e) {
			mLogger.write("[hardware info] " + fileName + " not read: " + e);
			mState = STATE_ERROR;
		}
		mHandler.obtainMessage(SelleviaService.MSG_HI_STATE_CHANGE, mState, 0).sendToTarget();
	}

	private String string(String name) {
		String value = mValues.get(name);
		return value == null ? "" : value;
	}

	private double number(String name) {
		try {
			return Double.parseDouble(string(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getStateHardwareInfo() {
		return mState;
	}

	public String getModel() {
		return string("Model");
	}

	public String getID() {
		return string("ID");
	}

	public String getRegion() {
		return string("Region");
	}

	public String getBrand() {
		return string("Brand");
	}

	public String getSamplingRate() {
		return string("SamplingRate");
	}

	public int getProtocolVer() {
		return (int) number("ProtocolVer");
	}

	public int getWidthResolution() {
		return (int) number("WidthResolution");
	}

	public int getHeightResolution() {
		return (int) number("HeightResolution");
	}

	public int getWidthAspect() {
		return (int) number("WidthAspect");
	}

	public int getHeightAspect() {
		return (int) number("HeightAspect");
	}

	public int getWideAffineOffsetX() {
		return (int) number("WideAffineOffsetX");
	}

	public int getWideAffineOffsetY() {
		return (int) number("WideAffineOffsetY");
	}

	public int getSpeed() {
		return (int) number("Speed");
	}

	public int getBluetooth() {
		return (int) number("Bluetooth");
	}

	public int getIllumination() {
		return (int) number("Illumination");
	}

	public int getHomeButton() {
		return (int) number("HomeButton");
	}

	public int getMicrophone() {
		return (int) number("Microphone");
	}

	public int getVRButton() {
		return (int) number("VRButton");
	}

	public int getMaxFrameSize() {
		return (int) number("MaxFrameSize");
	}

	public int getDoubleTap() {
		return (int) number("DoubleTap");
	}

	public int getFlick() {
		return (int) number("Flick");
	}

	public int getDrag() {
		return (int) number("Drag");
	}

	public int getDoubleSlide() {
		return (int) number("DoubleSlide");
	}

	public int getPinchIn() {
		return (int) number("PinchIn");
	}

	public int getPinchOut() {
		return (int) number("PinchOut");
	}

	public int getTwist() {
		return (int) number("Twist");
	}

	public float getWideAffineSizeX() {
		return (float) number("WideAffineSizeX");
	}

	public float getWideAffineSizeY() {
		return (float) number("WideAffineSizeY");
	}
}
