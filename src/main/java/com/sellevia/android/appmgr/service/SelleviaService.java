/*
 * Runs as a foreground Android service that links a head unit, reached through BluetoothService,
 * with client apps bound over the ISelleviaService AIDL interface. Bytes read from the link arrive
 * on mHandler and go to processInputCommands, which splits them into frames, answers with
 * acknowledgements, changes the connection state, starts activities and relays events to the
 * clients in mCallbackList. Outgoing data always goes through the synchronized
 * processOutputCommands, which frames it with the send*Packet helpers in the shared static
 * sBuffer. Binder calls are admitted only for the service's own package or packages cached from
 * the policy app list, and most of them forward to HardwareInfo, PolicyFile, Calibration or
 * VehicleInfo. Shared state such as mState, mCurrentApp, the last HMI policy sent and the
 * phone-call flags ties the connection, the app in front and call handling together.
 */
package com.sellevia.android.appmgr.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.activity.MainActivity;
import com.sellevia.android.appmgr.calibration.Calibration;
import com.sellevia.android.appmgr.exception.ExceptionApplication;
import com.sellevia.android.appmgr.information.Information;
import com.sellevia.android.appmgr.scaling.Scaling;
import com.sellevia.android.appmgr.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the preference listener so that a change to communication_type stops the link and
 * reloads mType.
 */
