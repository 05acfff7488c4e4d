/*
 * Serves device location over a WebSocket: each text frame is a JSON object whose cmd field
 * selects a one-shot position request, starting a watch, or clearing it, and each reply is a JSON
 * object carrying retcmd and status. onOpen must run before any message, because it stores the
 * connection and fetches the shared LocationEngine that every handler and observer uses. A
 * one-shot request is answered at once from the engine's last location, or else a
 * LocationObserverWithTimeout is registered and replies later by itself. A watch registers the
 * single mWatchObserver, which pushes watchPositionNotify frames until an error callback,
 * clearWatch or onClose removes it.
 */
package com.dalvavan.microserver.modules.location.websocket;

import android.location.Location;

import com.dalvavan.microserver.MSWebSocket;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.logging.MSLog;
import com.dalvavan.microserver.modules.location.common.LocationEngine;
import com.dalvavan.microserver.modules.location.common.LocationModuleUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class LocationWebSocket implements MSWebSocket {

	static final String LOGTAG = "LocationWebSocket";

	static final String KEY_CMD = "cmd";
	static final String KEY_TIMEOUT = "timeout";
	static final String KEY_RETCMD = "retcmd";
	static final String KEY_STATUS = "status";
	static final String KEY_MESSAGE = "message";
	static final String KEY_GEOLOCATION = "geolocation";
	
	static final String CMD_GET_CURRENT_POSITION = "getCurrentPosition";
	static final String CMD_WATCH_POSITION = "watchPosition";
	static final String CMD_CLEAR_WATCH = "clearWatch";
	static final String CMD_WATCH_POSITION_NOTIFY = "watchPositionNotify";
	
	static final int STATUS_ERROR = -1;
	static final int STATUS_OK = 0;
	
	/**
	 * Default wait in milliseconds when a getCurrentPosition request has no timeout field; it is
	 * not final, so it can be changed at run time.
	 */
	static int GET_CURRENT_POSITION_TIMEOUT_MILLIS = 10000;
	
	private MSWebSocket.Connection mConnection;
	private LocationEngine mEngine;
	
	/**
	 * One instance per socket, so the identity check in hasObserver stops a second watchPosition
	 * from registering it twice; each error callback detaches it, and a later watchPosition
	 * registers it again.
	 */
	private LocationEngine.IObserver mWatchObserver = new LocationEngine.IObserver() {
		
		@Override
		public void onPermissionError() {
			MSLog.d(LOGTAG, "onPermissionError");
			JSONObject resJson = genResponseJson(CMD_WATCH_POSITION_NOTIFY, STATUS_ERROR, "No permission");
			mConnection.sendMessage(resJson.toString());
			mEngine.removeObserver(this);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			JSONObject resJson = genResponseJson(CMD_WATCH_POSITION_NOTIFY, STATUS_OK);
			// If serialising the location fails, the frame still goes out with status OK but
			// without a geolocation field.
			try {
				resJson.put(KEY_GEOLOCATION, LocationModuleUtils.toJson(location));
			} catch (JSONException e) {
				MSLog.w(LOGTAG, e);
			}
			mConnection.sendMessage(resJson.toString());
		}
		
		@Override
		public void onDisconnected() {
			MSLog.d(LOGTAG, "unexpectedly disconnected");
			JSONObject resJson = genResponseJson(CMD_WATCH_POSITION_NOTIFY, STATUS_ERROR, "Unexpectedly disconnected");
			mConnection.sendMessage(resJson.toString());
			mEngine.removeObserver(this);
		}
		
		@Override
		public void onConnectionFailed(String message) {
			MSLog.d(LOGTAG, "onConnectionFailed");
			JSONObject resJson = genResponseJson(CMD_WATCH_POSITION_NOTIFY, STATUS_ERROR, message);
			mConnection.sendMessage(resJson.toString());
			mEngine.removeObserver(this);
		}
	};
	
	/**
	 * One instance per deferred getCurrentPosition; the timer thread and the engine callbacks
	 * compete, and the first path to see mResponded false sets it and sends the only reply, while
	 * later paths just detach.
	 */
	class LocationObserverWithTimeout implements LocationEngine.IObserver {
		private final Timer mTimer = new Timer();
		private boolean mResponded = false;
		
		public LocationObserverWithTimeout(int timeoutMillis) {
			// The countdown starts here in the constructor, before handleGetCurrentPosition adds
			// the observer, so the timeout is measured from construction.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!mResponded) {
						mResponded = true;
						JSONObject resJson = genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_ERROR, "Timeout: failed to get location");
						mConnection.sendMessage(resJson.toString());
					}
					mEngine.removeObserver(LocationObserverWithTimeout.this);
				}
			}, timeoutMillis);
		}
		
		@Override
		public void onPermissionError() {
			if (!mResponded) {
				mResponded = true;
				JSONObject resJson = genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_ERROR, "No permission");
				mConnection.sendMessage(resJson.toString());
			}
			mEngine.removeObserver(this);
			// Cancelling stops the pending timeout task so no timeout error follows a reply that
			// has already been sent.
			mTimer.cancel();
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if (!mResponded) {
				mResponded = true;
				JSONObject resJson = genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_OK);
				try {
					resJson.put(KEY_GEOLOCATION, LocationModuleUtils.toJson(location));
				} catch (JSONException e) {
					MSLog.w(LOGTAG, e);
				}
				mConnection.sendMessage(resJson.toString());
			}
			mEngine.removeObserver(this);
			mTimer.cancel();
		}
		
		@Override
		public void onDisconnected() {
			MSLog.d(LOGTAG, "unexpectedly disconnected");
			if (!mResponded) {
				mResponded = true;
				JSONObject resJson = genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_ERROR, "Unexpectedly disconnected");
				mConnection.sendMessage(resJson.toString());
			}
			mEngine.removeObserver(this);
			mTimer.cancel();
		}
		
		@Override
		public void onConnectionFailed(String message) {
			if (!mResponded) {
				mResponded = true;
				JSONObject resJson = genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_ERROR, message);
				mConnection.sendMessage(resJson.toString());
			}
			mEngine.removeObserver(this);
			mTimer.cancel();
		}
	}
	
	/**
	 * JSONException is caught, so a JSONObject is always returned, though it may lack fields if a
	 * put failed.
	 */
	static private JSONObject genResponseJson(String retcmd, int status) {
		JSONObject resJson = new JSONObject();
		try {
			resJson.put(KEY_RETCMD, retcmd);
			resJson.put(KEY_STATUS, status);
		} catch (JSONException e) {
			MSLog.w(LOGTAG, e);
		}
		return resJson;
	}
	
	static private JSONObject genResponseJson(String retcmd, int status, String message) {
		JSONObject resJson = new JSONObject();
		try {
			resJson.put(KEY_RETCMD, retcmd);
			resJson.put(KEY_STATUS, status);
			resJson.put(KEY_MESSAGE, message);
		} catch (JSONException e) {
			MSLog.w(LOGTAG, e);
		}
		return resJson;
	}
	
	/**
	 * Returns a ready reply, or null when the reply is deferred to an observer; onMessage sends
	 * nothing for null.
	 */
	private JSONObject handleGetCurrentPosition(int timeoutMillis) {
		// Check that the location service is available before requesting an update.
		boolean isAcceptable = LocationModuleUtils.isLocationServiceAvailable(MicroServer.getInstance().getContext());
		if (!isAcceptable) {
			return genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_ERROR, "location service is unavailable.");
		}
		
		Location lastLocation = mEngine.getLastLocation();
		
		// Reply with the last known location, otherwise wait for one update (the observer replies)
		if (lastLocation != null) {
			JSONObject resJson = genResponseJson(CMD_GET_CURRENT_POSITION, STATUS_OK);
			try {
				resJson.put(KEY_GEOLOCATION, LocationModuleUtils.toJson(lastLocation));
			} catch (JSONException e) {
				MSLog.w(LOGTAG, e);
			}
			return resJson;
		} else {
			// For example, a request with timeout 5000 sends a Timeout error after five seconds
			// unless a location or error callback arrives first.
			LocationObserverWithTimeout observer = new LocationObserverWithTimeout(timeoutMillis);
			mEngine.addObserver(observer);
			return null;
		}
	}
	
	private JSONObject handleWatchPosition() {
		JSONObject resJson = null;
		// A repeated watchPosition still returns status OK, but with a warning message and no
		// second registration.
		if (!mEngine.hasObserver(mWatchObserver)) {
			mEngine.addObserver(mWatchObserver);
			resJson = genResponseJson(CMD_WATCH_POSITION, STATUS_OK);
		} else {
			resJson = genResponseJson(CMD_WATCH_POSITION, STATUS_OK, "warn: already watched");
		}
		return resJson;
	}
	
	private JSONObject handleClearPosition() {
		JSONObject resJson = null;
		// Clearing when nothing is watched is not an error; it returns OK with a warning message.
		if (mEngine.hasObserver(mWatchObserver)) {
			mEngine.removeObserver(mWatchObserver);
			resJson = genResponseJson(CMD_CLEAR_WATCH, STATUS_OK);
		} else {
			resJson = genResponseJson(CMD_CLEAR_WATCH, STATUS_OK, "warn: has not been watched");
		}
		return resJson;
	}
	
	@Override
	public String getSubProtocol() {
		// An empty string means no sub-protocol is negotiated.
		return "";
	}

	@Override
	public void onOpen(MSWebSocket.Connection connection) {
		MSLog.d(LOGTAG, "onOpen");
		mConnection = connection;
		mEngine = LocationEngine.getInstance();
	}

	@Override
	public void onMessage(String message) {
		MSLog.d(LOGTAG, "onMessage: " + message);
		JSONObject jsonObj;
		JSONObject resJson = null;
		try {
			jsonObj = new JSONObject(message);
			// getString throws if cmd is missing, which lands in the catch below and yields a
			// Parse error reply with retcmd "general".
			String cmd = jsonObj.getString(KEY_CMD);
			if (CMD_GET_CURRENT_POSITION.equals(cmd)) {
				// For example, {"cmd":"getCurrentPosition"} waits 10000 ms, while
				// {"cmd":"getCurrentPosition","timeout":3000} waits 3000 ms.
				resJson = handleGetCurrentPosition(jsonObj.optInt(KEY_TIMEOUT, GET_CURRENT_POSITION_TIMEOUT_MILLIS));
			} else if (CMD_WATCH_POSITION.equals(cmd)) {
				resJson = handleWatchPosition();
			} else if (CMD_CLEAR_WATCH.equals(cmd)) {
				resJson = handleClearPosition();
			} else {
				// The unknown command is echoed back as retcmd so the client can match the error
				// to its request.
				resJson = genResponseJson(cmd, STATUS_ERROR, "Invalid command");
			}
		} catch (JSONException e) {
			MSLog.w(LOGTAG, e);
			resJson = genResponseJson("general", STATUS_ERROR, "Parse error");
		}
		
		if (resJson != null) {
			mConnection.sendMessage(resJson.toString());
		}
	}

	@Override
	public void onMessage(byte[] data) {
		// Binary frames are only logged; no reply is sent.
		MSLog.d(LOGTAG, "onMessage: " + data.length);
	}

	@Override
	public void onClose(int code, String reason) {
		MSLog.d(LOGTAG, "onClose, " + code + ", " + reason);
		// Detaches the watch so the engine stops delivering updates to this socket's closed
		// connection.
		if (mEngine.hasObserver(mWatchObserver)) {
			mEngine.removeObserver(mWatchObserver);
		}
	}
}
