/*
 * Answers an HTTP request with the device's battery percentage and charging state as JSON. Each
 * dispatch registers a receiver for battery-changed broadcasts that holds that request's
 * responder, then returns. Because that broadcast is sticky, the receiver gets the current values,
 * builds one reply and unregisters the receiver kept in the shared mReceiver field.
 */
package com.sellevia.android.appmgr.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.dalvavan.microserver.modulekit.MSHTTPRequest;
import com.dalvavan.microserver.modulekit.MSHTTPResponder;

import org.json.JSONObject;

public class BatteryLevelModule extends AbstractExtendModule {
	/** ログ用TAG */
	public final String TAG = "BatteryLevelModule";

	/**
	 * Set by each dispatch and read in onReceive, so it refers to the most recently registered
	 * receiver.
	 */
	private BatteryChangedReceiver mReceiver;
	private Context mContext;

	/**
	 * コンストラクタ コンストラクタではcontextのインスタンス化のみします
	 * 
	 * @param context
	 *            Contextクラスのインスタンス
	 */
	public BatteryLevelModule(Context context) {
		mContext = context;
	}

	/**
	 * ブロードキャストレシーバーを登録
	 */
	@Override
	public void dispatch(MSHTTPRequest request, MSHTTPResponder response) {

		Log.d(TAG, "dispatch() start");

		// The responder is needed later, because the receiver sends the reply.
		if (request == null || response == null) {
			Log.e(TAG, "request or response is null");
			responseErrorJson(response, "M001E", 500);
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mReceiver = new BatteryChangedReceiver(response);
		// The reply is written asynchronously from onReceive, so dispatch returns before any
		// response is sent.
		mContext.registerReceiver(mReceiver, filter);

		Log.d(TAG, "dispatch() end");
	}

	/**
	 * ブロードキャストレシーバー<br>
	 * バッテリーのステータス変更を受信します
	 * 
	 */
	private class BatteryChangedReceiver extends BroadcastReceiver {

		private final MSHTTPResponder mResponder;

		BatteryChangedReceiver(MSHTTPResponder response) {
			mResponder = response;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				return;
			}

			// 現在のバッテリー容量
			double level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// バッテリー容量のスケール
			double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// A value of -1 means the extra was missing, and an error code is returned instead of
			// a capacity.
			if (level < 0 || scale < 0) {

				responseErrorJson(mResponder, "M002E", 500);

			} else {

				// スケールが0の場合は容量の値をそのまま使う
				double batteryLevel = level;

				if (scale != 0) {
					// Doubles prevent integer division from truncating to zero; for example, level
					// 3 and scale 4 give 75.0.
					batteryLevel = (level / scale) * 100;
				}

				// 充電状態
				String batteryStatus;
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

				// Both discharging and not charging map to "not_charging". A missing status
				// defaults to 0, which no case matches, so the state is empty.
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					batteryStatus = "charging";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					batteryStatus = "not_charging";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					batteryStatus = "full";
					break;
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					batteryStatus = "unknown";
					break;
				default:
					batteryStatus = "";
					break;
				}

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("return_cd", "M001I");
					// The cast truncates, so 66.67 becomes 66.
					jsonObject.put("capacity", (int) batteryLevel);
					jsonObject.put("state", batteryStatus);
					responseJson(mResponder, jsonObject.toString(), 200);
				} catch (Exception e) {

					LogUtil.logError(TAG, "予期せぬエラー");
					LogUtil.logError(TAG, e.toString());
					responseErrorJson(mResponder, "M001E", 500);
				}

				// This runs after either the success reply or the error reply, so later broadcasts
				// get no further response.
				mContext.unregisterReceiver(mReceiver);
			}
		}
	}
}