public class SelleviaService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String TAG = "SelleviaService";
	/**
	 * Package names let through checkRegisteredApp besides the service's own; rebuilt only by
	 * setStatePolicyInfo(2) from this process, and always read or written while holding this
	 * list's own lock.
	 */
	private ArrayList<CachePolicyInfo> mAuthenticationPolicyInfoList = new ArrayList<CachePolicyInfo>();
	/**
	 * Callbacks grouped by caller package, keyed by the name getNameForUid gives for the Binder
	 * calling uid; setStatePolicyInfo uses it to find and drop the callbacks of apps that left the
	 * policy. The lists are copy-on-write, so they can change while being iterated.
	 */
	private HashMap<String,CopyOnWriteArrayList<ISelleviaCallback>> mSelleviaCallbackTmpMap = new HashMap<String, CopyOnWriteArrayList<ISelleviaCallback>>();
	/**
	 * Extra key under which sendConnectionBroadcast puts the connected boolean.
	 */
	public static final String KEY_CONNECTED = "command";

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * MESSAGE_READ carries the received bytes in obj and their count in arg1; mHandler passes
	 * positive counts to processInputCommands.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_TEST = 6;

	/**
	 * What codes for mHardwareInfoHandler; only MSG_HI_STATE_CHANGE with arg1 1 or 2 makes it
	 * notify clients.
	 */
	public static final int MSG_HI_TEST = 0;// HardwareInfoのHandlerメッセージテスト
	public static final int MSG_HI_STATE_CHANGE = 1;

	/**
	 * Return codes of the Binder methods; when the caller fails the registration check, getters
	 * commonly return STATUS_NG and setters STATUS_ERROR.
	 */
	public static final int STATUS_OK = 1;// サービス用ステータスの正常
	public static final int STATUS_NG = 0;// サービス用ステータスの異常
	public static final int STATUS_ERROR = -1;// サービス用ステータスの規定外

	/**
	 * Policy rule number read by selectActionMode and sendDefaultCmdHmiControl; a value of 0 means
	 * the default HMI control is sent instead of an activity being brought forward.
	 */
	private static final int HDMI_AUX_MODE = 47;// HDMI AUXモードのポリシールール番号

	/**
	 * Shared frame-header scratch buffer; only bytes 0 to 7 are written and copied, and every
	 * writer runs inside the synchronized processOutputCommands, so within this service two frames
	 * are never built in it at once.
	 */
	private static byte[] sBuffer = new byte[512];

	/**
	 * Connection state reported to clients, 0 to 3 as named by writeLogMsgBTConnect, with 3
	 * meaning connected; after onCreate only setState writes it.
	 */
	private int mState;

	private BluetoothService mBluetoothService;
	/**
	 * Communication type returned by getType; starts at 1 and is replaced from the
	 * communication_type preference.
	 */
	private int mType;
	private HardwareInfo mHardwareInfo;
	private Calibration mCalibration;
	/**
	 * Device screen size captured at each registerCallback and used as the target size when
	 * scaling accessory touch coordinates.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	private Information mInformation;
	/**
	 * First package of the app treated as in front (first token of a ",," group); null after a
	 * Bluetooth connected or disconnected event.
	 */
	private String mCurrentApp;
	/**
	 * First package from the appName of the latest registering client; cleared when the last
	 * counted client unregisters.
	 */
	private String mBindApp;
	private RotationLockManager mRotationLock;
	private ScreenLockManager mScreenLockManager;
	private VehicleInfo mVehicleInfo;
	/**
	 * Source coordinate space of accessory touch events, the divisors in touch scaling: x 400 on a
	 * 1080-wide display gives 400 * 1080 / 800 = 540.
	 */
	private int mClientWidth = 800;
	private int mClientHeight = 440;
	/**
	 * Count of registerCallback calls minus unregisterCallback calls that passed their checks.
	 */
	private int mAppCount = 0;
	/**
	 * True from a ringing or off-hook call state until the next idle state; it suppresses activity
	 * launches in scaling and survival handling.
	 */
	private boolean isPhoneRing = false;
	private TelephonyManager mPhoneManager;
	/**
	 * Set when a call starts during a connected session or the current app changes mid-call;
	 * getNeedS3rd reads and clears it, and the idle call state relaunches the main or scaling
	 * activity while it is set.
	 */
	private boolean isNeedStart3rd = false;
	/**
	 * Package that was current when the call began, returned by getPre3rdApp.
	 */
	private String pre3rdApp = null;
	private Scaling mScaling;
	/**
	 * Set on device ready (command 19) so the next setStatePolicyInfo with state 1 or 2 also
	 * pushes the current app's data to the accessory, once.
	 */
	private boolean isNeedSendMgr = false;
	/**
	 * Scaling-in-progress flag, read and written only through the synchronized setOrGetScaling.
	 */
	private boolean isScalingSetting = false;
	/**
	 * Last six HMI control bytes sent with command 80; processOutputCommands drops an identical
	 * resend when asked to. The boxed values start at 10 and are refilled with 10 on device ready,
	 * so the next policy goes out unless every byte equals 10.
	 */
	private Byte[] preHmiData = new Byte[] { 10, 10, 10, 10, 10, 10};

	/**
	 * AppInfo by first package of its ",," group; filled by createHaspMap, cleared by
	 * deleteAllAppInfo, and only added to or overwritten in between.
	 */
	private HashMap<String,AppInfo> mAppHashMap = null;

	private PolicyFile mPolicyFile;
	/**
	 * Scaling state from accessory command 96, true for state 1 and false for 2, reported by
	 * chkScalingState and reset on device ready.
	 */
	private boolean mScalingState = false;


	private ServiceLogger mLogger;
	public AppMgrSetting mAppMgrSetting;
	public NotificationManager mNotificationManager;
	public Notification mNotification;
	/**
	 * True while the settings checked by isSufficeSystemSettings are lacking, so the interlock
	 * dialog opens only on the change into that state.
	 */
	private boolean mIsSettingShortage = false;
	/**
	 * Defers the usage-stats dialog after a disconnect, when no activity of this app was in front,
	 * until the main activity reports a resume.
	 */
	private boolean mIsResumedSettingAlert = false;
	/**
	 * Whether one of this app's activities is in front, as reported through
	 * mActivityInfoBroadcastReceiver.
	 */
	private boolean mIsExistsFgActivity = false;

	/**
	 * Runs on the main looper and takes BluetoothService events: state changes update mState and
	 * tear down per-connection state, and read buffers go to processInputCommands.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				writeLogMsgBTConnect(msg.arg1);

				// A Bluetooth-level connected event (3) does not set mState to 3; it only clears
				// the current app, and mState becomes 3 when the accessory sends its own connect
				// or ready command handled in processInputCommands.
				switch (msg.arg1) {
				case 3:
					initCurrentAppName();
					break;

				default:
					setState(msg.arg1);
					break;
				}
				// On state 0 the link is gone: rotation is unlocked, driving status becomes
				// unknown (-1), touch positions reset, a disconnected broadcast goes out, and the
				// usage-stats dialog is shown now or deferred until the main activity resumes.
				if (msg.arg1 == 0) {
					initCurrentAppName();
					mRotationLock.setRotationUnLock();
					mVehicleInfo.setDrivingSts(-1);
					mCalibration.initTouchPosi();

					sendConnectionBroadcast(false);// サービスの接続状態をブロードキャストする
					if(mIsExistsFgActivity){
						Util.viewUsageStatsDialog(getApplicationContext());
					}else{
						mIsResumedSettingAlert = true;
					}
				}
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// A negative count shows an error toast; a count of zero is ignored.
				if (msg.arg1 < 0) {
					Toast.makeText(getApplicationContext(), "MESSAGE_READ: error", Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 > 0) {
					processInputCommands(readBuf, msg.arg1);
				}
				break;
			}
		}

		// Maps BluetoothService state codes 0 to 3 to log text, anything else to an
		// invalid-parameter line.
		private void writeLogMsgBTConnect(int state) {
			String logString = null;
			switch (state) {
			case 0:
				logString = "[BT state]: STATE_NONE";
				break;
			case 1:
				logString = "[BT state]: STATE_LISTEN";
				break;
			case 2:
				logString = "[BT state]: STATE_CONNECTING";
				break;
			case 3:
				logString = "[BT state]: STATE_CONNECTED";
				break;
			default:
				logString = "[BT state]: Invalid parametaer";
				break;
			}
			mLogger.write(logString);
		}
	};

	/**
	 * Main-looper handler for HardwareInfo; a state change with arg1 1 or 2 is relayed to every
	 * client as notify type 2 on protocol 4 command 83, the same pair used for received car info,
	 * with both parameters zero and no text.
	 */
	private final Handler mHardwareInfoHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// sendOK uses 0 for notify and 1 for skip, the same inverted convention as
			// processInputCommands.
			int sendOK = 1;
			int protocol = 0;
			int command = 0;

			int localLoopCounter;// ローカルループカウンター
			int broadcastItemCount;// ブロードキャストアイテム数
			int locNotifyParam[] = { 0, 0 };// ※2個の配列

			switch (msg.what) {

			case MSG_HI_TEST:
				break;
			case MSG_HI_STATE_CHANGE:
				if (msg.arg1 == 1 || msg.arg1 == 2){
					protocol = 4;
					command = 83;
					sendOK = 0;
				}
				break;
			}
			if (sendOK == 0) { // OKだったら
				// BroadcastItem処理
				broadcastItemCount = mCallbackList.beginBroadcast();

				// beginBroadcast must be paired with finishBroadcast; a RemoteException from a
				// dead client is swallowed so the remaining clients still get the event.
				for (localLoopCounter = 0; localLoopCounter < broadcastItemCount; localLoopCounter++) {
					try {
						// ハードウェア情報の状態変化を通知
						mCallbackList.getBroadcastItem(localLoopCounter).onAccessoryNotify(2, protocol,
								command, locNotifyParam, null);

					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing the dead
						// object for us.
					}
				}
				mCallbackList.finishBroadcast();
				// BroadcastItem処理　END
			}

		}
	};

	/**
	 * Loads the saved hardware XML on its own thread; the same file name is written when command
	 * 83 arrives.
	 */
	private class ParserThread extends Thread {
		@Override
		public void run() {
			this.setName("ParserThread");
			mHardwareInfo.loadXML("hardware_info_save.xml");
		}
	}

	/**
	 * Follows the Bluetooth adapter: turning on starts the link listener and turning off stops it;
	 * the transitional states only log, and for ON and OFF an empty line is logged.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// ACTION_STATE_CHANGED broadcasts from the system carry EXTRA_STATE, so the extras are
			// read without a null check.
			int state = bundle.getInt(BluetoothAdapter.EXTRA_STATE);
			String logString = "";
			switch (state) {
				case BluetoothAdapter.STATE_TURNING_ON:
					logString = "+++++ BT STS +++++ STATE_TURNING_ON\n";
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					logString = "+++++ BT STS +++++ STATE_TURNING_OFF\n";
					break;
				case BluetoothAdapter.STATE_ON:
					mBluetoothService.start();
					break;
				case BluetoothAdapter.STATE_OFF:
					mBluetoothService.stop();
					break;

			}
			mLogger.write(logString);
		}
	};

	//通知を作成
	public Notification createNotification(Context paramContext, Class<?> paramClass,String channelId,String title,String text){
		// Builds the notification that opens paramClass when tapped. The channel id is the package
		// name followed by channelId; from API 26 the channel is created with default importance,
		// red lights and vibration enabled with an empty pattern, and creating a channel whose id
		// already exists does not add a second one.
		Notification localNotification = null;
		String mTitle = title;
		String mText = text;
		String fullChannelId = paramContext.getPackageName() + channelId;
		// This local shadows the mNotificationManager field.
		NotificationManager mNotificationManager = (NotificationManager) paramContext.getSystemService(NOTIFICATION_SERVICE);
			Intent localIntent = new Intent(paramContext,
					paramClass);
		PendingIntent localPendingIntent;

			// Below API 23 no flags are passed; from 23 the PendingIntent is made immutable, and
			// API 31 and above require an explicit mutability flag.
			if (Build.VERSION.SDK_INT < 23) {
				localPendingIntent = PendingIntent.getActivity(paramContext, 0, localIntent, 0);
			}
			else {
				localPendingIntent = PendingIntent.getActivity(paramContext, 0, localIntent, PendingIntent.FLAG_IMMUTABLE);
			}

		if (Build.VERSION.SDK_INT >= 26) {
			Notification.Builder builder = new Notification.Builder(paramContext,fullChannelId)
					.setContentTitle(mTitle)
					.setContentText(mText)
					.setSmallIcon(R.drawable.appmgr_notificationicon)
					.setContentIntent(localPendingIntent);

			NotificationChannel channel = new NotificationChannel(fullChannelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

			//通知の詳細
			channel.setDescription(text);

			//LEDの色を設定する
			channel.setLightColor(Color.RED);
			channel.enableLights( true );
			//Vivrateをつけるか
			channel.enableVibration(true);

			//Virvateを設定する
			long[] vibrate = {};
			channel.setVibrationPattern(vibrate);
			mNotificationManager.createNotificationChannel(channel);
			localNotification = builder.build();
		}
		else {
			Notification.Builder builder
					= new Notification.Builder(paramContext)
					.setContentTitle(mTitle)
					.setContentText(mText)
					.setSmallIcon(R.drawable.appmgr_notificationicon)
					.setContentIntent(localPendingIntent);
			localNotification = builder.build();
		}

		return localNotification;
	}

	/**
	 * Wires collaborators in dependency order: the logger before BluetoothService and PolicyFile,
	 * which take it; HardwareInfo before Calibration, which is sized from its resolution; then the
	 * foreground notification with id 1, the call-state listener and the activity-info receiver.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// サービスのステータスを初期化
		mState = 0;

		// BroadCastReceiver登録
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before mLogger is set; broadcasts are delivered on the main thread after
		// onCreate returns, by which time mLogger exists.
		registerReceiver(mBroadcastReceiver, localIntentFilter);
		mLogger = ServiceLogger.getInstance(this);
		// BluetoothServiceクラスのインスタンスを取得する
		mBluetoothService = new BluetoothService(this, mHandler, mLogger);
		// type
		mType = 1;

		// 端末回転のロックマネージャー
		mRotationLock = new RotationLockManager(this);
		// スリープ抑止制御
		mScreenLockManager = new ScreenLockManager(this);
		// 車両状況値保持
		mVehicleInfo = new VehicleInfo(this);
		// ポリシー情報
		mPolicyFile = new PolicyFile(this,mLogger);
		//アプリのHashMapの作成
		mAppHashMap = new HashMap<String,AppInfo>();

		// HardwareInfoの生成
		mHardwareInfo = new HardwareInfo(this, this.mHardwareInfoHandler, mLogger);
		mCalibration = new Calibration(this, mHardwareInfo.getWidthResolution(), mHardwareInfo.getHeightResolution(), mLogger);
		mInformation = new Information(this);
		// 画面スケーリング処理
		mScaling = Scaling.getInstance(this);

		// 設定
		mAppMgrSetting = new AppMgrSetting(getApplicationContext());



		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = createNotification(getApplicationContext(),MainActivity.class
			,getApplicationContext().getString(R.string.APP_TXT_0008) ,getApplicationContext().getString(R.string.APP_TXT_0008),getApplicationContext().getString(R.string.APP_TXT_0387));
		// The same id 1 is used again by setStatusBarIconSetting to refresh the notification.
		startForeground(1, mNotification);

		//通話
		mPhoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// From API 31 listening to call state needs READ_PHONE_STATE; without it no call handling
		// happens and isPhoneRing stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				mPhoneManager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
			}
		}else {
			mPhoneManager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		}
		IntentFilter activityFilter = new IntentFilter(ExceptionApplication.BROADCAST_SEND_ACTIVITY_INFO);
		registerReceiver(mActivityInfoBroadcastReceiver, activityFilter);


	}

	/**
	 * Admission rule for Binder callers: a null or empty name fails, the service's own package
	 * always passes, and any other package must be in the cached policy list. Until
	 * setStatePolicyInfo(2) fills that cache from this process, only the own package passes.
	 */
	private boolean checkRegisteredApp(String appName){
		if (TextUtils.isEmpty(appName)) {
			return false;
		} else if(TextUtils.equals(appName, getApplication().getPackageName())){
			return true;
		}

		synchronized (mAuthenticationPolicyInfoList) {
			for (CachePolicyInfo mCachePolicyInfo : mAuthenticationPolicyInfoList) {
				if (TextUtils.equals(appName, mCachePolicyInfo.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * getNameForUid returns null for an unknown uid, which checkRegisteredApp treats as
	 * unregistered; for a shared-uid app it returns the shared user name with the uid rather than
	 * a package name.
	 */
	private String getPackageNameFromUid(int uid) {
		PackageManager PM = getApplicationContext().getPackageManager();
		return PM.getNameForUid(uid);
	}
	/**
	 * Stops the link, kills the callback list so no client is called again, and unregisters both
	 * receivers before super.onDestroy.
	 */
	@Override
	public void onDestroy() {

		// BluetoothService Destroy
		mBluetoothService.stop();

		// callback list kill
		mCallbackList.kill();

		// broadcastreceiver delete
		unregisterReceiver(mBroadcastReceiver);
		if (mActivityInfoBroadcastReceiver != null) {
			unregisterReceiver(mActivityInfoBroadcastReceiver);
		}

		// super.onDestroy
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return selleviaServiceIf;
	}

	/**
	 * Starts listening only while the link is idle (0), so repeated startService calls do not
	 * restart an active connection; START_STICKY asks the system to recreate the service after it
	 * is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mBluetoothService.getState() == 0) {
			// BluetoothServiceの待受け状態を開始
			mBluetoothService.start();
		}
		return START_STICKY;
	}

	/**
	 * Binder endpoint returned by onBind. Almost every method first runs the caller check below
	 * and logs its outcome, then forwards to a collaborator; on a failed check it returns an empty
	 * string, false, STATUS_NG, STATUS_ERROR or -1 without side effects.
	 */
	private ISelleviaService.Stub selleviaServiceIf = new ISelleviaService.Stub() {
		// Identifies the caller by the Binder calling uid, not by the appName argument some
		// methods take.
		private boolean checkRegisteredApp() {
			String appName = getPackageNameFromUid(getCallingUid());
			if (SelleviaService.this.checkRegisteredApp(appName)) {
				return true;
			}
			return false;
		}
		// Stores callback under the caller's package, skipping a duplicate, and registers it with
		// mCallbackList when non-null. It then refreshes the display size used for touch scaling
		// and makes the first package of appName the bound app; the current app switches to it
		// only when a current app exists and differs, and no data is sent to the accessory for
		// that switch.
		@Override
		public void registerCallback(ISelleviaCallback callback,String appName) throws RemoteException {
			// 認証チェック
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "registerCallback Authentication NG");
				return;
			}
			Log.d(TAG,"registerCallback Authentication OK");
			String appPkgName = getPackageNameFromUid(getCallingUid());
			if(!mSelleviaCallbackTmpMap.containsKey(appPkgName)){
				mSelleviaCallbackTmpMap.put(appPkgName, new CopyOnWriteArrayList<ISelleviaCallback>());
			}
			if(!mSelleviaCallbackTmpMap.get(appPkgName).contains(callback)){
				mSelleviaCallbackTmpMap.get(appPkgName).add(callback);
			}

			if(callback != null){
				mCallbackList.register(callback);
			}

			// Captured at every registration; a later rotation is not picked up until the next
			// registration.
			WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			@SuppressWarnings("deprecation")
			Display mDisplay = mWindowManager.getDefaultDisplay();
			mDisplayWidth = mDisplay.getWidth();
			mDisplayHeight = mDisplay.getHeight();

			// appName is split on ",,"; for example "a,,b" binds "a".
			String[] names = SelleviaService.this.splitPckgN(appName);
			mBindApp = names[0];
			if(getCurrentAppName() != null && (mBindApp.compareTo(getCurrentAppName()) != 0)){
				SelleviaService.this.setCurrentAppName(mBindApp, false);
			}
			mAppCount++;
		}

		// Admission here is membership in mSelleviaCallbackTmpMap rather than the policy check, so
		// a package that registered earlier can still unregister after leaving the policy.
		@Override
		public void unregisterCallback(ISelleviaCallback callback,String appName) throws RemoteException {
			String appPkgName = getPackageNameFromUid(getCallingUid());
			if(!mSelleviaCallbackTmpMap.containsKey(getPackageNameFromUid(getCallingUid()))){
				Log.d(TAG,"unregisterCallback Authentication NG");
				return;
			}
			Log.d(TAG,"unregisterCallback Authentication OK");
			mSelleviaCallbackTmpMap.get(appPkgName).remove(callback);

			if(callback != null){
				mCallbackList.unregister(callback);
			}

			//最後のアプリが切断されたときbindAppをクリアする
			if(mAppCount <= 1){
				// Checked before the decrement: with mAppCount at 1 the bound app becomes null and
				// the count drops to 0.
				mBindApp = null;
			}
			mAppCount--;
		}

		@Override
		public void start() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "start Authentication NG");
				return;
			}
			Log.d(TAG,"start Authentication OK");
			mBluetoothService.start();
		}

		@Override
		public void stop() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "stop Authentication NG");
				return;
			}
			Log.d(TAG,"stop Authentication OK");
			mBluetoothService.stop();
		}

		// Lets a registered client send any protocol and command pair with flg true;
		// processOutputCommands drops pairs it does not route and identical HMI controls.
		@Override
		public void command(int protocol, int command, byte[] data) throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "command Authentication NG");
				return;
			}
			Log.d(TAG,"command Authentication OK");
			processOutputCommands(protocol, command, data,true);
		}

		// Inside this stub, unqualified getState() calls resolve to this method rather than the
		// service's own; both return mState.
		@Override
		public int getState() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getState Authentication NG");
				return 0;
			}
			Log.d(TAG,"getState Authentication OK");
			return mState;
		}

		@Override
		public int getType() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getType Authentication NG");
				return 0;
			}
			Log.d(TAG,"getType Authentication OK");
			return mType;
		}

		@Override
		public boolean isPaired() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "isPaired Authentication NG");
				return false;
			}
			Log.d(TAG,"isPaired Authentication OK");
			return mBluetoothService.isPairedWithSelleviaDevice();
		}

		@Override
		public String getModel() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getModel Authentication NG");
				return "";
			}
			Log.d(TAG,"getModel Authentication OK");
			return mHardwareInfo.getModel();
		}

		@Override
		public String getID() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getID Authentication NG");
				return "";
			}
			Log.d(TAG,"getID Authentication OK");
			return mHardwareInfo.getID();
		}

		@Override
		public int getProtocolVersion() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getProtocolVersion Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getProtocolVersion Authentication OK");
			return mHardwareInfo.getProtocolVer();
		}

		@Override
		public String getRegion() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getRegion Authentication NG");
				return "";
			}
			Log.d(TAG,"getRegion Authentication OK");
			return mHardwareInfo.getRegion();
		}

		@Override
		public String getBrand() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getBrand Authentication NG");
				return "";
			}
			Log.d(TAG,"getBrand Authentication OK");
			return mHardwareInfo.getBrand();
		}

		@Override
		public int getWidthResolution() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getWidthResolution Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getWidthResolution Authentication OK");
			return mHardwareInfo.getWidthResolution();
		}

		@Override
		public int getHeightResolution() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getHeightResolution Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getHeightResolution Authentication OK");
			return mHardwareInfo.getHeightResolution();
		}

		@Override
		public int getWidthAspect() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getWidthAspect Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getWidthAspect Authentication OK");
			return mHardwareInfo.getWidthAspect();
		}

		@Override
		public int getHeightAspect() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getHeightAspect Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getHeightAspect Authentication OK");
			return mHardwareInfo.getHeightAspect();
		}

		@Override
		public float getWideAffineSizeX() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getWideAffineSizeX Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getWideAffineSizeX Authentication OK");
			return mHardwareInfo.getWideAffineSizeX();
		}

		@Override
		public float getWideAffineSizeY() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getWideAffineSizeY Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getWideAffineSizeY Authentication OK");
			return mHardwareInfo.getWideAffineSizeY();
		}

		@Override
		public int getWideAffineOffsetX() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getWideAffineOffsetX Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getWideAffineOffsetX Authentication OK");
			return mHardwareInfo.getWideAffineOffsetX();
		}

		@Override
		public int getWideAffineOffsetY() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getWideAffineOffsetY Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getWideAffineOffsetY Authentication OK");
			return mHardwareInfo.getWideAffineOffsetY();
		}

		@Override
		public int getSpeed() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getSpeed Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getSpeed Authentication OK");
			return mHardwareInfo.getSpeed();
		}

		@Override
		public int getBluetooth() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getBluetooth Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getBluetooth Authentication OK");
			return mHardwareInfo.getBluetooth();
		}

		@Override
		public int getIllumination() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getIllumination Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getIllumination Authentication OK");
			return mHardwareInfo.getIllumination();
		}

		@Override
		public int getHomeButton() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getHomeButton Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getHomeButton Authentication OK");
			return mHardwareInfo.getHomeButton();
		}

		@Override
		public int getMicrophone() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getMicrophone Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getMicrophone Authentication OK");
			return mHardwareInfo.getMicrophone();
		}

		@Override
		public int getVRButton() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getVRButton Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getVRButton Authentication OK");
			return mHardwareInfo.getVRButton();
		}

		@Override
		public int getMaxFrameSize() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getMaxFrameSize Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getMaxFrameSize Authentication OK");
			return mHardwareInfo.getMaxFrameSize();
		}

		@Override
		public String getSamplingRate() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getSamplingRate Authentication NG");
				return "";
			}
			Log.d(TAG,"getSamplingRate Authentication OK");
			return mHardwareInfo.getSamplingRate();
		}

		@Override
		public int getDoubleTap() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getDoubleTap Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getDoubleTap Authentication OK");
			return mHardwareInfo.getDoubleTap();
		}

		@Override
		public int getFlick() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getFlick Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getFlick Authentication OK");
			return mHardwareInfo.getFlick();
		}

		@Override
		public int getDrag() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getDrag Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getDrag Authentication OK");
			return mHardwareInfo.getDrag();
		}

		@Override
		public int getDoubleSlide() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getDoubleSlide Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getDoubleSlide Authentication OK");
			return mHardwareInfo.getDoubleSlide();
		}

		@Override
		public int getPinchIn() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getPinchIn Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getPinchIn Authentication OK");
			return mHardwareInfo.getPinchIn();
		}

		@Override
		public int getPinchOut() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getPinchOut Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getPinchOut Authentication OK");
			return mHardwareInfo.getPinchOut();
		}

		@Override
		public int getTwist() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getTwist Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getTwist Authentication OK");
			return mHardwareInfo.getTwist();
		}

		@Override
		public int getStateHardwareInfo() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getStateHardwareInfo Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getStateHardwareInfo Authentication OK");
			return mHardwareInfo.getStateHardwareInfo();
		}

	/*
	 * ポリシー管理
	 */
		@Override
		public int setInitPolicyInfo()throws RemoteException{
			// setInitPolicyInfo and the policy accessors below report a missing PolicyFile or
			// policy info with an empty string or an error code instead of throwing.
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setInitPolicyInfo Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"setInitPolicyInfo Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.setInitPolicyInfo();
		}

		@Override
		public String getRegionInfo()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getRegionInfo Authentication NG");
				return "";
			}
			Log.d(TAG,"getRegionInfo Authentication OK");
			if(mPolicyFile == null)
				return "";
			if(mPolicyFile.getPolicyInfo() == null)
				return "";
			return mPolicyFile.getPolicyInfo().getRegionInfo();
		}

		@Override
		public String getUnitType()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getUnitType Authentication NG");
				return "";
			}
			Log.d(TAG,"getUnitType Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return "";
			}
			return mPolicyFile.getPolicyInfo().getUnitType();
		}

		@Override
		public String getProductName()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getProductName Authentication NG");
				return "";
			}
			Log.d(TAG,"getProductName Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return "";
			}
			return mPolicyFile.getPolicyInfo().getProductName();
		}

		@Override
		public String getPolicyID()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getPolicyID Authentication NG");
				return "";
			}
			Log.d(TAG,"getPolicyID Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return "";
			}
			return mPolicyFile.getPolicyInfo().getPolicyID();
		}

		@Override
		public String getPolicyDate()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getPolicyDate Authentication NG");
				return "";
			}
			Log.d(TAG,"getPolicyDate Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return "";
			}
			return mPolicyFile.getPolicyInfo().getPolicyDate();
		}

		// An unregistered caller gets -1, the same value as STATUS_ERROR returned when the policy
		// is missing.
		@Override
		public int getRule(int ruleNo)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getRule Authentication NG");
				return -1;
			}
			Log.d(TAG,"getRule Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().getRule(ruleNo);
		}

		@Override
	//領域識別情報を設定
		public int setRegionInfo(String regionInfo)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setRegionInfo Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setRegionInfo Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().setRegionInfo(regionInfo);
		}

		/*
		 * 車両種別を設定
		 */
		@Override
		public int setUnitType(String unitType)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setUnitType Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setUnitType Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().setUnitType(unitType);
		}

		@Override
		public int setProductName(String productName)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setProductName Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setProductName Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().setProductName(productName);
		}

		@Override
		public int setPolicyID(String policyID)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setPolicyID Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setPolicyID Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().setPolicyID(policyID);
		}

		@Override
		public int setPolicyDate(String policyDate)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setPolicyDate Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setPolicyDate Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().setPolicyDate(policyDate);
		}

		@Override
		public int setRule(int ruleNo, int value) throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setRule Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setRule Authentication OK");
			if(mPolicyFile == null){
				return STATUS_ERROR;
			}
			if(mPolicyFile.getPolicyInfo() == null){
				return STATUS_ERROR;
			}
			return mPolicyFile.getPolicyInfo().setRule(ruleNo,value);
		}

		// Besides storing the policy state, this is where the caller whitelist and the app map are
		// refreshed. State 2 from this same process rebuilds the whitelist from the policy app
		// list and drops callbacks of packages no longer listed; states 1 and 2 while connected
		// rebuild mAppHashMap and re-announce the current app, or send the default HMI control
		// when there is none.
		@Override
		public int setStatePolicyInfo(int state)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setStatePolicyInfo Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setStatePolicyInfo Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			// State==2で自プロセスからの呼び出しのときはmAuthenticationPolicyInfoListをクリアし、現在のAppListを追加
			if (state == 2) {
				synchronized (mAuthenticationPolicyInfoList) {
					// getCallingPid equals myPid only for a call made inside this process, so
					// other apps cannot rebuild the whitelist through state 2.
					if(getCallingPid()==android.os.Process.myPid()){
						mAuthenticationPolicyInfoList.clear();
						for(AppInfo mInfo : mPolicyFile.getAppList().appList) {
							CachePolicyInfo mCache = new CachePolicyInfo();
							mCache.setPackageName(mInfo.getPackageName());
							mAuthenticationPolicyInfoList.add(mCache);
						}
						ArrayList<String> removeList = new ArrayList<String>();

						// Stale packages are gathered in removeList and removed after the loop,
						// since removing from the HashMap while iterating its entry set would
						// throw ConcurrentModificationException; the copy-on-write value lists
						// tolerate the unregister calls made during iteration.
						Iterator<Map.Entry<String, CopyOnWriteArrayList<ISelleviaCallback>>> mIterator = mSelleviaCallbackTmpMap.entrySet().iterator();
						while(mIterator.hasNext()) {
							Map.Entry<String, CopyOnWriteArrayList<ISelleviaCallback>> mEntry =mIterator.next();
							boolean isFound = SelleviaService.this.checkRegisteredApp(mEntry.getKey());
							if (! isFound) {//Policy登録が消されたアプリの場合
								//callback いったん登録解除
								for (ISelleviaCallback mCallBack : mEntry.getValue()) {
									unregisterCallback(mCallBack,mEntry.getKey());
								}
								removeList.add(mEntry.getKey());
							}
						}
						for (String pkgName : removeList) {
							mSelleviaCallbackTmpMap.remove(pkgName);
						}
					}
				}
			}
			// getState() here is the stub's own method; the caller has already passed the check,
			// so it returns mState.
			if(3 == getState() && ( 1 == state || 2 == state)){
				String currentApp = getCurrentAppName();
				createHaspMap();
				if(null != currentApp){

					// isNeedSendMgr is consumed once: the first refresh after device ready also
					// sends the app's data to the accessory, later ones only resend the policy.
					if(isNeedSendMgr){
						isNeedSendMgr = false;
						setCurrentAppName(currentApp, true);
					}else{
						setCurrentAppName(currentApp, false);
					}
				} else{
					sendDefaultCmdHmiControl();
				}
			}
		// The PolicyFile state is stored last, after the refresh above has run.
		return mPolicyFile.setStatePolicyInfo(state);
		}

		@Override
		public int getStatePolicyInfo()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getStatePolicyInfo Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getStatePolicyInfo Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getStatePolicyInfo();
		}

	/*
	 * アプリリスト取得
	 * */
		@Override
		public String getAppID(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppID Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppID Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			// The app-list accessors pass index straight to getAppInfo on PolicyFile's list, with
			// no range check in this class.
			return mPolicyFile.getAppList().getAppInfo(index).getAppID();
		}
		@Override
		public String getAppPkgName(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppPkgName Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppPkgName Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getPackageName();
		}
		@Override
		public String getAppNameJP(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppNameJP Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppNameJP Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppNameJP();
		}
		@Override
		public String getAppNameEN(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppNameEN Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppNameEN Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppNameEN();
		}
		@Override
		public String getAppNameFR(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppNameFR Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppNameFR Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppNameFR();
		}
		@Override
		public String getAppNameES(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppNameES Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppNameES Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppNameES();
		}
		@Override
		public String getAppDescriptionJP(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDescriptionJP Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppDescriptionJP Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDescriptionJP();
		}
		@Override
		public String getAppDescriptionEN(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDescriptionEN Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppDescriptionEN Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDescriptionEN();
		}
		@Override
		public String getAppDescriptionFR(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDescriptionFR Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppDescriptionFR Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDescriptionFR();
		}
		@Override
		public String getAppDescriptionES(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDescriptionES Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppDescriptionES Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDescriptionES();
		}
		@Override
		public String getAppReleaseDate(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppReleaseDate Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppReleaseDate Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getReleaseDate();
		}
		@Override
		public String getAppVer(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppVer Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppVer Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppVer();
		}
		@Override
		public String getAppPriceJP(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppPriceJP Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppPriceJP Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppPriceJP();
		}
		@Override
		public String getAppPriceEN(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppPriceEN Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppPriceEN Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppPriceEN();
		}
		@Override
		public String getAppPriceFR(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppPriceFR Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppPriceFR Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppPriceFR();
		}
		@Override
		public String getAppPriceES(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppPriceES Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppPriceES Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppPriceES();
		}
		@Override
		public String getAppDLSiteURL(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDLSiteURL Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppDLSiteURL Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDLSiteURL();
		}
		@Override
		public String getAppURLName(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppURLName Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppURLName Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppURLName();
		}
		@Override
		public String getAppIconDLURL(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppIconDLURL Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppIconDLURL Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppIconDLURL();
		}
		// From here the int getters return STATUS_ERROR for an unregistered caller but STATUS_NG
		// when PolicyFile is missing.
		@Override
		public int getAppOrderOrigin(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppOrderOrigin Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppOrderOrigin Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppOrderOrigin();
		}
		@Override
		public int getAppRestriction(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppRestriction Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppRestriction Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppRestriction();
		}
		@Override
		public int getAppDrivingDispCtrl(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDrivingDispCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppDrivingDispCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDrivingDispCtrl();
		}
		@Override
		public int getAppDrivingOpeCtrl(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDrivingOpeCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppDrivingOpeCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDrivingOpeCtrl();
		}
		@Override
		public int getAppStoppingDispCtrl(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppStoppingDispCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppStoppingDispCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppStoppingDispCtrl();
		}
		@Override
		public int getAppStoppingOpeCtrl(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppStoppingOpeCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppStoppingOpeCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppStoppingOpeCtrl();
		}
		@Override
		public int getAppParkingDispCtrl(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppParkingDispCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppParkingDispCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppParkingDispCtrl();
		}
		@Override
		public int getAppParkingOpeCtrl(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppParkingOpeCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppParkingOpeCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppParkingOpeCtrl();
		}
		@Override
		public int getAppSoundType(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppSoundType Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getAppSoundType Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppSoundType();
		}
		@Override
		public int getAppSupport(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppSupport Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getAppSupport Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppSupport();
		}
		@Override
		public String getAppCategory(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppCategory Authentication NG");
				return "";
			}
			Log.d(TAG,"getAppCategory Authentication OK");
			if(mPolicyFile == null){
				return "";
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppCategory();
		}
		@Override
		public int getAppDisplay(int index)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getAppDisplay Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getAppDisplay Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).getAppDisplay();
		}

	/*
	 * アプリリスト設定
	 * */
		@Override
		public int setAppID(int index,String id)throws RemoteException{
			// The setters change the AppInfo at index in place and return its setter's result.
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppID Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppID Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppID(id);
		}
		// A changed package name reaches the mAppHashMap keys and the caller whitelist only at the
		// next setStatePolicyInfo refresh.
		@Override
		public int setAppPkgName(int index,String id)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppPkgName Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppPkgName Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setPackageName(id);
		}
		@Override
		public int setAppNameJP(int index,String appName)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppNameJP Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppNameJP Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppNameJP(appName);
		}
		@Override
		public int setAppNameEN(int index,String appName)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppNameEN Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppNameEN Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppNameEN(appName);
		}
		@Override
		public int setAppNameFR(int index,String appName)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppNameFR Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppNameFR Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppNameFR(appName);
		}
		@Override
		public int setAppNameES(int index,String appName)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppNameES Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppNameES Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppNameES(appName);
		}
		@Override
		public int setAppDescriptionJP(int index,String appDescription)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDescriptionJP Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDescriptionJP Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDescriptionJP(appDescription);
		}
		@Override
		public int setAppDescriptionEN(int index,String appDescription)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDescriptionEN Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDescriptionEN Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDescriptionEN(appDescription);
		}
		@Override
		public int setAppDescriptionFR(int index,String appDescription)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDescriptionFR Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDescriptionFR Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDescriptionFR(appDescription);
		}
		@Override
		public int setAppDescriptionES(int index,String appDescription)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDescriptionES Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDescriptionES Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDescriptionES(appDescription);
		}
		@Override
		public int setAppReleaseDate(int index,String releaseDate)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppReleaseDate Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppReleaseDate Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setReleaseDate(releaseDate);
		}
		@Override
		public int setAppVer(int index,String appVer)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppVer Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppVer Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppVer(appVer);
		}

		@Override
		public int setAppPriceJP(int index,String priceJP)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppPriceJP Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppPriceJP Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppPriceJP(priceJP);
		}
		@Override
		public int setAppPriceEN(int index,String priceEN)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppPriceEN Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppPriceEN Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppPriceEN(priceEN);
		}
		@Override
		public int setAppPriceFR(int index,String priceFR)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppPriceFR Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppPriceFR Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppPriceFR(priceFR);
		}
		@Override
		public int setAppPriceES(int index,String priceES)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppPriceES Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppPriceES Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppPriceES(priceES);
		}
		@Override
		public int setAppDLSiteURL(int index,String dlsiteURL)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDLSiteURL Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDLSiteURL Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDLSiteURL(dlsiteURL);
		}
		@Override
		public int setAppURLName(int index,String URLName)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppURLName Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppURLName Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppURLName(URLName);
		}
		@Override
		public int setAppIconDLURL(int index,String iconDLURL)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppIconDLURL Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppIconDLURL Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppIconDLURL(iconDLURL);
		}
		@Override
		public int setAppOrderOrigin(int index,int origin)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppOrderOrigin Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppOrderOrigin Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppOrderOrigin(origin);
		}
		@Override
		public int setAppRestriction(int index,int restriction)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppRestriction Authentication NG");
				return STATUS_ERROR;
			}
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppRestriction(restriction);
		}
		@Override
		public int setAppDrivingDispCtrl(int index,int drivingDispCtrl)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDrivingDispCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDrivingDispCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDrivingDispCtrl(drivingDispCtrl);
		}
		@Override
		public int setAppDrivingOpeCtrl(int index,int drivingOpeCtrl)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDrivingOpeCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDrivingOpeCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDrivingOpeCtrl(drivingOpeCtrl);
		}
		@Override
		public int setAppStoppingDispCtrl(int index,int stoppingDispCtrl)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppStoppingDispCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppStoppingDispCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppStoppingDispCtrl(stoppingDispCtrl);
		}
		@Override
		public int setAppStoppingOpeCtrl(int index,int stoppingOpeCtrl)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppStoppingOpeCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppStoppingOpeCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppStoppingOpeCtrl(stoppingOpeCtrl);
		}
		@Override
		public int setAppParkingDispCtrl(int index,int parkingDispCtrl)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppParkingDispCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppParkingDispCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppParkingDispCtrl(parkingDispCtrl);
		}
		@Override
		public int setAppParkingOpeCtrl(int index,int parkingOpeCtrl)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppParkingOpeCtrl Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppParkingOpeCtrl Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppParkingOpeCtrl(parkingOpeCtrl);
		}
		@Override
		public int setAppSoundType(int index,int soundType)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppSoundType Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppSoundType Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppSoundType(soundType);
		}
		@Override
		public int setAppSupport(int index,int support)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppSupport Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppSupport Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppSupport(support);
		}
		@Override
		public int setAppCategory(int index,String appCategory)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppCategory Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppCategory Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppCategory(appCategory);
		}
		@Override
		public int setAppDisplay(int index,int appDisplay)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setAppDisplay Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"setAppDisplay Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getAppInfo(index).setAppDisplay(appDisplay);
		}
		// Appends a new AppInfo through the list and returns its result; mAppHashMap gains it only
		// when createHaspMap runs again.
		@Override
		public int createAppInfo()throws RemoteException{
			if(!checkRegisteredApp()) {
				Log.d(TAG, "createAppInfo Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"createAppInfo Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			int returnValue;
			returnValue = mPolicyFile.getAppList().createAppInfo();
			return returnValue;
		}
		// Clears mAppHashMap too, so lookups by package stop finding the removed apps; the
		// whitelist stays as it was until the next state-2 refresh.
		@Override
		public int deleteAllAppInfo()throws RemoteException{
			if(!checkRegisteredApp()) {
				Log.d(TAG, "deleteAllAppInfo Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"deleteAllAppInfo Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			if(mAppHashMap != null )
				mAppHashMap.clear();
			return mPolicyFile.getAppList().deleteAllAppInfo();
		}
		@Override
		public int getAppSize()throws RemoteException{
			if(!checkRegisteredApp()) {
				Log.d(TAG, "getAppSize Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getAppSize Authentication OK");
			if(mPolicyFile == null){
				return STATUS_NG;
			}
			return mPolicyFile.getAppList().getSize();
		}

		// Makes appName the current app, with isExistCtrl deciding whether its data is also pushed
		// to the accessory. Returns STATUS_OK for any non-null name whether or not the link is
		// connected, and STATUS_NG for null.
		@Override
		public int setLaunchAppName(String appName, boolean isExistCtrl)
			throws RemoteException {
			if(!checkRegisteredApp()) {
				Log.d(TAG, "setLaunchAppName Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"setLaunchAppName Authentication OK");
			// アプリバインド状態更新
			int bindResult = STATUS_NG;
			if ( null != appName ){
				bindResult = STATUS_OK;
				setCurrentAppName(appName, isExistCtrl);
			}
			return bindResult;
		}

		// Returns -1 after a Bluetooth disconnect until the accessory reports a driving status
		// again.
		@Override
		public int getDrivingSts()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getDrivingSts Authentication NG");
				return STATUS_ERROR;
			}
			Log.d(TAG,"getDrivingSts Authentication OK");
			return mVehicleInfo.getDrivingSts();
		}

		@Override
		public void setSPTouchMarkPosi(float mCurrentX,float mCurrentY,int mNumMark)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setSPTouchMarkPosi Authentication NG");
				return;
			}
			Log.d(TAG,"setSPTouchMarkPosi Authentication OK");
			mCalibration.setSPTouchMarkLoc(mCurrentX, mCurrentY, mNumMark);
		}

		// Records a calibration touch for mark mNumMark; on mark 11 the correction is computed and
		// sent to the accessory as command 87 through setCorrectInfo.
		@Override
		public void setCalibTouch(float mCurrentX,float mCurrentY,int mNumMark)throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setCalibTouch Authentication NG");
				return;
			}
			Log.d(TAG,"setCalibTouch Authentication OK");
			mCalibration.setTouchPosi(mCurrentX, mCurrentY, mNumMark);
			// 最後のマークで補正値を計算する
			if(11 == mNumMark){
				mCalibration.calcCorrectInfo();

				// android to accessory
				SelleviaService.this.setCorrectInfo(mCalibration.getCorrectInfo().getXCorrectInf().getSlope(),
							mCalibration.getCorrectInfo().getXCorrectInf().getIntercept(),
							mCalibration.getCorrectInfo().getYCorrectInf().getSlope(),
							mCalibration.getCorrectInfo().getYCorrectInf().getIntercept());
			}
		}
		@Override
		public int getSPDispW()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getSPDispW Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getSPDispW Authentication OK");
			return mCalibration.getSPDispSizeW();
		}
		@Override
		public int getSPDispH()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getSPDispH Authentication NG");
				return STATUS_NG;
			}
			Log.d(TAG,"getSPDispH Authentication OK");
			return mCalibration.getSPDispSizeH();
		}

		// Shows the current slope and intercept of both axes in a long toast.
		@Override
		public void debugShowCalibInfo()throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "debugShowCalibInfo Authentication NG");
				return;
			}
			Log.d(TAG,"debugShowCalibInfo Authentication OK");
			String showBuffer;


			showBuffer = "=====[DEBUG]Calibration information=====\n";

			showBuffer += "X-axis=(" + String.valueOf(mCalibration.getCorrectInfo().getXCorrectInf().getSlope()) + ", " + String.valueOf(mCalibration.getCorrectInfo().getXCorrectInf().getIntercept()) + ")\n";
			showBuffer += "Y-axis=(" + String.valueOf(mCalibration.getCorrectInfo().getYCorrectInf().getSlope()) + ", " + String.valueOf(mCalibration.getCorrectInfo().getYCorrectInf().getIntercept()) + ")\n";

			Toast.makeText(getApplicationContext(), showBuffer, Toast.LENGTH_LONG).show();
		}

		@Override
		public boolean getStatusBarIconSetting() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getStatusBarIconSetting Authentication NG");
				return false;
			}
			Log.d(TAG,"getStatusBarIconSetting Authentication OK");
			return mAppMgrSetting.getStatusBarIconSetting();
		}
		// After saving the setting, startForeground is repeated with the same id and notification
		// object.
		@Override
		public void setStatusBarIconSetting(boolean newSetting) throws RemoteException {

			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setStatusBarIconSetting Authentication NG");
				return ;
			}
			Log.d(TAG,"setStatusBarIconSetting Authentication OK");
			mAppMgrSetting.setStatusBarIconSetting(newSetting);
			startForeground(1, mNotification);
		}

		// One-shot read: answers only while the own package is current, and clears isNeedStart3rd
		// once it has been returned as true.
		@Override
		public boolean getNeedS3rd() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "getNeedS3rd Authentication NG");
				return false;
			}
			Log.d(TAG,"getNeedS3rd Authentication OK");
			if(!"com.sellevia.android.appmgr".equals(mCurrentApp)){
				return false;
			}
			boolean ret = isNeedStart3rd;
			if(isNeedStart3rd){
				isNeedStart3rd = false;
			}
			return ret;
		}

		// Returns pre3rdApp without clearing it, only while the own package is current; pre3rdApp
		// may be null.
		@Override
		public String getPre3rdApp() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "");
				return "";
			}
			Log.d(TAG,"");
			if(!"com.sellevia.android.appmgr".equals(mCurrentApp)){
				return "";
			}
			return pre3rdApp;
		}
		@Override
		public boolean chkScalingState() throws RemoteException{
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "chkScalingState Authentication NG");
				return false;
			}
			Log.d(TAG,"chkScalingState Authentication OK");
			return mScalingState;
		}
		@Override
		public void openBluetooth() throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "openBluetooth Authentication NG");
				return ;
			}
			Log.d(TAG,"openBluetooth Authentication OK");
			if (mBluetoothService != null) {
				mBluetoothService.openBluetooth();
			}
		}
		@Override
		public void setChkBluetooth(boolean isChecked) throws RemoteException {
			if (!this.checkRegisteredApp()) {
				Log.d(TAG, "setChkBluetooth Authentication NG");
				return ;
			}
			Log.d(TAG,"setChkBluetooth Authentication OK");
			mBluetoothService.setBTNoticeState();
		}

	};

	/**
	 * Whitelist entry holding only a package name, which starts as an empty string.
	 */
	private static class CachePolicyInfo{
		private String mPackageName = "";
		public void setPackageName(String packageName){mPackageName = packageName;}
		public String getPackageName(){return mPackageName;}
	}

	/**
	 * A change of communication_type stops the link before mType is reparsed from the string
	 * preference, defaulting to "1"; Integer.valueOf throws on a non-numeric value.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("communication_type")) {
			mBluetoothService.stop();
			mType = Integer.valueOf(prefs.getString(key, "1"));
		}
	}

	/*
	 * 渡されたパッケージ名をアプリ毎に分割
	 */
	private String[] splitPckgN(String PckgN){

		// Splits a ",," group into packages: null gives an empty array and "a,,b" gives {"a","b"};
		// String.split drops trailing empty strings, so "a,," gives {"a"}, and "" gives {""}.
		String result[] = null;
		if(PckgN==null) {
			result = new String[0];
			return result;
		}

		result = PckgN.split(",,");

		return result;
	}

	/*
	 * HashMapからアプリを取得し、そのパッケージ名を返す
	 */
	private String getAppInfoBySplit0(String packageName){
		//Hashmapからアプリ取得
		AppInfo appinfo = mAppHashMap.get(packageName);
		// Looks up by first-package key and returns the stored package field, which may be the
		// whole ",," group; null when the key is absent.
		if(appinfo != null){
			return appinfo.getPackageName();
		}
		else{
			return null;
		}
	}
	/*
	 * AppInfoのhashmap
	 */
	private void createHaspMap(){
		// Indexes the policy apps by the first package of each group; a later app with the same
		// first package overwrites the earlier one, and keys of apps no longer listed stay until
		// deleteAllAppInfo.
		if(mPolicyFile == null) return;

		ArrayList<AppInfo> applist = mPolicyFile.getAppList().appList;
		for(AppInfo info : applist) {
			String packageName[] = splitPckgN(info.getPackageName());
			mAppHashMap.put(packageName[0], info);
		}
	}

	/**
	 * Synchronized so mState and the client notification change together. Every client gets notify
	 * type 1 with the new state; state 3 holds the screen awake and reinitialises Information, any
	 * other state releases the wake hold.
	 */
	private synchronized void setState(int state) {
		mState = state;
		// BroadcastItem処理
		final int broadcastItemCount = mCallbackList.beginBroadcast();
		for (int localLoopCounter = 0; localLoopCounter < broadcastItemCount; localLoopCounter++) {
			try {
				// 状態変化のNOTIFYを通知
				mCallbackList.getBroadcastItem(localLoopCounter).onAccessoryNotify(1, state, 0, null,
						null);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
			}
		}
		mCallbackList.finishBroadcast();
		// BroadcastItem処理　END


		if(mState == 3) {
			//スリープ抑止する
			mScreenLockManager.getUnlick();
			//インフォメーションの初期化
			mInformation.setIsInit(true);
		} else {
			//スリープ抑止解除
			mScreenLockManager.releaseWakeUp();
		}
		// Every state change clears the scaling flag, so later launches pick MainActivity until
		// command 96 reports scaling again.
		setOrGetScaling(false, false);
	}

	/**
	 * Synchronized to match setState, so a reader sees the state written by the latest completed
	 * setState.
	 */
	public synchronized int getState(){
		return mState;
	}

	/**
	 * Clients reached by every notification; RemoteCallbackList drops entries whose process has
	 * died.
	 */
	private final RemoteCallbackList<ISelleviaCallback> mCallbackList = new RemoteCallbackList<ISelleviaCallback>();

	public static final int NOTIFICATION_ID_0 = 0;
	public static final int NOTIFICATION_ID_1 = 1;
	/**
	 * Action of the intent sent by sendConnectionBroadcast.
	 */
	public static final String BROADCAST_CONNECTED_FILTER = "com.sellevia.android.appmgr.service.connected";

	/**
	 * アプリでのTOP表示確認 <br>
	 * @param Package 確認するパッケージ名(",,"区切り)。nullの場合はポリシーの全アプリを確認
	 * @return 前面に表示されているアプリの先頭パッケージ名。無い場合は""
	 */
	private String chkForegroundApp(String Package){

		// On API 22 and above the answer comes from a single Util.getForegroundPackage call; below
		// it, running processes with IMPORTANCE_FOREGROUND are matched against launcher
		// activities' process names. A match on any package of a group returns the group's first
		// package: with "a,,b" and b in front the result is "a".
		String foregroundPackage = null;
		int version = Build.VERSION.SDK_INT;
		boolean isSDKversion = false;
		if(version >= Build.VERSION_CODES.LOLLIPOP_MR1){
			isSDKversion = true;
			foregroundPackage = Util.getForegroundPackage(this.getApplicationContext());
		}


		if(Package != null){
			String packageName[] = splitPckgN(Package);
			String firstPackage = packageName[0];

			if(packageName.length > 0){
				for(String mPackage : packageName) {
					PackageManager pm = getPackageManager();
					Intent main = new Intent(Intent.ACTION_MAIN, null);
					main.addCategory(Intent.CATEGORY_LAUNCHER);

					ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
					List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
					if(isSDKversion){ //Android 5.1 以上
						if(TextUtils.equals(mPackage, foregroundPackage)) {
							return firstPackage;
						}
					} else {
						for(ActivityManager.RunningAppProcessInfo proc : procs) {
							for(ResolveInfo app: launchables) {
								if(app.activityInfo.processName.equals(proc.processName)
										&& ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND==proc.importance
										&& mPackage != null && mPackage.equals(proc.processName)) {
									return firstPackage;
								}
							}
						}
					}
				}
			}
		}else{
			// With null, the policy apps are checked in list order and the first group with a
			// package in front wins.
			ArrayList<AppInfo> applist = mPolicyFile.getAppList().appList;
			for(AppInfo info : applist) {
				String pkgN = info.getPackageName();
				String firstPackage = splitPckgN(pkgN)[0];
				String packageName[] = splitPckgN(pkgN);

				if(packageName.length > 0){
					for(String mPackage : packageName) {
						PackageManager pm = getPackageManager();
						Intent main = new Intent(Intent.ACTION_MAIN, null);
						main.addCategory(Intent.CATEGORY_LAUNCHER);

						ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
						List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
						if(isSDKversion){ //Android 5.1 以上
							if(TextUtils.equals(mPackage, foregroundPackage)) {
								return firstPackage;
							}
						} else {
							for(ActivityManager.RunningAppProcessInfo proc : procs) {
								for(ResolveInfo app: launchables) {
									if(app.activityInfo.processName.equals(proc.processName)
											&& ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND==proc.importance
											&& mPackage != null && mPackage.equals(proc.processName)) {
										return firstPackage;
									}
								}
							}
						}
					}
				}
			}
		}
		return "";
	}
	/**
	 * 現在のアプリのポリシー情報を取得
	 * @param policy 格納先(6byte)
	 */
	private void getCurrentPolicyInfo(byte[] policy){
		// Fills the six bytes in the order driving display, driving operation, stopping display,
		// stopping operation, parking display, parking operation. The own package, when absent
		// from the map, gets the fixed {1,1,0,1,0,0}; a null current app or any other unknown app
		// leaves the caller's array as it was, which every caller fills with zeros.
		String setAppName = getCurrentAppName();
		AppInfo mAppInfo ;
		if( null == setAppName )
		{
			return;
		}
		mAppInfo = mAppHashMap.get(setAppName);
		if(mAppInfo != null){
			policy[0] = (byte) mAppInfo.getAppDrivingDispCtrl();
			policy[1] = (byte) mAppInfo.getAppDrivingOpeCtrl();
			policy[2] = (byte) mAppInfo.getAppStoppingDispCtrl();
			policy[3] = (byte) mAppInfo.getAppStoppingOpeCtrl();
			policy[4] = (byte) mAppInfo.getAppParkingDispCtrl();
			policy[5] = (byte) mAppInfo.getAppParkingOpeCtrl();
		} else if(setAppName.equals("com.sellevia.android.appmgr")) {
			policy[0] = 1;
			policy[1] = 1;
			policy[2] = 0;
			policy[3] = 1;
			policy[4] = 0;
			policy[5] = 0;
		}
	}
	/**
	 * 現在のアプリのサウンド種別を取得
	 * @return サウンド種別。取得できない場合は-1
	 */
	private int getCurrentSoundType(){
		// setCurrentAppName sends its sound command 11 only when this returns 1.
		if( null == getCurrentAppName() ){
			return -1;
		}
		AppInfo mAppInfo = mAppHashMap.get(getCurrentAppName());
		if(mAppInfo != null){
			return mAppInfo.getAppSoundType();
		}
		return -1;
	}

	/**
	 * Reads a little-endian 32-bit int: bytes {0x10,0x27,0,0} give 0x2710 = 10000. A negative
	 * start, or one leaving fewer than four bytes, returns 0 instead of throwing.
	 */
	public int getIntFromByte(byte[] buf,int start){
		if(start < 0 || buf.length < start + 4)
			return 0;
		return (buf[start] & 0xff) | (buf[start + 1] & 0xff) << 8 | (buf[start + 2] & 0xff) << 16 | (buf[start + 3] & 0xff) << 24  ;
	}

	/**
	 * Every frame starts with an 8-byte header: SYNC, protocol, command, flag, message id, a
	 * big-endian 2-byte data length and a zero byte. This header frame uses flag 1 on protocol 2
	 * command 1 with no data; sendEndPacket sends the same with flag 3, and data frames use flag
	 * 2.
	 */
	protected void sendHeaderPacket() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		sBuffer[0] = (byte) 0xA8; // SYNC
		sBuffer[1] = 2; // PROTOCOL_ID

		sBuffer[2] = 1; // COMMAND_ID

		sBuffer[3] = 1; // COMMAND_FLAG and
		// PACKET_COUNT
		sBuffer[4] = 0x00; // MESSAGE_ID
		sBuffer[5] = 0x00; // DATA_LENGTH 2byte
		sBuffer[6] = 0x00;
		sBuffer[7] = 0x00;
		// The stream copies the bytes and toByteArray copies again, so sBuffer may be reused once
		// write returns.
		bo.write(sBuffer, 0, 8);

		byte[] data2 = bo.toByteArray();

		mBluetoothService.write(data2);

	}

	protected void sendEndPacket() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		sBuffer[0] = (byte) 0xA8; // SYNC
		sBuffer[1] = 2; // PROTOCOL_ID

		sBuffer[2] = 1; // COMMAND_ID
		sBuffer[3] = 3; // COMMAND_FLAG and
		// PACKET_COUNT

		sBuffer[4] = 0x00; // MESSAGE_ID
		sBuffer[5] = 0x00; // DATA_LENGTH 2byte

		sBuffer[6] = 0x00;
		sBuffer[7] = 0x00;

		bo.write(sBuffer, 0, 8);

		byte[] data2 = bo.toByteArray();

		mBluetoothService.write(data2);

	}

	/**
	 * Sends a header-only data frame (flag 2, length 0) for commands whose reply carries no
	 * payload, such as 10 and 14.
	 */
	protected void sendDataPacket(int procID, int commandID) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		sBuffer[0] = (byte) 0xA8; // SYNC
		sBuffer[1] = (byte) procID;

		sBuffer[2] = (byte) commandID;
		sBuffer[3] = 2; // COMMAND_FLAG and
		// PACKET_COUNT
		sBuffer[4] = 0x00; // MESSAGE_ID
		sBuffer[5] = 0x00; // DATA_LENGTH 2byte
		sBuffer[6] = 0x00;
		sBuffer[7] = 0x00;
		bo.write(sBuffer, 0, 8);

		byte[] data2 = bo.toByteArray();

		mBluetoothService.write(data2);
	}


	/**
	 * Splits src into frames of at most 20472 data bytes, so a frame with its header is at most
	 * 20480 bytes, and numbers them from 0 in the message id. For 50000 bytes the frames carry
	 * 20472, 20472 and 9056 bytes with ids 0, 1 and 2. A null or empty src sends no frame at all.
	 */
	protected void sendDataPacket(int procID, int commandID, byte[] src) {
		int dataTotalLen = (((src == null)) ? (0) : ((src.length)));
		int readLen = 0;
		byte frameCounter = 0;

		while (readLen < dataTotalLen) {

			// 1フレームの最大データ長で分割して送信する
			int currentLoopLen = (((dataTotalLen - readLen) > 20472)) ? (20472)
					: (dataTotalLen - readLen);

			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			sBuffer[0] = (byte) 0xA8; // SYNC
			sBuffer[1] = (byte) procID;
			sBuffer[2] = (byte) commandID;
			sBuffer[3] = 2; // COMMAND_FLAG and
			// PACKET_COUNT
			sBuffer[4] = frameCounter; // MESSAGE_ID
			// 20472 is 0x4FF8, sent as 0x4F then 0xF8.
			sBuffer[5] = (byte) (currentLoopLen >> 8); // DATA_LENGTH 2byte
			sBuffer[6] = (byte) (currentLoopLen & 0xFF);
			sBuffer[7] = 0x00;

			bo.write(sBuffer, 0, 8);
			bo.write(src, readLen, currentLoopLen);

			byte[] data2 = bo.toByteArray();

			mBluetoothService.write(data2);

			readLen = readLen + currentLoopLen;
			frameCounter = (byte) (frameCounter + 1);
		}

	}


	/**
	 * Walks the received buffer frame by frame, each frame an 8-byte header plus the data length
	 * it declares, and acts on each protocol and command pair. Most handled commands are
	 * acknowledged with command 17 carrying the received protocol and command; some change state
	 * or start activities; a frame whose sendOK is 0 at the end is relayed to every client as
	 * notify type 2 with two int parameters and optional text.
	 */
	protected void processInputCommands(byte[] buf, int len) {
		int locNotifyParam[] = { 0, 0 };// ※2個の配列
		byte[] locData = { 0, 0 };// 受信応答データ(プロトコルID, コマンドID)

		if (buf == null)
			return;
		// Inverted flag: 0 notifies clients, 1 does not; it is initialised once before the loop,
		// not per frame.
		int sendOK = 0;// 0 = 通知する、1 = 通知しない
		String notifyString = null;

		int localLoopCounter;// ローカルループカウンター
		int broadcastItemCount;// ブロードキャストアイテム数
		int locLen;// データ長
		int locpos;// フレーム開始位置
		// Bounds every read by both the reported count and the array size, in case len exceeds
		// buf.length.
		int limit = Math.min(len, buf.length);// 参照可能な受信データ長

		// 受信データをフレーム毎に処理する
		for (locpos = 0; locpos < len; locpos = locpos + locLen + 8) {

			// A trailing fragment shorter than a header ends parsing.
			if (locpos + 8 > limit) {
				break;
			}

			// Read as signed bytes, so only IDs 0 to 127 can match the positive case labels.
			int protocol = buf[locpos + 1];
			int command = buf[locpos + 2];

			// Length is big-endian in header bytes 5 and 6: 0x01 and 0x2C give 300, and the next
			// frame then starts 308 bytes after this one.
			locLen = (buf[locpos + 5] << 8) & 0xffff;
			locLen = (buf[locpos + 6] & 0xff) | locLen;

			int dataPos = locpos + 8;

			// ログの書き込み
			writeLogMsg("(InputCommands)", protocol, command, buf);

			switch (protocol) {
			case 0x02:
				switch (command) {
				case 3:
					locNotifyParam[0] = getIntFromByte(buf, dataPos);
					sendOK = 1;
					break;
				case 4: {
					// Needs 16 bytes from the frame start, a header plus two ints; a shorter frame
					// sets locpos to len so the loop ends after this iteration.
					if (len - locpos < 16) {
						locpos = len;
						break;
					}
					locNotifyParam[0] = getIntFromByte(buf, dataPos);
					// The second int sits at header plus 4, the same as dataPos + 4.
					locNotifyParam[1] = getIntFromByte(buf, locpos + 12);
					// This connect reply sets mState to 3 and brings up LoadingActivity, clearing
					// any activities above it in its task.
					mBluetoothService.setSelleviaDevice();
					setState(3);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.LoadingActivity");
					startActivity(intent);
					sendOK = 1;
				}
				break;
				case 7:
				case 8:
				case 9: {
					if (len - locpos < 16) {
						locpos = len;
						break;
					}
					// タッチ座標を端末の画面サイズに変換
					float touchX = (float) getIntFromByte(buf, dataPos) * mDisplayWidth / mClientWidth;
					float touchY = (float) getIntFromByte(buf, locpos + 12) * mDisplayHeight / mClientHeight;
					locNotifyParam[0] = Math.round(touchX);
					locNotifyParam[1] = Math.round(touchY);
				}
				break;
				case 12:
				case 13:
				case 14:
				case 15:
					sendOK = 1;
					break;
				default:
					sendOK = 1;
					break;
				}
				break;
			case 0x03:
				switch (command) {
				case 2:
					// 走行状態をスマートフォンに保持させる。
					locNotifyParam[0] = getIntFromByte(buf,locpos + 8);
					// Kept in VehicleInfo for getDrivingSts, then acknowledged and relayed to
					// clients.
					mVehicleInfo.setDrivingSts(locNotifyParam[0]);

					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					// 返答
					processOutputCommands(4, 17, locData, true);

					sendOK = 0;
					break;
				}
				break;
			case 0x04:
				switch (command) {
				// Hardware button: if neither the own package nor its policy group is in front,
				// the own app's data is sent through Information and the scaling or main activity
				// is brought forward. After the acknowledgement the current policy is sent with
				// flg false, so it goes out even when unchanged.
				case 9: {
					locNotifyParam[0] = getIntFromByte(buf, dataPos);
					// The own package may be listed in the policy inside a ",," group; its stored
					// package field is then used for the foreground check.
					String pkgName = getAppInfoBySplit0("com.sellevia.android.appmgr");
					if (pkgName == null) {
						pkgName = "com.sellevia.android.appmgr";
					}
					if (chkForegroundApp(pkgName).equals("")) {
						sendDataToCt("com.sellevia.android.appmgr");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						if(setOrGetScaling(false, true)){
							intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.ScalingSettingActivity");
						}else{
							intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.MainActivity");
						}
						startActivity(intent);
					}
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					byte[] policy = {0,0,0,0,0,0};
					getCurrentPolicyInfo(policy);
					processOutputCommands(4, 80, policy, false);

					sendOK = 0;
				}
				break;

				case 16: {
					// The two bytes are read only when both lie within the received data; nothing
					// is relayed for this command.
					if (dataPos + 1 < limit) {
						byte eventCode = buf[dataPos];
						byte eventParam = buf[dataPos + 1];
					}
					sendOK = 1;
				}
				break;

				// Device ready: per-session flags are reset, preHmiData is refilled with 10 so the
				// next policy is not dropped as a duplicate, mState becomes 3, rotation is locked,
				// and LoadingActivity starts with a dialogKind extra when the usage-stats or
				// system-setting permission is missing.
				case 19: {
					mIsResumedSettingAlert = false;
					mIsSettingShortage = false;
					isNeedSendMgr = true;
					mScalingState = false;
					for(int i = 0; i < preHmiData.length; i++){
						preHmiData[i] = (byte) 10;
					}
					setState(3);

					mRotationLock.setRotationLock();

					isNeedStart3rd = false;

					// アクティビティ遷移
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.LoadingActivity");

					if (!isSufficeSystemSettings()) {
						mIsSettingShortage = true;
						intent.putExtra("dialogKind", "survivalInterlock");
					}
					startActivity(intent);

					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					// 接続状態をブロードキャストする
					sendConnectionBroadcast(true);
					sendOK = 0;
				}
				break;

				// Acknowledged first; unless a call is active it works out which app is in front.
				// With no target selectActionMode runs; a target other than the current app
				// becomes current with its data sent, and the same target only has its policy
				// resent, which processOutputCommands drops when unchanged. The settings check
				// runs whether or not a call is active.
				case 82: {
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					if (!isPhoneRing) {
						String foregroundPkg = null;
						// With an empty policy app list only the own package is checked; otherwise
						// every policy app is.
						if(mPolicyFile.getAppList().appList.size() == 0){
							foregroundPkg = chkForegroundApp("com.sellevia.android.appmgr");
						}else{
							foregroundPkg = chkForegroundApp(null);
						}
						// 前面のActivityが無い場合は前面のアプリを対象にする
						String orClearPkg = "com.sellevia.android.appmgr";
						// While one of this app's activities is in front the target stays the own
						// package, whatever foregroundPkg holds.
						if(!mIsExistsFgActivity){
							orClearPkg = foregroundPkg;
						}
						if(orClearPkg.equals("")){
							selectActionMode();
						} else {
							// 対象アプリとカレントのアプリが同じならポリシーのみ送信する
							byte[] policy = {0,0,0,0,0,0};
							if( null != getCurrentAppName() ){
								if(!orClearPkg.equals(getCurrentAppName())){
									setCurrentAppName(orClearPkg, true);
								} else {
									getCurrentPolicyInfo(policy);
									processOutputCommands(4, 80, policy, true);
								}
							}
						}
					}
					alertSufficeSystemSettings();
					sendOK = 1;
				}
				break;

				case 83: {
					// The payload is decoded with the platform default charset, capped at the
					// bytes actually received, and written to a private file that HardwareInfo
					// reloads; an IOException is printed and the reload still runs. The
					// acknowledgement is followed by this phone's information as command 84.
					notifyString = new String(buf,dataPos,Math.min(locLen, limit - dataPos));

					try {
						// システムコンフィグを保存する
						FileOutputStream mFileStream = openFileOutput("hardware_info_save.xml",Context.MODE_PRIVATE);
						mFileStream.write(notifyString.getBytes());
						mFileStream.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
					mHardwareInfo.loadXML("hardware_info_save.xml");

					//受け取り応答を送る
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					sendSmartphoneInfo();
					sendOK = 1;
				}
				break;

				case 85:
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);
					sendOK = 0;
					break;

				case 86: {
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					//Calibrationの開始
					mCalibration.startCariblation();
					// Calibration is started before CalibrationActivity is brought forward.
					Intent intent2 = new Intent();
					intent2.setAction(Intent.ACTION_MAIN);
					intent2.addCategory(Intent.CATEGORY_LAUNCHER);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent2.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.CalibrationActivity");
					startActivity(intent2);
					sendOK = 1;
				}
				break;

				case 88:
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					// Resets the correction to the defaults for the hardware resolution and clears
					// collected touches, then sends that reset correction as command 87.
					mCalibration.initCorrectInfo(mHardwareInfo.getWidthResolution(), mHardwareInfo.getHeightResolution());
					mCalibration.initTouchPosi();

					this.setCorrectInfo(mCalibration.getCorrectInfo().getXCorrectInf().getSlope(),
										mCalibration.getCorrectInfo().getXCorrectInf().getIntercept(),
										mCalibration.getCorrectInfo().getYCorrectInf().getSlope(),
										mCalibration.getCorrectInfo().getYCorrectInf().getIntercept());
					sendOK = 1;
					break;

				// Device not ready: mirrors the Bluetooth state-0 teardown in mHandler, except
				// that the current app, driving status and touch positions are left as they are.
				case 89:
					// 接続終了
					setState(0);

					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					// 返答
					processOutputCommands(4, 17, locData, true);
					mRotationLock.setRotationUnLock();

					// 接続状態をブロードキャストする
					sendConnectionBroadcast(false);
					Log.d( TAG, "removeCallbacksAndMessages(null)");
					if(mIsExistsFgActivity){
						Util.viewUsageStatsDialog(getApplicationContext());
					}else{
						mIsResumedSettingAlert = true;
					}
					sendOK = 1;
					break;

				// State 1 starts scaling: unless a call is active ScalingSettingActivity comes
				// forward, and the flag makes later launches pick that activity. State 2 ends
				// scaling and is relayed to clients with parameter 2. Any other value is only
				// acknowledged.
				case 96: {
					int state = getIntFromByte(buf,dataPos);
					Log.i(TAG, "stateTemp ====" + state);
					if(1 == state){
						mScalingState = true;
						if (!isPhoneRing) {
							// スケーリングセッティングアクティビティ遷移
							Intent intent3 = new Intent();
							intent3.setAction(Intent.ACTION_MAIN);
							intent3.addCategory(Intent.CATEGORY_LAUNCHER);
							intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent3.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.ScalingSettingActivity");
							startActivity(intent3);
						}
						setOrGetScaling(true, false); // スケーリング中
						sendOK = 1;
					}else if(2 == state){
						mScalingState = false;
						locNotifyParam[0] = 2;
						setOrGetScaling(false, false); // ホーム画面に伝える
						sendOK = 0;
					}else {
						sendOK = 1;
					}

					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);
				}
				break;

				// スケーリング設定値
				case 97: {
					// Two little-endian ints, width then height, each applied to Scaling and saved
					// under its preference key; they go back to the accessory in the scaling block
					// of command 84.
					int clarionsetting_w = getIntFromByte(buf, dataPos);

					mScaling.setSetting_width(clarionsetting_w);
					mScaling.setIntScalingPref("scalsetwidth",
							clarionsetting_w);


					dataPos = dataPos + 4;
					int clarionsetting_h = getIntFromByte(buf, dataPos);
					mScaling.setSetting_height(clarionsetting_h);
					mScaling.setIntScalingPref("scalsetheight",
							clarionsetting_h);

					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);

					sendOK = 1;
				}
				break;

				default:
					sendOK = 1;
					break;
				}
				break;
			default:
				// Protocol 8 command 2 is only acknowledged; every other unknown pair is ignored
				// without reply.
				if (protocol == 8 && command == 2) {
					if (dataPos + 1 < limit) {
						byte eventCode = buf[dataPos];
						byte eventParam = buf[dataPos + 1];
					}
					locData[0] = (byte) protocol;
					locData[1] = (byte) command;
					processOutputCommands(4, 17, locData, true);
				}
				sendOK = 1;
				break;
			}

			// Relays this frame's protocol, command, parameters and any text to every client.
			if (sendOK == 0) { // OKだったら
				// BroadcastItem処理
				broadcastItemCount = mCallbackList.beginBroadcast();

				for (localLoopCounter = 0; localLoopCounter < broadcastItemCount; localLoopCounter++) {
					try {
						// 受信データを通知
						mCallbackList.getBroadcastItem(localLoopCounter).onAccessoryNotify(2, protocol,
								command, locNotifyParam, notifyString);

					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
					}
				}
				mCallbackList.finishBroadcast();
				// BroadcastItem処理　END
			}

		}
	}

	/**
	 * サービスの接続状態をブロードキャストする。isConnected=true:接続,false:未接続
	 *
	 * @param isConnected
	 */
	private void sendConnectionBroadcast(boolean isConnected) {
		// Receivers must listen for BROADCAST_CONNECTED_FILTER and read the boolean under
		// KEY_CONNECTED.
		Intent intent = new Intent();
		intent.putExtra(KEY_CONNECTED, isConnected);
		intent.setAction(BROADCAST_CONNECTED_FILTER);
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Used when no app is in front: with rule HDMI_AUX_MODE at 0 the default HMI control is sent,
	 * otherwise the scaling or main activity is brought forward.
	 */
	private void selectActionMode() {
		if (mPolicyFile.getPolicyInfo().getRule(HDMI_AUX_MODE) == 0) {
			sendDefaultCmdHmiControl();
		} else {
			// アクティビティ遷移
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if(setOrGetScaling(false, true)){
				intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.ScalingSettingActivity");
			}else{
				intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.MainActivity");
			}
			startActivity(intent);
		}
	}

	/**
	 * Builds the command 84 payload: four little-endian ints, namely calibration screen width,
	 * height, protocol version and the API level, then the correction text "xs,xi,ys,yi" loaded
	 * for the hardware resolution. Protocol 3 and above append 16 bytes more: scaling setting
	 * width and height and adjust width and height, each little-endian. Version 2 thus gives 16
	 * plus the text length and version 3 gives 32 plus it.
	 */
	private void sendSmartphoneInfo() {
		byte[] data = null;
		int protocolVersion = 0;
		protocolVersion = mHardwareInfo.getProtocolVer();
		int os = 0;
		os = Build.VERSION.SDK_INT;
		int selleviaSPLCDWidth = 0;
		int selleviaSPLCDHeight = 0;
		selleviaSPLCDHeight = mCalibration.getSPDispSizeH();
		selleviaSPLCDWidth = mCalibration.getSPDispSizeW();

		String info;
		// オプションデータ
		mCalibration.loadCorrectInfo(mHardwareInfo.getWidthResolution(), mHardwareInfo.getHeightResolution());
		info = String.valueOf(mCalibration.getCorrectInfo().getXCorrectInf().getSlope()) + ",";
		info += String.valueOf(mCalibration.getCorrectInfo().getXCorrectInf().getIntercept()) + ",";
		info += String.valueOf(mCalibration.getCorrectInfo().getYCorrectInf().getSlope()) + ",";
		info += String.valueOf(mCalibration.getCorrectInfo().getYCorrectInf().getIntercept());
		int dataIndex = 0;
		int headerLength = 0;
		int dataLength = 0;
		if(protocolVersion <= 2) {
			headerLength = 16;
			dataLength = headerLength + info.length();
			data = new byte[dataLength];

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(selleviaSPLCDWidth >> j & 0xFF);
			}

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(selleviaSPLCDHeight >> j & 0xFF);
			}

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(protocolVersion >> j & 0xFF);
			}

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(os >> j & 0xFF);
			}

			if ( (dataIndex + info.length() - 1) <= dataLength) {
				for(int i = 0; i < info.length(); i++) {
					// String.valueOf of a float yields ASCII text, so the encoded byte count
					// equals info.length().
					data[dataIndex++] = info.getBytes()[i];
				}
			}
		}else{
			headerLength = 32;
			dataLength = headerLength + info.length();
			data = new byte[dataLength];

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(selleviaSPLCDWidth >> j & 0xFF);
			}

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(selleviaSPLCDHeight >> j & 0xFF);
			}

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(protocolVersion >> j & 0xFF);
			}

			for(int i = 0, j = 0; i < 4; i++,j+=8) {
				data[dataIndex++] = (byte)(os >> j & 0xFF);
			}

			for(int i = 0; i < info.length(); i++) {
				data[dataIndex++] = info.getBytes()[i];
			}

			// スケーリング情報(16byte)
			if ( (dataIndex + 16) <= dataLength) {
				int j = 0;
				for(int i = 0 ; i < 16; i++) {
					// j restarts every fourth byte so each value is written low byte first: a
					// width of 1280 (0x500) gives 0x00, 0x05, 0x00, 0x00.
					if(i % 4 == 0){//cleaning index
						j = 0;
					}
					if(i < 4 ) {
						data[dataIndex++] = (byte)(mScaling.getSetting_width() >> j);

					}else if(i < 8){
						data[dataIndex++] = (byte)(mScaling.getSetting_height() >> j);

					}else if(i < 12){
						data[dataIndex++] = (byte)(mScaling.getAdjust_width() >> j);

					}else{
						data[dataIndex++] = (byte)(mScaling.getAdjust_height() >> j);
					}
					j +=8;
				}
			}
		}

		processOutputCommands(4, 84,
				data, true);
	}

	/**
	 * Single exit to the link, synchronized so frames built in the shared sBuffer and the
	 * preHmiData record stay consistent. For protocol 4 command 80 (HMI control), data identical
	 * to the last sent is dropped when flg is true; flg false forces the send but still records
	 * it. The pair is then logged and routed: protocol 2 command 1 goes out as header, data and
	 * end frames; protocol 4 commands 10 and 14 send a header-only frame, 11, 13, 17, 80, 84 and
	 * 87 send data frames, and anything else is dropped.
	 */
	protected synchronized void processOutputCommands(int procID, int commandID,
													  byte[] data,boolean flg) {

		if(commandID == 0x50&&procID == 0x04) {
			int index = 0;
			//受け取ったdataがpreHmiDataと同じで、flgがtrueの場合は送信しない
			for(index = 0;index < data.length; index++) {
				// The early return happens only when every byte matched; an empty array never
				// returns early and copies nothing, so preHmiData keeps the last non-empty policy.
				if(data[index] == preHmiData[index]) {
					if(index == (data.length-1)&&flg) {
						return;
					}
				}else{
					break;
				}
			}

			for(index= 0; index < data.length; index++) {
				preHmiData[index] = data[index];
			}
		}
		writeLogMsg("(OutputCommands)", procID, commandID, data);


		switch (procID) {
			case 2:

				switch (commandID) {
					case 1:
						sendHeaderPacket();
						sendDataPacket(procID, commandID, data);
						sendEndPacket();
						break;
				}

				break;

			case 4:

				switch (commandID) {
					case 10:
					case 14:
						// 返答のデータ送信だけ
						sendDataPacket(procID, commandID);
						break;

					case 11:
					case 13:
					case 17:
					case 80:
					case 84:
					case 87:
						sendDataPacket(procID, commandID, data);
						break;

					default:
						break;

				}
				break;
		}

	}
	/**
	 * 現在のアプリ名を設定する。
	 * @param appName = パッケージ名　isSemdDataToAccessory = sendDataToCtを実行するか？
	 */
	private int setCurrentAppName(String appName, boolean isSemdDataToAccessory) {
		// The first package of appName always becomes mCurrentApp. The accessory hears of it only
		// while mState is 3: a forced policy send (command 80), a command 11 frame {1, 1, 0} when
		// the protocol is 2 or higher and the app's sound type is 1, its data through Information
		// when requested, and a relaunch mark if a call is active. Returns STATUS_OK for any
		// non-null name.
		byte[] data3 = {0,0,0,0,0,0};

		int bindState = STATUS_NG;
		if ( null != appName ){
			String[] APPKey = splitPckgN(appName);
			mCurrentApp = APPKey[0]; // 現在名を更新

			// 接続済みの場合のみ、以下実施
			if (3 == getState()) {
				getCurrentPolicyInfo(data3);
				processOutputCommands(4, 80, data3, false);
				if(mHardwareInfo.getProtocolVer() >= 2){
					// 音声コントロール
					int mInfo = getCurrentSoundType();
					if(mInfo == 1){
						byte[] data4 = new byte[3];
						data4[0] = 1;
						data4[1] = (byte) mInfo;
						data4[2] = 0;
						processOutputCommands(4, 11, data4, true);
					}
				}

				//データを渡す
				if(isSemdDataToAccessory){
					sendDataToCt(mCurrentApp);
				}
				// 通話中はアプリを開き直す。
				if(isPhoneRing){
					isNeedStart3rd = true;
					pre3rdApp = mCurrentApp;
				}
			}
			bindState = STATUS_OK;
		}
		return bindState;
	}

	/**
	 * Hands the app's AppInfo and the hardware ID to Information; nothing is sent for an app
	 * missing from mAppHashMap, for a null ID or for the ID "default".
	 */
	private void sendDataToCt(String appName){
		String mPid = mHardwareInfo.getID(); // Pid取得
		if(appName == null)
			return;
		AppInfo appinfo = mAppHashMap.get(appName);

		if(appinfo == null){
			return;
		}
		if(mPid != null && mPid != "" && !mPid.equals("default")){

			mInformation.setPid(mPid);
			mInformation.setAppInfo(appinfo);
			mInformation.sendDataToCt();
		}
	}

	private String getCurrentAppName() {
		return mCurrentApp;
	}

	private void initCurrentAppName() {
		mCurrentApp = null;
	}

	/**
	 * Sends the four calibration values as text with a trailing comma, for example
	 * "1.0,0.0,1.0,0.0,", as command 87; text of 1024 characters or more is not sent.
	 */
	protected void setCorrectInfo(float XSlope,float XIntercept,float YSlope,float YIntercept) {
		String str = "";

		str += String.valueOf(XSlope) + ",";
		str += String.valueOf(XIntercept) + ",";
		str += String.valueOf(YSlope) + ",";
		str += String.valueOf(YIntercept) + ",";

		if (str.length() < 1024) {
			byte[] data = str.getBytes();


			processOutputCommands(4, 87, data, true);

		}

	}

	/**
	 * Sends HMI control with an empty array, which processOutputCommands never drops as a
	 * duplicate, and, when rule HDMI_AUX_MODE is 0 and the protocol is 2 or higher, an empty
	 * command 11 as well.
	 */
	private void sendDefaultCmdHmiControl() {

		// 制御無しのHMIコントロールを送信
		byte[] data3= {};
		processOutputCommands(4, 80, data3, true);

		//アプリコントロール状態送信
		if(mPolicyFile==null) return;
		if(mPolicyFile.getPolicyInfo().getRule(HDMI_AUX_MODE) != 0) return;
		if(mHardwareInfo.getProtocolVer() >= 2){
			data3 = new byte[0];
			processOutputCommands(4, 11, data3, true);
		}
	}

	/**
	 * Logs direction, protocol name and command text; survival conf traffic is skipped both as
	 * command 82 and as an acknowledgement whose second data byte is 82.
	 */
	private void writeLogMsg(String direction, int procID, int commandID, byte[] data) {
		String protocolID = checkProtocolID(procID);
		String mCommandID = checkCommandID(commandID, data);

		if ((82 == commandID)
				|| (data.length > 1 && 82 == data[1])
				) {
			//SURVIVAL_CONF(0x52)はログに記載しない
		} else {
			mLogger.write(direction + "\n " + protocolID + ", " + mCommandID);
		}
	}

	/**
	 * The hex string computed first is replaced in every branch, so IDs outside 0 to 5 log as
	 * INVALID_PARAMETER.
	 */
	private String checkProtocolID(int protocolID) {
		String strId = Integer.toHexString(protocolID);
		switch (protocolID) {
			case 0:
				strId = "PROTOCOL_UNKNOWN";
				break;
			case 1:
				strId = "PROTOCOL_GLS";
				break;
			case 2:
				strId = "PROTOCOL_NAVI";
				break;
			case 3:
				strId = "PROTOCOL_VEHICLE_DATA";
				break;
			case 4:
				strId = "PROTOCOL_APP_COMMON";
				break;
			case 5:
				strId = "PROTOCOL_APP_MGR";
				break;
			default:
				strId = "INVALID_PARAMETER";
		}
		return strId;
	}


	/**
	 * コマンドID文字列を取得 <br>
	 * <br>
	 * @param commandID  コマンドID
	 * @param data       データ
	 * @return コマンドID + データ内容 <br>
	 *         ※サブコマンドがある場合は併せてログに記録
	 */
	private String checkCommandID(int commandID, byte[] data) {
		// Unnamed commands log as "Command:(0x..)". For 17 the text is the acknowledged protocol
		// and command from data[0] and data[1]; for 84 the payload built by sendSmartphoneInfo is
		// parsed back, dropping the trailing 16 scaling bytes when its protocol field is 3 or
		// more. Incoming and outgoing commands share one ID space here, so the same number gets
		// the same name in both directions.
		String commandHeader = "Command:";
		String commandData = "";
		String commandID_Txt = commandHeader + "(0x" + Integer.toHexString(commandID) + ") ";

		switch (commandID) {
			case 2:
				commandID_Txt = "NOTIFY_VEHICLE_STATE";
				break;
			case 9:
				commandID_Txt = "COMMAND_HARDWARE_BUTTON";
				break;
			case 19:
				commandID_Txt = "COMMAND_DEVICE_READY";
				break;
			case 80:
				commandID_Txt = "COMMAND_HMI_CONTROL";
				// the default HMI control carries no data
				if (data.length < 6) {
					break;
				}
				commandData = String.valueOf((int) data[0]) + ", "
						+ String.valueOf((int) data[1]);
				commandData += String.valueOf((int) data[2]) + ", "
						+ String.valueOf((int) data[3]);
				commandData += String.valueOf((int) data[4]) + ", "
						+ String.valueOf((int) data[5]);
				break;
			case 16:
				// Reads bytes 8 and 9 of the array passed in; for input that is the whole received
				// buffer, so they follow the first frame's header.
				commandData = "\n <Protocol> 0x" + Integer.toHexString(data[8]);
				commandData += "\n <Command> 0x" + Integer.toHexString(data[9]);
				commandID_Txt = "";
				break;
			case 17:
				commandData = "\n <Protocol> 0x" + Integer.toHexString(data[0]);
				commandData += "\n <Command> 0x" + Integer.toHexString(data[1]);
				commandID_Txt = "";
				break;
			case 82:
				commandID_Txt = "COMMAND_SURVIVAL_CONF";
				break;
			case 83:
				commandID_Txt = "COMMAND_CAR_INFO";
				break;
			case 84:
				float[] correctValue_f = {0,0,0,0};
				int[] appndInfo = {0,0,0,0};// Calibrationより前の情報
				appndInfo[0] = getIntFromByte(data, 0);
				appndInfo[1] = getIntFromByte(data, 4);
				appndInfo[2] = getIntFromByte(data, 8);
				appndInfo[3] = getIntFromByte(data, 12);
				String str ="";
				String str2 ="";
				if (appndInfo[2] >= 3) {// 3ver以降

					// The text lies between the 16-byte prefix and the 16-byte scaling block: a
					// 60-byte payload gives 28 bytes of text.
					str = new String(data, 16, data.length - 32);
					str2 = "\n  <Scaling>:\n";
					str2 += "  (setting-width):" + getIntFromByte(data, data.length - 16) +"\n";
					str2 += "  (setting-height):" + getIntFromByte(data, data.length - 12) +"\n";
					str2 += "  (adjust-width):" + getIntFromByte(data, data.length - 8) +"\n";
					str2 += "  (adjust-height):" + getIntFromByte(data, data.length - 4);
				}else{
					str = new String(data, 16, data.length - 16);
				}
				String[] correctValue_s = str.split(",");

				//受け取ったものをfloatに変換
				for(int i=0; i<4; i++) {
					 // Expects at least four comma-separated floats; the text from
					 // sendSmartphoneInfo has exactly four.
					 correctValue_f[i] = Float.valueOf(correctValue_s[i]);
				}

				commandID_Txt = "COMMAND_SP_INFO";
				commandData = "\n  <Screen>: (" + String.valueOf(appndInfo[0]) + ", "
						+ String.valueOf(appndInfo[1]) + ")\n";

				commandData += "  <Protocol>: " + String.valueOf(appndInfo[2]) + "\n";

				commandData += "" + String.valueOf(appndInfo[3]) + "\n";
				commandData += "  <Calibration>:\n";
				commandData += "    (x-axis): " + String.valueOf(correctValue_f[0]) + ", " + String.valueOf(correctValue_f[1]) + "\n";
				commandData += "    (y-axis): " + String.valueOf(correctValue_f[2]) + ", " + String.valueOf(correctValue_f[3]);

				commandData = commandData + str2;
				break;
			case 85:
				commandID_Txt = "COMMAND_CONNECTION_START";
				break;
			case 86:
				commandID_Txt = "COMMAND_CALIBRATION_START";
				break;
			case 87:
				commandID_Txt = "COMMAND_CALIBRATION_CORRECT";
				break;
			case 88:
				commandID_Txt = "COMMAND_CALIBRATION_RESET";
				break;
			case 89:
				commandID_Txt = "COMMAND_DEVICE_NOT_READY";
				break;
			default:
				break;
		}// switch

		return commandID_Txt + commandData;
	}

	/**
	 * One accessor so the flag is read and written under a single lock: with isGet true it returns
	 * the flag and ignores the first argument; otherwise it stores isScalingSetting and returns
	 * true.
	 */
	private synchronized boolean setOrGetScaling(boolean isScalingSetting, boolean isGet) {
		// isGet=trueの場合はスケーリング中かどうかを返す
		if (isGet) {
			return this.isScalingSetting;
		}
		this.isScalingSetting = isScalingSetting;
		return true;
	}

	/**
	 * Both usage-stats access and the system-setting permission must be allowed.
	 */
	private boolean isSufficeSystemSettings() {
		return Util.isUsageStatsAllowed(getApplicationContext()) && Util.isSysSettingAllowed(getApplicationContext());
	}

	/**
	 * Acts only while one of this app's activities is in front: closes the interlock dialog once
	 * the settings suffice, and opens it only on the change from sufficient to short, so repeated
	 * survival messages do not reopen it.
	 */
	private void alertSufficeSystemSettings() {
		if (mIsExistsFgActivity) {
			if (isSufficeSystemSettings()) {
				mIsSettingShortage = false;
				Util.closeInterLockDialog(getApplicationContext());
			} else {
				if (!mIsSettingShortage) {
					Util.viewInterLockDialog(getApplicationContext());
				}
				mIsSettingShortage = true;
			}
		}
	}

	/**
	 * Runs when the main activity initialises; the settings check applies only while connected.
	 */
	private void resumedLauncherActivity() {
		if (getState() != 3) {
			return;
		}
		alertSufficeSystemSettings();
	}

	/**
	 * Tracks calls so the foreground app can be restored: ringing or off-hook remembers the
	 * current app and, when connected, flags a relaunch; idle clears isPhoneRing and, if still
	 * flagged and connected, brings the scaling or main activity forward. The flag stays set after
	 * that launch for getNeedS3rd to consume.
	 */
	class MyPhoneStateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				isPhoneRing = false;
				if(isNeedStart3rd && getState() == 3){
					// アクティビティ遷移
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					if(setOrGetScaling(false, true)){
						intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.ScalingSettingActivity");
					}else{
						intent.setClassName("com.sellevia.android.appmgr", "com.sellevia.android.appmgr.activity.MainActivity");
					}
					startActivity(intent);
				}else{
					isNeedStart3rd = false;
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				pre3rdApp= mCurrentApp;
				isPhoneRing = true;
				if(getState() == 3){
					isNeedStart3rd = true;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(getState() == 3){
					isNeedStart3rd = true;
				}
				pre3rdApp= mCurrentApp;
				isPhoneRing = true;
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	}

	/**
	 * Takes this app's activity events keyed by KEY_ACTIVITY_INFO_KBN: a main-activity resume
	 * shows a deferred usage-stats dialog once, a foreground report updates mIsExistsFgActivity,
	 * and a main-activity init marks an activity in front, clears the shortage flag and reruns the
	 * settings check, so the interlock dialog reappears if settings are still short.
	 */
	private BroadcastReceiver mActivityInfoBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			String infoKbn = data.getString("KEY_ACTIVITY_INFO_KBN");
			if(TextUtils.equals(infoKbn, "KEY_ACTIVITY_INFO_KBN_RESUME_MAIN_ACTIVITY")){
					if(mIsResumedSettingAlert){
						mIsResumedSettingAlert = false;
						Util.viewUsageStatsDialog(getApplicationContext());
					}
			} else if(TextUtils.equals(infoKbn, "KEY_ACTIVITY_INFO_KBN_FG_ACTIVITY")){
				mIsExistsFgActivity = data.getBoolean("KEY_EXISTS_FG_ACTIVITY");
			} else if(TextUtils.equals(infoKbn, "KEY_ACTIVITY_INFO_KBN_INIT_MAIN_ACTIVITY")){
				mIsSettingShortage= false;
				mIsExistsFgActivity = true;
				resumedLauncherActivity();
			}
		}
	};

}
