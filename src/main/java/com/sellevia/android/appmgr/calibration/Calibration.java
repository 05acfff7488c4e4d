package com.sellevia.android.appmgr.calibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.sellevia.android.appmgr.service.ServiceLogger;

/**
 * Touch calibration between the head unit and the phone: for each of MARKS marks it keeps where the
 * phone showed the mark and where the touch on it was reported, and fits per axis the line
 * mark = slope * touch + intercept. Without a calibration the line maps the head unit's screen
 * onto the phone's.
 */
public class Calibration {

	public static final int MARKS = 11;
	private static final String PREFS = "calibration";

	private final Context mContext;
	private final ServiceLogger mLogger;
	private final float[][] mMarks = new float[MARKS][2];
	private final float[][] mTouches = new float[MARKS][2];
	private CorrectInfo mCorrectInfo;

	/**
	 * One axis of the correction.
	 */
	public static class AxisCorrectInfo {
		private final float slope;
		private final float intercept;

		AxisCorrectInfo(float slope, float intercept) {
			this.slope = slope;
			this.intercept = intercept;
		}

		public float getSlope() {
			return slope;
		}

		public float getIntercept() {
			return intercept;
		}
	}

	public static class CorrectInfo {
		private final AxisCorrectInfo x;
		private final AxisCorrectInfo y;

		CorrectInfo(AxisCorrectInfo x, AxisCorrectInfo y) {
			this.x = x;
			this.y = y;
		}

		public AxisCorrectInfo getXCorrectInf() {
			return x;
		}

		public AxisCorrectInfo getYCorrectInf() {
			return y;
		}
	}

	public Calibration(Context context, int widthResolution, int heightResolution, ServiceLogger logger) {
		mContext = context;
		mLogger = logger;
		loadCorrectInfo(widthResolution, heightResolution);
	}

	public int getSPDispSizeW() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public int getSPDispSizeH() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	public CorrectInfo getCorrectInfo() {
		return mCorrectInfo;
	}

	/** Starts a calibration: forgets the marks and touches of the last one. */
	public void startCariblation() {
		initTouchPosi();
	}

	public void initTouchPosi() {
		for (int i = 0; i < MARKS; i++) {
			mMarks[i][0] = mMarks[i][1] = mTouches[i][0] = mTouches[i][1] = 0;
		}
	}

	/** @param numMark 1 to MARKS */
	public void setSPTouchMarkLoc(float x, float y, int numMark) {
		if (numMark >= 1 && numMark <= MARKS) {
			mMarks[numMark - 1][0] = x;
			mMarks[numMark - 1][1] = y;
		}
	}

	/** @param numMark 1 to MARKS */
	public void setTouchPosi(float x, float y, int numMark) {
		if (numMark >= 1 && numMark <= MARKS) {
			mTouches[numMark - 1][0] = x;
			mTouches[numMark - 1][1] = y;
		}
	}

	/**
	 * Fits the correction to the marks and touches (least squares) and keeps it.
	 */
	public void calcCorrectInfo() {
		mCorrectInfo = new CorrectInfo(fit(0), fit(1));
		save(prefs().edit()).commit();
		mLogger.write("[calibration] x " + mCorrectInfo.x.slope + ", " + mCorrectInfo.x.intercept
				+ " y " + mCorrectInfo.y.slope + ", " + mCorrectInfo.y.intercept);
	}

	private AxisCorrectInfo fit(int axis) {
		double st = 0, sm = 0, stt = 0, stm = 0;
		for (int i = 0; i < MARKS; i++) {
			st += mTouches[i][axis];
			sm += mMarks[i][axis];
			stt += mTouches[i][axis] * mTouches[i][axis];
			stm += mTouches[i][axis] * mMarks[i][axis];
		}
		double d = MARKS * stt - st * st;
		if (d == 0) {
			return new AxisCorrectInfo(1, 0);
		}
		double slope = (MARKS * stm - st * sm) / d;
		return new AxisCorrectInfo((float) slope, (float) ((sm - slope * st) / MARKS));
	}

	/**
	 * Takes the correction that maps a head unit of this resolution onto the phone's screen.
	 */
	public void initCorrectInfo(int widthResolution, int heightResolution) {
		mCorrectInfo = new CorrectInfo(
				new AxisCorrectInfo(widthResolution > 0 ? (float) getSPDispSizeW() / widthResolution : 1, 0),
				new AxisCorrectInfo(heightResolution > 0 ? (float) getSPDispSizeH() / heightResolution : 1, 0));
		prefs().edit().clear().commit();
	}

	/**
	 * Takes the kept calibration, or initCorrectInfo's when there is none.
	 */
	public void loadCorrectInfo(int widthResolution, int heightResolution) {
		SharedPreferences prefs = prefs();
		if (!prefs.contains("xSlope")) {
			initCorrectInfo(widthResolution, heightResolution);
			return;
		}
		mCorrectInfo = new CorrectInfo(
				new AxisCorrectInfo(prefs.getFloat("xSlope", 1), prefs.getFloat("xIntercept", 0)),
				new AxisCorrectInfo(prefs.getFloat("ySlope", 1), prefs.getFloat("yIntercept", 0)));
	}

	private SharedPreferences.Editor save(SharedPreferences.Editor editor) {
		return editor.putFloat("xSlope", mCorrectInfo.x.slope).putFloat("xIntercept", mCorrectInfo.x.intercept)
				.putFloat("ySlope", mCorrectInfo.y.slope).putFloat("yIntercept", mCorrectInfo.y.intercept);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
