/*
 * Runs the landscape home screen: a grid of up to eight app icons per page and at most ten pages,
 * turned by a 3D flip of the cells, plus a sort mode where a long press lifts an icon into a
 * floating window and dropping it reorders the shared app list. Loading is asynchronous.
 * downloadThread is started from the service-connection callback, from onResume or from the retry
 * button. It builds an AppListManager, stores it in AppMgrContext and reports back through
 * mainHandler, whose MSG_INIT_SUCCESS builds the UI the first time and only rebuilds the grid
 * after that. Page turns keep lastAngle, currentPage, isAnimatRun and actionFoward in step across
 * gesture scrolling, the end listeners DisplayNextView and DisplayEndView, and indicatorControl.
 * Package broadcasts, car-state and connection callbacks and an accelerometer listener feed in
 * changes, and redraws that arrive during an animation are deferred through isNeedUpdate.
 */
package com.sellevia.android.appmgr.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.configfilemanager.ConfigFileManager;
import com.sellevia.android.appmgr.configfilemanager.PolicyInfoParser;
import com.sellevia.android.appmgr.exception.ExceptionApplication;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.model.PolicyInfo;
import com.sellevia.android.appmgr.model.ReturnData;
import com.sellevia.android.appmgr.util.Util;
import com.sellevia.android.appmgr.vespa.HttpDownloader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ServiceActivity 
{
	public static final String TAG = "MainActivity";
	/**
	 * Codes switched on in mainHandler.handleMessage. Code 12 is also in use, posted as a bare
	 * number with a debug string, so a new code must avoid it as well as these.
	 */
	public static final int MSG_SHOW_NEXT_PAGE = 2;
	public static final int MSG_SHOW_PREV_PAGE = 3;
	public static final int MSG_UPDATE_CLOCK = 4;
	public static final int MSG_DOWNLOAD_SUCCESS = 5;
	public static final int MSG_DOWNLOAD_FAILED = 6;
	public static final int MSG_JUMP_TO_APP_LIST = 7;
	public static final int MSG_START_SORT_ANIMATION = 8;
	public static final int MSG_COUNT_ANIMATE = 9;
	public static final int MSG_LOADING_DISMISS = 10;
	public static final int MSG_SHOW_RULEDISAGREE = 11;
	public static final int MSG_INIT_SUCCESS = 1;



	public static final int MSG_SHOW_DOWNLOADFAILD = 13;
	public static final int MSG_SHOW_LOADINGDIA = 14;

	/**
	 * NUM_MAX_ICON is 8 × 10 = 80. initAppListPage stops counting pages at ten once the list holds
	 * 80 or more apps, so items past index 79 are not reached by paging.
	 */
	private static final int NUM_ICON_PER_PAGE = 8;
	private static final int NUM_MAX_PAGE = 10;
	private static final int NUM_MAX_ICON = NUM_ICON_PER_PAGE * NUM_MAX_PAGE;

	private Context mContext = null;
	private GestureDetector detector;
	private GestureView flipper;
	private TextView clockText;
	private TextView clockText1;
	/**
	 * True while sort mode is on. A long click sets it and only orderingButton clears it. It
	 * routes touches to sort() instead of the gesture detector and blocks launches and long
	 * clicks.
	 */
	private boolean isSorting = false;
	/**
	 * Set in onDestroy; the download-failure cases in mainHandler check it so no dialog is built
	 * for a destroyed window.
	 */
	private boolean isMainActivityFinish = false;
	private ImageView leftBtn;
	private ImageView rightBtn;

	public Rotate3dAnimation rotation;

	Bitmap backgroundBitmap = null;
	private TextView topWarnTextView = null;
	/**
	 * Rebuilt for each MSG_DOWNLOAD_FAILED; its own button listeners dismiss it through this
	 * field.
	 */
	private AlertDialog errDialog = null;

	private RelativeLayout isOrdering = null;
	private Button orderingButton = null;

	/**
	 * The single progress dialog. It is shown by MSG_SHOW_LOADINGDIA, the retry button and the
	 * service callback, and dismissed and nulled by the result messages, finish() and onDestroy.
	 */
	private ProgressDialog loadDialog = null;

	/**
	 * Non-cancelable and without buttons, created lazily. initAppListPage shows it while the
	 * landscape list is empty and dismisses it once apps exist, so that is how it goes away.
	 */
	private AlertDialog installDialog = null;

	private AlertDialog updateDialog = null;
	private AlertDialog longClickDialog = null;

	/**
	 * Counts MSG_COUNT_ANIMATE messages while isNeedCountAnimate is set; after eight, one per
	 * cell, lastAngle goes back to 0.
	 */
	private int animateCount = 0;
	private boolean isNeedCountAnimate = false;
	/**
	 * True while a load is pending, which keeps onResume and the service callback from starting a
	 * second downloadThread. Cleared at the end of downloadThread or by MSG_LOADING_DISMISS.
	 */
	private boolean isLoading = false;
	/**
	 * Set when a load result reaches mainHandler or the service callback reuses an existing list.
	 * onResume restarts a load only when it is true; the service callback starts the first load
	 * only when it is false.
	 */
	private boolean isPolicyInit = false;
	/**
	 * Set after the first MSG_INIT_SUCCESS; most callbacks skip UI work until then because the
	 * cells and arrows do not exist yet.
	 */
	private boolean isUIInit = false;
	/**
	 * While true, apps whose isRestriction() is false are grayed and cannot be launched or sorted,
	 * and drag scrolling is swallowed.
	 */
	private boolean isCarRuning = false;
	/**
	 * While true, paging stops at page 3, a long press only shows a dialog, the accelerometer is
	 * ignored and Back does not pop the other activities.
	 */
	private boolean isConnected = false;

	int imageWidth;
	int imageHeight;
	private ArrayList<ViewFlipper> pageIndicatorList;
	/**
	 * currentPage is 1-based; getSort, updateIconLayout and indicatorControl all index with
	 * currentPage − 1 or currentPage × 8.
	 */
	int pageCount = 0;
	int currentPage = 0;
	/**
	 * screenWidth is forced to the longer side in px; wwdp and hhdp are the same sizes in dp and
	 * feed every margin formula in initUI, initGridRL and the hit tests.
	 */
	int screenWidth = 0;
	int screenHeight = 0;
	float wwdp = 0.0f;
	float hhdp = 0.0f;
	/**
	 * Position of the latest touch event of any action, written by the flipper interceptor. The
	 * long click, the edge timers and stopDrag read it as the finger position.
	 */
	private float downX = 0.0f;
	private float downY = 0.0f;

	/**
	 * Icon cache keyed by the app's split-0 package name, filled lazily by setIconEvent.
	 */
	private HashMap<String, Drawable> mainActivityAppHash = null;

	/**
	 * At most one pending edge timer per direction. Cleared by the timer task when the finger has
	 * left the zone, or by indicatorControl after a turn.
	 */
	private boolean isDragPrev = false;
	private boolean isDragNext = false;
	/**
	 * True from nextPage or lastPage until the designated last cell's end listener clears it.
	 * Touch releases, arrow presses, long clicks and drops check it.
	 */
	private boolean isAnimatRun = false;
	/**
	 * Rotation in degrees shared by all cells during a turn. 0 is flat, negative values turn
	 * toward the next page and positive toward the previous one; at ±90 the cells are edge-on and
	 * their content is swapped.
	 */
	private float lastAngle;
	ImageView imageView;
	View page = null;
	/**
	 * fromIconIndex is the cell (0–7) where a drag began and fromAppIndex its list position.
	 * focusedIconIndex is the insertion slot (0–8) under the finger, or −1. lastSelectIconIndex is
	 * the marker (0–9) now shown, or −1. pressIconIndex is the cell grown by a press, or −1.
	 */
	private int fromIconIndex = 0;
	private int focusedIconIndex = -1;
	private int lastSelectIconIndex = -1;
	private int fromAppIndex = -1;
	private int pressIconIndex = -1;

	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	/**
	 * Non-null exactly while a drag is live; its tag carries the dragged AppInfo, and setIconEvent
	 * draws that app's cell as empty meanwhile.
	 */
	private ImageView dragImageView;

	/**
	 * Set by AppStateReceiver when a package change arrives in the background or before the grid
	 * exists; onResume then rereads the lists and rebuilds the grid.
	 */
	private boolean isRefresh = false;

	private boolean isOnForground = false;

	/**
	 * Sum of scroll distances in px since the last event that reached the end of the interceptor;
	 * onScroll waits for 20 dp of it.
	 */
	private float totalDistance = 0.0f;

	/**
	 * −1 until the sensor first picks an orientation, then 8 or 0, the values of
	 * ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE and SCREEN_ORIENTATION_LANDSCAPE. The
	 * release event is sent only when it switches between those two.
	 */
	private int screenDirection = -1;

	/**
	 * Set when the car state changes during a page animation; the animation-end listeners redraw
	 * the current page and clear it.
	 */
	private boolean isNeedUpdate = false;

	private SensorManager sensorMgr = null;
	private Sensor sensor = null;
	SensorEventListener sel = null;

	private BroadcastReceiver appStateReceiver = null;

	/**
	 * tempSpeed is the last scroll speed in degrees per ms and tempTime the event time it was
	 * measured from; setEndAnimation times the rest of a turn with it.
	 */
	private float tempSpeed = 0.0f;
	private float tempTime = 0.0f;
	/**
	 * Makes the onResume worker skip its checks once; set by onCreate and onNewIntent.
	 */
	private boolean isFirst = true;
	
	/**
	 * Read from the "isFromAppRule" extra; downloadThread uses it once to pick the list load from
	 * the "appchk" preference and clears it, as does MSG_INIT_SUCCESS.
	 */
	private boolean isStartedByRule = false;

	/**
	 * Bound to the main looper so downloadThread, the onResume worker and the Timer tasks can post
	 * UI work from their own threads; the cases below run on the UI thread in arrival order.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Once the activity is finishing, every message is dropped; only the progress dialog
			// is closed so it does not outlive the window.
			if (isFinishing()) {
				if (loadDialog != null && loadDialog.isShowing()) {
					loadDialog.dismiss();
					loadDialog = null;
				}
				AppMgrLog.d(TAG, "MainActivity is finishing!");
			} else {
				switch (msg.what) {
				// The first success builds the whole UI through initUI. Later ones, after a
				// reload, only rebuild the grid from page 1 and set the installed-list changed
				// flag in AppMgrContext.
				case MSG_INIT_SUCCESS:
					if (isUIInit) {
						initAppWin(flipper);
						isRefresh = false;
						AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = true;
					} else {

						initUI();
					}

					isUIInit = true;
					isStartedByRule = false;
					break;
				case MSG_SHOW_NEXT_PAGE:
					showNextPage();
					break;

				case MSG_SHOW_PREV_PAGE:
					showPrevPage();
					break;

				case MSG_UPDATE_CLOCK:
					// Shows a 12-hour clock with zero-padded minutes: 13:05 gives "1:05" and "
					// pm", 12:30 gives "12:30" and " pm", 9:07 gives "9:07" and " am"; hour 0 is
					// shown as "0".
					Date date = new Date(System.currentTimeMillis());
					int hours = date.getHours();
					int minutes = date.getMinutes();
					int seconds = date.getSeconds();

					if (hours > 12) {
						clockText.setText((hours % 12) + ":" + (minutes < 10 ? "0" + minutes : minutes));
						clockText1.setText(" pm");
					} else if(hours == 12){
						clockText.setText("12" + ":" + (minutes < 10 ? "0" + minutes : minutes));
						clockText1.setText(" pm");
					} else {
						clockText.setText(hours + ":" + (minutes < 10 ? "0" + minutes : minutes));
						clockText1.setText(" am");
					}

					// Reschedules itself for the next minute boundary: at 10:15:42 the delay is
					// (60 − 42) × 1000 = 18000 ms. onCreate sends the first message.
					mainHandler.sendEmptyMessageDelayed(MSG_UPDATE_CLOCK, (60 - seconds) * 1000);
					break;

				case MSG_DOWNLOAD_SUCCESS:
					isPolicyInit = true;
					// Posts MSG_INIT_SUCCESS instead of calling initUI here, so the progress
					// dialog is dismissed in this case before the grid is built.
					mainHandler.sendEmptyMessage(MSG_INIT_SUCCESS);
					if (loadDialog != null && loadDialog.isShowing()) {
						loadDialog.dismiss();
						loadDialog = null;
					}
					break;

				case MSG_SHOW_DOWNLOADFAILD:
					// Sent when downloadThread got no list and no ReturnData. isPolicyInit becomes
					// true so a later onResume may start another load.
					isPolicyInit = true;

					if (loadDialog != null && loadDialog.isShowing()) {
						loadDialog.dismiss();
						loadDialog = null;
					}

					// After onDestroy no dialog is built, since the window is gone.
					if (isMainActivityFinish) {
						return;
					}

					// No MSG_INIT_SUCCESS follows on this path, so initSensor is called here to
					// still get orientation changes and the MSG_JUMP_TO_APP_LIST trigger; the
					// install dialog stays up until initAppListPage finds apps.
					initSensor();

					if (installDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						installDialog = builder.setMessage(mContext.getString(R.string.main_install_recommend)).setCancelable(false).create();
					}
					installDialog.show();

					break;

				case MSG_DOWNLOAD_FAILED:
					isPolicyInit = true;
					// downloadThread sends this code only with a non-null ReturnData, whose return
					// code is shown in the message.
					final ReturnData data = (ReturnData) msg.obj;
					if (loadDialog != null && loadDialog.isShowing()) {
						loadDialog.dismiss();
						loadDialog = null;
					}

					if (isMainActivityFinish) {
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.load_dlg_error).setMessage(mContext.getString(R.string.load_dlg_failed) + "\n" + mContext.getString(R.string.load_dlg_code) + ":" + data.getReturnCode());
					// Retry clears isPolicyInit and sets isLoading before the new downloadThread
					// starts, so neither onResume nor the service callback starts another load
					// meanwhile.
					builder.setPositiveButton(R.string.load_dlg_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							errDialog.dismiss();
							isPolicyInit = false;
							isLoading = true;
							loadDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.main_download), true, false);
							new Thread(downloadThread).start();
						}
					});
					// Close gives up on the load and falls back to the same sensor setup and
					// install dialog as MSG_SHOW_DOWNLOADFAILD.
					builder.setNegativeButton(R.string.load_dlg_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							errDialog.dismiss();
							initSensor();
							if (installDialog == null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								installDialog = builder.setMessage(mContext.getString(R.string.main_install_recommend)).setCancelable(false).create();
							}
							installDialog.show();
						}
					});
					builder.setCancelable(false);
					errDialog = builder.create();
					errDialog.show();
					AppMgrLog.d(TAG, "========init error==========");

					break;

				case MSG_JUMP_TO_APP_LIST:
					jumpToAppList();
					break;

				case MSG_COUNT_ANIMATE:
					// Counts end callbacks from DisplayNextView while isNeedCountAnimate is set.
					// After NUM_ICON_PER_PAGE of them, lastAngle returns to 0; this settles the
					// fall-back turns, where no DisplayEndView resets the angle.
					if (isNeedCountAnimate) {
						animateCount++;
						if (animateCount == NUM_ICON_PER_PAGE) {
							lastAngle = 0.0f;
							animateCount = 0;
							isNeedCountAnimate = false;
						}
					}

					break;

				// isLoading is cleared here too, because downloadThread leaves through this
				// message on its early return paths and on EXIT_THREAD.
				case MSG_LOADING_DISMISS:
					isLoading = false;
					if (loadDialog != null && loadDialog.isShowing()) {
						loadDialog.dismiss();
						loadDialog = null;
					}
					break;

				case MSG_SHOW_LOADINGDIA:
					isLoading = true;
					loadDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.main_download), true, false);
					break;
				case MSG_SHOW_RULEDISAGREE:
				// message 12 only carries debug text
				case 12:
					break;

				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	};

	/**
	 * Background load of the app list. It waits for AppMgrContext.initThreadSem, chooses
	 * initAppList (res 0) or initLocalAppList (res 1) from the rule state, stores the hardware id
	 * and the new AppListManager in AppMgrContext and reports with MSG_DOWNLOAD_SUCCESS,
	 * MSG_SHOW_DOWNLOADFAILD, MSG_DOWNLOAD_FAILED or MSG_LOADING_DISMISS. Two paths leave for a
	 * rule activity and finish this one instead.
	 */
	private Runnable downloadThread = new Runnable() {

		@Override
		public void run() {
			String strKey = "---downloadThread start--isStartedByRule-" + isStartedByRule;
			mainHandler.obtainMessage(12, strKey).sendToTarget();
			
			// If another holder has the permit, setInitThreadRun(false) is called before blocking
			// in acquire(). Every return below releases the permit first, so a new early return
			// must do the same or later loads will block.
			if (!AppMgrContext.initThreadSem.tryAcquire()) {
				AppMgrContext.setInitThreadRun(false);

				try {
					AppMgrContext.initThreadSem.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			AppMgrContext.setInitThreadRun(true);

			int res = 0;
			// Not opened from the rule screen. While connected, a false chkRuleState() leads to
			// RuleClickNoActivity and otherwise res stays 0. While not connected, testGetVersion()
			// returns 1 (res stays 0) or 2; with 2 and a network the rule state is reset and
			// AppStartRuleActivity opens, and without a network res becomes 1.
			if(!isStartedByRule){
				if (isConnected) {
					if(!chkRuleState()){
						mainHandler.sendEmptyMessage(MSG_LOADING_DISMISS);
						AppMgrContext.initThreadSem.release();
						jumpToRuleClickNoAct();
						return;
					}
				} else {
					int releaseFlg = testGetVersion();
					if(releaseFlg == 0){
						res = 1;
					}else if(releaseFlg == 2){
						if(isNetworkConnected(mContext)){
							saveRuleState(null);
							mainHandler.sendEmptyMessage(MSG_LOADING_DISMISS);
							AppMgrContext.initThreadSem.release();
							jumpToRuleStartAct();
							return;
						}
						res = 1;
					}
				}
			}else{
				// Opened from the rule screen: the flag is consumed, and the stored "appchk" value
				// picks initAppList when true or initLocalAppList when false.
				isStartedByRule = false;
				if(mRuleShare.getBoolean("appchk", false))
					res = 0;
				else
					res = 1;
			}
			String strKey1 = "---downloadThread start--isStartedByRule-" + isStartedByRule;
			mainHandler.obtainMessage(12, strKey1).sendToTarget();
			// A null hardware info ends the load without a failure dialog: the permit is released
			// and the loading dialog closed, and isPolicyInit keeps its value.
			HardwareInfo hardwareInfo = getHardWareInfo();
			if (hardwareInfo == null) {
				AppMgrContext.initThreadSem.release();
				AppMgrLog.e(TAG, "hardwareInfo == null --> return");
				mainHandler.sendEmptyMessage(MSG_LOADING_DISMISS);
				return;
			}

			// The hardware id goes to the preferences under "hardwareid", to Util.saveLocalHtmlPID
			// and to AppMgrContext before any list is built.
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("hardwareid", hardwareInfo.getId());
			editor.commit();
			Util.saveLocalHtmlPID(hardwareInfo.getId());
			AppMgrContext.setHardwareInfo(hardwareInfo);

			// A new AppListManager is built for each run and replaces the shared one in
			// AppMgrContext only after its lists are loaded, so readers of AppMgrContext keep the
			// previous one until then.
			AppListManager applistManager = new AppListManager();

			setStatePolicyInfo(0);

			int bRet = 0;
			if (res == 0) {
				bRet = applistManager.initAppList(hardwareInfo);
			} else {

				try {
					bRet = applistManager.initLocalAppList(hardwareInfo);
				} catch (Exception e) {
					bRet = 0;
				}
			}
			
			// savePolicyTime() runs only after initAppList returned 2 or 3; the local load path
			// never stores it.
			if (res == 0 && (bRet == 2 || bRet == 3)) {
				savePolicyTime();
			}

			// Only when isExistVoice() is true is InitMwsThread called, here with true and from
			// onResume with false, followed by initNoDisplay and initVoiceValue on the same port.
			if (applistManager.isExistVoice()) {
				applistManager.setmMwsInfo(InitMwsThread(mContext, hardwareInfo.getId(), Util.getMwsPort(),true));
				initNoDisplay(Util.getMwsPort());
				initVoiceValue(Util.getMwsPort());
			}

			AppMgrContext.setAppListManager(applistManager);

			PolicyInfo iPolicyInfo = null;
			// The success message is queued before setPolicyInfo and setStatePolicyInfo(2) run on
			// this thread, so the grid may be built on the UI thread before they finish.
			if (bRet != 0) {
				mainHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				AppMgrLog.d(TAG, "MSG_DOWNLOAD_SUCCESS");

				iPolicyInfo = applistManager.getPolicyInfo();

				setPolicyInfo(iPolicyInfo);
				setStatePolicyInfo(2);
			}else {
				ReturnData data = applistManager.getReturnData();
				// EXIT_THREAD only closes the loading dialog: no dialog is shown and isPolicyInit
				// keeps its value.
				if (data != null && data.getReturnCode().equals("EXIT_THREAD")) {
					AppMgrLog.d(TAG, "returnData.getReturnCode() === " + data.getReturnCode());
					mainHandler.sendEmptyMessage(MSG_LOADING_DISMISS);

				} else {
					// Without a loaded list, the policy is parsed from storage with
					// parsePolicyInfo(2); a parse error leaves it null, and null is still passed
					// to setPolicyInfo.
					PolicyInfoParser parser = new PolicyInfoParser();

					try {
						iPolicyInfo = parser.parsePolicyInfo(2);
					} catch (Exception e) {
						iPolicyInfo = null;
					}

					setPolicyInfo(iPolicyInfo);
					setStatePolicyInfo(2);

					// A null ReturnData gives the plain install prompt; a non-null one gives the
					// error dialog with retry and its return code.
					if (data == null) {
						mainHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADFAILD);
					} else {
						Message msg = mainHandler.obtainMessage(MSG_DOWNLOAD_FAILED, data);
						mainHandler.sendMessage(msg);
						AppMgrLog.d(TAG, "MSG_DOWNLOAD_FAILED");
					}
				}
			}

			AppMgrContext.initThreadSem.release();
			// Cleared from this background thread after the result messages are queued, which lets
			// onResume start a later reload.
			isLoading = false;
		}
	};

	/**
	 * Called from finish(); the catch keeps a failing dismiss from stopping finish() itself.
	 */
	private void dismissLoadDialog() {
		try {
			if (loadDialog != null && loadDialog.isShowing()) {
				loadDialog.dismiss();
				loadDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		dismissLoadDialog();
		super.finish();
	}
	
	/**
	 * Reads "appRuleVer", sleeps one second on the calling thread (downloadThread), draws a
	 * version 0–3 and stores it as "appRuleVer" when it is non-zero and differs. The returned flag
	 * depends only on the "appchk" preference: 2 when it is false or missing, otherwise 1;
	 * newVersion is only printed.
	 */
	private int testGetVersion() {
		int oldVersion = mRuleShare.getInt("appRuleVer", -1);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// the network rule version is simulated with a random value
		int newVersion = (int) (Math.random() * 4);
		System.out.println("localRuleVersion:" + oldVersion + " netWorkVersion:" + newVersion);
		int releaseFlg = 1;
		if (newVersion != 0) {
			if (oldVersion != newVersion) {
				SharedPreferences.Editor editor = mRuleShare.edit();
				editor.putInt("appRuleVer", newVersion);
				editor.commit();
				newVersion = 2;
			} else {
				if (mRuleShare.getBoolean("appchk", false)) {
					newVersion = 1;
				} else {
					newVersion = 2;
				}
			}
		}

		System.out.println("-----testGetVersion()------------" + newVersion);
		if (!mRuleShare.getBoolean("appchk", false)) {
			releaseFlg = 2;
		}
		return releaseFlg;
	}

	/**
	 * Passes the key "term_aprroval_flag" and the given id (null from downloadThread) to
	 * HttpDownloader.writeDataToPhone with Util.getMwsPort(), then sets "appchk" to false, after
	 * which testGetVersion returns 2.
	 */
	private void saveRuleState(String id) {
		HttpDownloader httpDLoader = new HttpDownloader();
		httpDLoader.writeDataToPhone("term_aprroval_flag", id, Util.getMwsPort());
		
		SharedPreferences.Editor editor = mRuleShare.edit();
		editor.putBoolean("appchk", false);
		editor.commit();
	}
	
	/**
	 * On SDK 14 and above opens AppStartRuleActivity with "isFromMain", bringing an existing
	 * instance forward with FLAG_ACTIVITY_REORDER_TO_FRONT; below 14 this activity only finishes.
	 * Called from downloadThread.
	 */
	private void jumpToRuleStartAct() {
		System.out.println("-------jumpToRuleStartAct--------");
		
		if (Util.getSDKVersionNumber() >= 14) {
			Intent intent = new Intent(MainActivity.this, AppStartRuleActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromMain", true);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Same pattern as jumpToRuleStartAct, for RuleClickNoActivity.
	 */
	private void jumpToRuleClickNoAct() {
		if (Util.getSDKVersionNumber() >= 14) {
			Intent intent = new Intent(MainActivity.this, RuleClickNoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromMain", true);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Builds the UI once, on the first MSG_INIT_SUCCESS: sensor, touch interception, arrows and
	 * their margins, the drag edge zones, the update notice, then initGridRL and initAppWin.
	 * orderingButton and the clock views must already be set by onCreate, and initGridRL must run
	 * before initAppWin because it creates appIconList.
	 */
	private void initUI() { 

		initSensor();

		flipper = (GestureView) mainView.findViewById(R.id.desktop_flipper);
		View touchLayout = mainView.findViewById(R.id.touchLayout);
		// Setting a listener makes touchLayout clickable, so taps that reach it are consumed there
		// even though nothing runs.
		touchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Every touch on the flipper passes here first. downX and downY are updated for every
		// action, zoomIcon gives press feedback, then sort mode hands the event to sort() and
		// normal mode to the GestureDetector; an event either of them consumes returns before the
		// code below.
		flipper.setDispatchTouchEvent(new InterceptTouchEvent() {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				downX = ev.getX();
				downY = ev.getY();
				int action = ev.getAction();

				zoomIcon(ev);

				if (isSorting) {
					if (sort(ev)) {
						return true;
					}

				} else {
					if (detector.onTouchEvent(ev)) {
						AppMgrLog.d(TAG, "detector true");
						return true;
					}
				}

				// The down time seeds tempTime so the first onScroll speed is measured from the
				// press.
				if (action == MotionEvent.ACTION_DOWN) {
					tempTime = ev.getDownTime();
				}

				// On release, a half-finished scroll is completed in the direction of the last
				// step, unless a turn is already animating. actionFoward is reset so clicks are
				// accepted again.
				if (action == MotionEvent.ACTION_UP) {
					if (isAnimatRun) {
						return true;
					}

					if (actionFoward == PREV_PAGE) {
						showPrevPage();
						AppMgrLog.d(TAG, "PREV_PAGE animation end");
					}
					if (actionFoward == NEXT_PAGE) {
						showNextPage();
						AppMgrLog.d(TAG, "NEXT_PAGE animation end");
					}
					actionFoward = 0;
				}

				// Reached by events no handler consumed, such as down; scroll moves consumed by
				// the detector keep adding to totalDistance, so the 20 dp threshold counts from
				// the last such event.
				totalDistance = 0.0f;
				return false;
			}
		});

		leftBtn = (ImageView) mainView.findViewById(R.id.prev);
		// Ignored during a drop animation; otherwise turns back one page.
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSortAnimation) {
					return;
				}

				showPrevPage();
			}
		});
		RelativeLayout.LayoutParams leftBtnLayoutParams = (RelativeLayout.LayoutParams) leftBtn.getLayoutParams();

		// Arrow margins scale with the screen in dp: with wwdp 1024 and hhdp 600 the side margin
		// is (1024 − 484) × 3 / 14 ≈ 115.7 dp and the top margin (600 − 42) × 115 / 278 ≈ 230.8
		// dp. The right arrow mirrors this below.
		float btnLeftMargin = (wwdp - 484) * 3 / 14;
		float btnTopMargin = (hhdp - 42) * 115 / 278;
		leftBtnLayoutParams.setMargins(dip2px(btnLeftMargin), dip2px(btnTopMargin), dip2px(0), dip2px(0));
		leftBtn.setLayoutParams(leftBtnLayoutParams);

		rightBtn = (ImageView) mainView.findViewById(R.id.next);
		// Leaves sort mode: restores the grid flipper and the clock, hides the bar and re-enables
		// the notice icon. Ignored while a drop animation runs or a drag is live, so sort mode
		// cannot end under an active drag.
		orderingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSortAnimation || dragImageView != null) {
					return;
				}

				sortMainViewFlipper.showNext();
				isOrdering.setVisibility(View.INVISIBLE);

				noticeIcon.setClickable(true);

				clockText.setVisibility(View.VISIBLE);
				clockText1.setVisibility(View.VISIBLE);

				isSorting = false;

			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSortAnimation) {
					return;
				}

				showNextPage();
			}
		});

		RelativeLayout.LayoutParams rightBtnLayoutParams = (RelativeLayout.LayoutParams) rightBtn.getLayoutParams();

		float dragRightMargin = (wwdp - 484) * 3 / 14;
		float dragTopMargin = (hhdp - 42) * 115 / 278;

		// The edge zones, in px, span the arrow height and reach 42 dp past the arrow margin on
		// each side: with wwdp 1024, dragLeft ≈ 157.7 dp and dragRight ≈ 866.3 dp, with dragTop ≈
		// 230.8 dp and dragBom ≈ 272.8 dp. sort() arms the page timers inside them.
		dragTop = dip2px(dragTopMargin);
		dragBom = dip2px(dragTopMargin + 42);
		dragRight = dip2px(wwdp - dragRightMargin - 42);
		dragLeft = dip2px(dragRightMargin + 42);

		rightBtnLayoutParams.setMargins(dip2px(0), dip2px(dragTopMargin), dip2px(dragRightMargin), dip2px(0));
		rightBtn.setLayoutParams(rightBtnLayoutParams);

		updateDialog = new AlertDialog.Builder(this).setMessage(mContext.getString(R.string.main_update_info)).setCancelable(false).setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateDialog.dismiss();
			}
		}).create();

		// The notice icon opens updateDialog and is visible only when AppMgrContext reports a new
		// version.
		noticeIcon = (ImageView) mainView.findViewById(R.id.notice_icon);
		noticeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateDialog.show();
			}
		});

		if (AppMgrContext.isHasNewVersion()) {
			noticeIcon.setVisibility(View.VISIBLE);
		} else {
			noticeIcon.setVisibility(View.INVISIBLE);
		}

		initGridRL();

		initAppWin(flipper);

	}

	/**
	 * Inflates sort_view_new into the flipper and positions, in px, the eight cells, three
	 * horizontal and five vertical guide lines, and the ten insertion markers in selectLine.
	 * iconLocationArray records each cell's top-left margin and is the coordinate base for
	 * getIconIndex, dropIconIndex and the sort animations, so it must match the margins set here.
	 */
	void initGridRL() {

		ViewGroup main = (ViewGroup) getLayoutInflater().inflate(R.layout.sort_view_new, null);
		main.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		flipper.addView(main);
		ViewGroup rlMain = main;

		// relativeSpaceH becomes the first row's top margin and relativeSpace the first column's
		// left margin: with hhdp 600 and wwdp 1024 they are 21 × 406 / 63 ≈ 135.3 dp and 4 × 540 /
		// 14 + 42 ≈ 196.3 dp before conversion to px.
		float relativeSpaceH = 21.0f * (hhdp - 194.0f) / 63.0f;
		float relativeSpace = 4.0f * (wwdp - 484) / 14.0f;

		relativeSpaceH = Util.dip2px(relativeSpaceH, mContext);
		relativeSpace = Util.dip2px(relativeSpace + 42, mContext);

		// Nine cell ids, but the loop places only the first NUM_ICON_PER_PAGE; iconRL8 is kept
		// apart as tempAppIconRL, the spare cell that receives a dropped icon.
		int[] allIcons = { R.id.iconRL0, R.id.iconRL1, R.id.iconRL2, R.id.iconRL3, R.id.iconRL4, R.id.iconRL5, R.id.iconRL6, R.id.iconRL7, R.id.iconRL8 };

		int[] horizon = { R.id.horizon0, R.id.horizon1, R.id.horizon2 };

		int[] vertical = { R.id.vertical0, R.id.vertical1, R.id.vertical2, R.id.vertical3, R.id.vertical4 };

		int[] selectLineIds = { R.id.viewFlipperSelect0, R.id.viewFlipperSelect1, R.id.viewFlipperSelect2, R.id.viewFlipperSelect3, R.id.viewFlipperSelect4, R.id.viewFlipperSelect5, R.id.viewFlipperSelect6, R.id.viewFlipperSelect7,
				R.id.viewFlipperSelect8, R.id.viewFlipperSelect9 };

		appIconList = new ArrayList<RelativeLayout>();

		for (int i = 0; i < NUM_ICON_PER_PAGE; i++) {
			RelativeLayout appLL;
			appLL = (RelativeLayout) rlMain.findViewById(allIcons[i]);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) appLL.getLayoutParams();

			// Column pitch: with wwdp 1024 it is 2 × 540 / 14 + 100 ≈ 177.1 dp. Cells 0–3 form the
			// top row and 4–7 the bottom row, which sits 97 + 5 × 406 / 63 ≈ 129.2 dp lower when
			// hhdp is 600.
			float iconw = 2.0f * (wwdp - 484) / 14.0f + 100.0f;
			iconw = Util.dip2px(iconw, this);

			int left = i % 4;
			float leftTmp = left * iconw + relativeSpace;

			float top = 0.0f;
			if (i < 4) {
				top = relativeSpaceH;

			} else {
				top = relativeSpaceH + Util.dip2px(97.0f + 5.0f * (hhdp - 194.0f) / 63.0f, this);
			}

			lp.setMargins((int) (leftTmp), (int) top, 0, 0);
			appLL.setLayoutParams(lp);

			appIconList.add(appLL);

			IconLocation il = new IconLocation(leftTmp, top);
			iconLocationArray[i] = il;
		}

		sortMainViewFlipper = (ViewFlipper) rlMain.findViewById(R.id.sortViewFlipper);
		sortMainViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		sortMainViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

		RelativeLayout horizonLL;
		horizonLL = (RelativeLayout) rlMain.findViewById(R.id.rLSort);

		// The horizontal lines start 15 dp plus (wwdp − 484) / 14 dp left of the first cell, and
		// their width subtracts that margin twice from the screen width so they are centred.
		float rLSortLeftMargin = iconLocationArray[0].x - Util.dip2px(15.0f + (wwdp - 484) / 14, this);

		float left = (3.0f * (wwdp - 484) / 14.0f) + 42;
		left = Util.dip2px(left, this);

		for (int i = 0; i < horizon.length; i++) {
			ImageView ii;
			ii = (ImageView) horizonLL.findViewById(horizon[i]);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ii.getLayoutParams();
			float topMargin = 0.0f;

			switch (i) {
			case 0:
				topMargin = relativeSpaceH - Util.dip2px(10, this);
				break;
			case 1:
				topMargin = iconLocationArray[4].y - Util.dip2px(10, this);
				break;
			case 2:
				topMargin = iconLocationArray[4].y + Util.dip2px(96, this);
				break;
			}
			lp.setMargins((int) (rLSortLeftMargin), (int) topMargin, 0, 0);

			lp.width = (int) (Util.dip2px(wwdp, this) - rLSortLeftMargin * 2);

			ii.setLayoutParams(lp);
		}

		// locationTmp holds the ten marker positions: entries 0–4 are the five column gaps of the
		// top row and 5–9 the same gaps in the bottom row, each 9 dp left of its vertical line and
		// 23 dp above its row.
		IconLocation[] locationTmp = new IconLocation[10];
		for (int i = 0; i < vertical.length; i++) {
			ImageView ii;
			ii = (ImageView) horizonLL.findViewById(vertical[i]);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ii.getLayoutParams();

			float topMargin = 0.0f;
			topMargin = iconLocationArray[0].y - Util.dip2px(20.0f, this);

			float iconw = 2.0f * (wwdp - 484) / 14.0f + 100.0f;
			float leftRD = i * iconw - 5.0f;
			leftRD = Util.dip2px(leftRD, this);

			float leftTmp = left + leftRD;
			lp.setMargins((int) leftTmp, (int) topMargin, 0, 0);

			lp.height = (int) (iconLocationArray[4].y - iconLocationArray[0].y + Util.dip2px(80.0f + 56.0f, this));

			ii.setLayoutParams(lp);

			int horizontalX1 = (int) (leftTmp - Util.dip2px(9.0f, this));
			int horizontalY1 = (int) (iconLocationArray[0].y - Util.dip2px(23, this));
			int horizontalY2 = (int) (iconLocationArray[4].y - Util.dip2px(23, this));

			IconLocation ilTmp1 = new IconLocation(horizontalX1, horizontalY1);
			IconLocation ilTmp2 = new IconLocation(horizontalX1, horizontalY2);

			locationTmp[i] = ilTmp1;
			locationTmp[i + 5] = ilTmp2;
		}

		// Markers 0–4 get height b1 and markers 5–9 height b2 (142 dp). selectLine keeps the order
		// of locationTmp, which is what selectWhichIcon indexes.
		int b1 = (int) (Util.dip2px(36, this) + iconLocationArray[4].y - iconLocationArray[0].y);
		int b2 = Util.dip2px(142, this);

		for (int i = 0; i < selectLineIds.length; i++) {
			ViewFlipper fpTmp;
			fpTmp = (ViewFlipper) horizonLL.findViewById(selectLineIds[i]);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fpTmp.getLayoutParams();

			int x = (int) (locationTmp[i].x);
			int y = (int) (locationTmp[i].y);

			if (i <= 4) {
				lp.height = b1;
			} else {
				lp.height = b2;
			}
			lp.setMargins(x, y, 0, 0);

			fpTmp.setLayoutParams(lp);

			fpTmp.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			fpTmp.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

			selectLine[i] = fpTmp;
		}

		// tempAppIconRL is the spare cell placed at the drop point; tempAppIconRL4Copy is bound to
		// the dragged app only so startDrag can render its bitmap.
		tempAppIconRL = (RelativeLayout) rlMain.findViewById(R.id.iconRL8);
		tempAppIconRL4Copy = (RelativeLayout) rlMain.findViewById(R.id.iconRL4Copy);
	}

	public int dip2px(float dip) {
		return Util.dip2px(dip, mContext);
	}

	public float px2dip(int px) {
		return Util.px2dip(px, mContext);
	}

	/**
	 * Prepares the window without building the grid: registers the package receiver, reads
	 * "isFromAppRule", measures the screen, inflates main_view, sets the background and starts the
	 * clock. initUI waits for MSG_INIT_SUCCESS, which comes from the service callback or
	 * downloadThread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = MainActivity.this;

		initBroadCast();
		mainHandler.obtainMessage(12, "MainActivity onCreate()").sendToTarget();
		
		if (Util.getSDKVersionNumber() >= 14) {
			setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) 
			isStartedByRule = bundle.getBoolean("isFromAppRule");

		mainActivityAppHash = new HashMap<String, Drawable>();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		// Width is made the longer side so wwdp and the layout formulas get the same numbers
		// whichever orientation the activity starts in.
		if (screenWidth < screenHeight) {
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}

		wwdp = px2dip(screenWidth);
		hhdp = px2dip(screenHeight);

		float desity = displayMetrics.density;
		float densityDpi = displayMetrics.densityDpi;
		float xdpi = displayMetrics.xdpi;
		float ydpi = displayMetrics.ydpi;

		AppMgrLog.d(TAG, "OnCreate desity:" + desity + "densityDpi" + densityDpi + " xdpi:" + xdpi + " ydpi:" + ydpi);
		AppMgrLog.d(TAG, "screenWidth: " + screenWidth + "  height" + screenHeight);

		// Only onScroll in myGestureListener does work; the detector is fed from the flipper
		// interceptor when not sorting.
		detector = new GestureDetector(new myGestureListener());

		AppMgrContext.setCurrentActivity(MainActivity.this);

		mainView = (View) getLayoutInflater().inflate(R.layout.main_view, null);

		setupBackGround();

		isOrdering = (RelativeLayout) mainView.findViewById(R.id.bottom_order_bar);
		orderingButton = (Button) mainView.findViewById(R.id.orderingButton);

		clockText = (TextView) mainView.findViewById(R.id.clock_tx);
		clockText1 = (TextView) mainView.findViewById(R.id.clock_tx1);

		mainHandler.sendEmptyMessage(MSG_UPDATE_CLOCK);

		topWarnTextView = (TextView) mainView.findViewById(R.id.currentPage_more_four);

		setContentView(mainView);

		isFirst = true;
	}

	/**
	 * Before the grid exists, onResume only clears isFirst and the TOP flag. Afterwards it
	 * re-registers the sensor, closes a leftover long-click dialog, applies a changed background,
	 * rebuilds the grid for a changed TOP list or a package change seen in the background, and
	 * starts a worker thread for the rule and policy checks.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppMgrLog.d(TAG, "onResume ....");

		isOnForground = true;

		if (!isUIInit) {
			if (isFirst) {


				isFirst = false;
			}

			AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = false;
			return;
		}

		if (sensorMgr != null && sel != null && sensor != null) {
			sensorMgr.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		if (longClickDialog != null) {
			longClickDialog.dismiss();
		}

		if (AppMgrContext.isBackgroundChaned()) {
			AppMgrLog.d(TAG, "Changing background.");
			setupBackGround();
			AppMgrContext.setBackgroundChaned(false);
		}

		// Both rebuilds go through initAppWin, which returns the grid to page 1.
		if (AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG]) {
			AppMgrLog.d(TAG, "Updating TOP list.");
			initAppWin(flipper);

			AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = false;
			isRefresh = false;
		}

		if (isRefresh) {
			AppMgrContext.getAppListManager().initInstalledAppList();
			AppMgrContext.getAppListManager().initRecommendAppList();
			initAppWin(flipper);
			AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = true;
			isRefresh = false;
		}

		// The worker calls chkRuleState and chkPolicyTime off the UI thread. After onNewIntent
		// sets isFirst, the next resume skips these checks once.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				if (isFirst) {
					isFirst = false;
					return;
				}

				// When chkRuleState() reports false or chkPolicyTime() reports true, a reload
				// starts only if none is running and a first load has finished; in every case the
				// voice setup below is skipped.
				if (!chkRuleState() || chkPolicyTime()) {
					if (!isLoading) {
						if (isPolicyInit) {
							mainHandler.sendEmptyMessage(MSG_SHOW_LOADINGDIA);
							Thread thread = new Thread(downloadThread);
							thread.start();
						}
					}
					return;
				}

				// Without isExistVoice() nothing more happens; otherwise the same port setup as in
				// downloadThread runs, with false as the last argument of InitMwsThread.
				HardwareInfo hardwareInfo = AppMgrContext.getHardwareInfo();
				AppListManager applistManager = AppMgrContext.getAppListManager();
				if (!applistManager.isExistVoice()) {
					return;
				}
				applistManager.setmMwsInfo(InitMwsThread(mContext, hardwareInfo.getId(), Util.getMwsPort(),false));
				initNoDisplay(Util.getMwsPort());
				initVoiceValue(Util.getMwsPort());
				
				// While not connected, checkToAppDelay() can open AppDelayActivity with the
				// invoice_* values as extras.
				if (!isConnected) {
					if (checkToAppDelay()) {
						Intent intent = new Intent(mContext, AppDelayActivity.class);
						intent.putExtra("appname", invoice_app_name);
						intent.putExtra("itemname", invoice_item_name);
						intent.putExtra("itemid", invoice_item_id);
						startActivity(intent);
					}
				}

			}
		});
		thread.start();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so package changes are heard while
	 * paused too. The "package" data scheme is needed because these broadcasts carry a package
	 * URI.
	 */
	void initBroadCast() {
		appStateReceiver = new AppStateReceiver();
		IntentFilter appStateFilter = new IntentFilter();
		appStateFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		appStateFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appStateFilter.addDataScheme("package");
		registerReceiver(appStateReceiver, appStateFilter);
	}

	public class AppStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppMgrLog.d(TAG, action);

			if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED)) {

				// In the background, or before the grid is built, only isRefresh is set, and onResume rebuilds the grid.
				if (isOnForground && isUIInit) {
					// The lists are reread before initAppWin, which moves the grid back to page 1.
					AppMgrContext.getAppListManager().initInstalledAppList();
					AppMgrContext.getAppListManager().initRecommendAppList();
					initAppWin(flipper);
					AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = true;
					isRefresh = false;
				} else {
					isRefresh = true;
				}
			}
		}

	}

	/**
	 * Replaces any previous accelerometer listener with a new one and registers it only while in
	 * the foreground; onResume and onPause register and unregister it afterwards. initUI and the
	 * download-failure paths both call this, so the old sel is unregistered first.
	 */
	protected void initSensor() {

		if (sensorMgr != null && sel != null) {
			sensorMgr.unregisterListener(sel);
		}

		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sel = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// The accelerometer is ignored while connected.
				if (isConnected) {
					return;
				}

				// An x reading below −6.3 or above 6.3 m/s² picks reverse or normal landscape;
				// reverse landscape is skipped below SDK 10. On SDK 14 and above, a switch between
				// the two orientations first sends the release event with (0, 0).
				if (event.values[0] < -6.3) {

					if (Util.getSDKVersionNumber() < 10) {
						return;
					}

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

					if (Util.getSDKVersionNumber() >= 14) {
						if (screenDirection != -1 && screenDirection != 8) {
							selleviaReleaseEvent(0.0f, 0.0f);
						}
						screenDirection = 8;
					}
				}
				if (event.values[0] > 6.3) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if (Util.getSDKVersionNumber() >= 14) {
						if (screenDirection != -1 && screenDirection != 0) {
							selleviaReleaseEvent(0.0f, 0.0f);
						}

						screenDirection = 0;
					}
				}

				// A y reading above 8 posts MSG_JUMP_TO_APP_LIST for each such event until
				// jumpToAppList unregisters the listener.
				if (event.values[1] > 8.0f) {
					mainHandler.sendEmptyMessage(MSG_JUMP_TO_APP_LIST);

				}

			}
		};

		if (isOnForground) {
			sensorMgr.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Counts pages, binds page 1 to the cells and rebuilds the indicators. While connected with
	 * four or more pages only three indicators are made. With pageCount 0, currentPage keeps its
	 * old value and no indicator exists.
	 */
	public void initAppWin(GestureView view) {

		pageCount = initAppListPage();
		updateIconLayout(1);

		if (isConnected && (pageCount >= 4)) {
			initPageIndicator(3);
		} else {
			initPageIndicator(pageCount);
		}

		// initPageIndicator builds a list only for two or more pages, so the first indicator is
		// flipped only then.
		if (pageCount >= 2) {
			pageIndicatorList.get(0).showNext();
		}

		if (pageCount > 0) {
			currentPage = 1;
		}

		leftBtn.setVisibility(View.INVISIBLE);

		if (pageCount <= 1) {
			rightBtn.setVisibility(View.INVISIBLE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns ceil(size / 8) capped at NUM_MAX_PAGE: 19 apps give 2 + 1 = 3 pages, 80 or more give
	 * 10. It also shows installDialog for a null or empty landscape list and dismisses it
	 * otherwise; without an AppListManager it returns 0 and leaves the dialog alone.
	 */
	private int initAppListPage() {

		int appItemListSize = 0;

		AppListManager appListManager = AppMgrContext.getAppListManager();

		if (appListManager == null) {
			AppMgrLog.d(TAG, "applistManager is null");
			return 0;
		}

		List<AppInfo> landscapeAppList = AppMgrContext.getAppListManager().getLandscapeAppList();


		if (installDialog == null) {
			installDialog = new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.main_install_recommend)).setCancelable(false).create();
		}

		if ((landscapeAppList == null) || (landscapeAppList.size() == 0)) {
			installDialog.show();
		} else {
			if ((installDialog != null) && installDialog.isShowing()) {
				installDialog.dismiss();
			}
		}

		if ((landscapeAppList == null) || (landscapeAppList.size() == 0)) {
			return appItemListSize;
		}

		if (landscapeAppList.size() < NUM_MAX_ICON) {
			appItemListSize = landscapeAppList.size() / NUM_ICON_PER_PAGE + ((landscapeAppList.size() % NUM_ICON_PER_PAGE > 0) ? 1 : 0);
		} else {
			appItemListSize = NUM_MAX_PAGE;
		}

		pageCount = appItemListSize;
		return appItemListSize;

	}

	/**
	 * Binds 1-based page `page` to the eight cells: cell i gets app (page − 1) × 8 + i, and cells
	 * past the end get a null tag and are drawn empty. Page 2 with 11 apps binds apps 8–10 to
	 * cells 0–2 and empties cells 3–7.
	 */
	private void updateIconLayout(int page) {
		if (page <= 0 || page > NUM_MAX_PAGE) {
			return;
		}

		List<AppInfo> landscapeAppList = AppMgrContext.getAppListManager().getLandscapeAppList();

		if (landscapeAppList == null) {
			return;
		}

		int startPosition = (page - 1) * NUM_ICON_PER_PAGE;
		for (int i = 0; i < NUM_ICON_PER_PAGE; i++) {
			int index = startPosition + i;

			if (index >= landscapeAppList.size()) {
				RelativeLayout appLL = appIconList.get(i);
				appLL.setTag(null);

				setIconEvent(appLL);
				continue;
			}

			AppInfo appInfo = landscapeAppList.get(index);
			RelativeLayout appLL = appIconList.get(i);

			appLL.setTag(appInfo);

			appLL.setVisibility(View.VISIBLE);

			setIconEvent(appLL);
		}
	}

	/**
	 * Draws one cell from its AppInfo tag and attaches listeners. A null tag, or the app carried
	 * by dragImageView, gives an empty 80 dp cell with clicks off. Otherwise the icon comes from
	 * mainActivityAppHash or the PackageManager; while isCarRuning, apps whose isRestriction() is
	 * false are grayed with alpha 255 × 2 / 5 = 102.
	 */
	private void setIconEvent(final RelativeLayout appLL) {

		AppInfo appInfo = (AppInfo) appLL.getTag();

		if (dragImageView != null && appInfo != null && ((AppInfo) dragImageView.getTag()).getSplit0PackageName().equals(appInfo.getSplit0PackageName())) {
			appInfo = null;
		}
		
		if (appInfo == null) {

			ImageView appImage = (ImageView) appLL.getChildAt(0);
			TextView appName = (TextView) appLL.getChildAt(1);

			ImageView appTag = (ImageView) appLL.getChildAt(2);

			ViewGroup.LayoutParams layoutParams = appImage.getLayoutParams();
			layoutParams.width = dip2px(80);
			layoutParams.height = dip2px(80);
			appImage.setLayoutParams(layoutParams);

			appImage.setImageDrawable(null);
			appName.setText("");
			appTag.setImageDrawable(null);
			appName.setTextColor(Color.argb(255, 255, 255, 255));
			appLL.setClickable(false);
			appLL.setLongClickable(false);

		} else {

			String pname = appInfo.getSplit0PackageName();

			ImageView appImage = (ImageView) appLL.getChildAt(0);
			TextView appName = (TextView) appLL.getChildAt(1);
			ImageView appTag = (ImageView) appLL.getChildAt(2);

			Drawable drawable = null;
			// A missing package leaves drawable null and nothing cached, so the lookup is tried
			// again on the next redraw.
			if (mainActivityAppHash.get(pname) != null) {
				drawable = mainActivityAppHash.get(appInfo.getSplit0PackageName());
			} else {

				try {

					drawable = getPackageManager().getApplicationIcon(appInfo.getSplit0PackageName());

					if (drawable != null) {
						mainActivityAppHash.put(pname, drawable);
					}

				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
			}

			if (isCarRuning && !appInfo.isRestriction()) {

				appImage.setImageBitmap(Util.toGray(drawable));
				appImage.getDrawable().setAlpha(255 * 2 / 5);

				if (appInfo.isNew()) {
					appTag.setImageResource(R.drawable.appmgr_tag_new);

				} else {
					appTag.setImageDrawable(null);
				}

				appName.setText(appInfo.getName());
				appName.setShadowLayer(0, 0, 0, 0);
				appName.setTextColor(Color.argb(255 * 2 / 5, 255, 255, 255));
				appLL.setClickable(false);
				appLL.setLongClickable(false);

			} else {

				appImage.setImageDrawable(drawable);
				appName.setText(appInfo.getName());

				if (appInfo.isNew()) {
					appTag.setImageResource(R.drawable.appmgr_tag_new);

				} else {
					appTag.setImageDrawable(null);
				}

				appName.setShadowLayer(2, 0, 1, Color.argb(255, 0, 0, 0));
				appName.setTextColor(Color.argb(255, 255, 255, 255));
				appLL.setClickable(true);
				appLL.setLongClickable(true);
			}

			// setOnClickListener and setOnLongClickListener make the cell clickable again, so the
			// grayed branch depends on the isCarRuning checks inside the listeners. The listeners
			// read the tag at event time, which keeps them correct after cells are rebound or
			// reordered.
			appLL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					AppInfo appInfo = (AppInfo) v.getTag();

					if (appInfo == null) {
						return;
					}

					if (isSorting) {
						return;
					}

					if (actionFoward != 0) {
						return;
					}

					if (isCarRuning && !appInfo.isRestriction()) {
						return;
					}
					String packname = appInfo.getSplit0PackageName();
					PackageManager pm = getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(packname);
					if (intent == null) {
						AppMgrLog.d(TAG, "can not get intent: " + packname);
						// The '#' in app_not_install_app is replaced with the package name.
						Toast.makeText(MainActivity.this, mContext.getString(R.string.app_not_install_app).replace("#", packname), Toast.LENGTH_LONG).show();
						return;
					}

					AppMgrLog.d(TAG, "init app: " + packname);
					// launchAppInfo receives the full package name before the launch intent
					// starts.
					launchAppInfo(appInfo.getFullPackageName(), true);

					startActivity(intent);

				}
			});

			// A long press enters sort mode and lifts the pressed icon. It is refused while
			// sorting, scrolling or animating, on an empty cell and on a grayed app; while
			// connected it only shows a dialog, whose OK also shrinks the pressed icon.
			appLL.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					if (isSorting) {
						System.out.println("--------onLongClick-isSorting----" + isSorting);
						return true;
					}

					if (actionFoward != 0) {
						System.out.println("--------onLongClick-actionFoward----" + actionFoward);
						return true;
					}

					if (isAnimatRun) {
						System.out.println("--------onLongClick-isAnimatRun----" + isAnimatRun);
						return false;
					}

					AppInfo appInfo = (AppInfo) v.getTag();

					if (appInfo == null) {
						System.out.println("--------onLongClick-appInfo == null----");
						return false;
					}

					if (isCarRuning && !appInfo.isRestriction()) {
						return false;
					}

					if (isConnected) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						longClickDialog = builder.setMessage(mContext.getString(R.string.main_long_click_dlg)).setCancelable(false).setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								longClickDialog.dismiss();

								if (pressIconIndex != -1 && isConnected) {
									zoomOut(pressIconIndex);
									pressIconIndex = -1;
								}
							}
						}).create();
						longClickDialog.show();

						return true;
					}

					// The grid flipper switches to its sort look first; the start cell comes from
					// downX/downY as written by the interceptor.
					sortMainViewFlipper.showNext();

					if (!isSorting) {

						isOrdering.setVisibility(View.VISIBLE);

						noticeIcon.setClickable(false);

						clockText.setVisibility(View.INVISIBLE);
						clockText1.setVisibility(View.INVISIBLE);

						isSorting = true;

						if (dragImageView == null) {
							fromIconIndex = getIconIndex((int) downX, (int) downY);

							// A press off the cells or on a cell past the end of the list leaves
							// sort mode on without a drag.
							if (fromIconIndex == -1) {
								return false;
							}

							fromAppIndex = (currentPage - 1) * NUM_ICON_PER_PAGE + fromIconIndex;

							if (fromAppIndex >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
								return false;
							}

							startDrag((int) downX, (int) downY, fromIconIndex);
						} else {
							stopDrag();
						}
					}
					return true;
				}
			});

		}

	}

	/**
	 * Sets the row's bottom margin (hhdp 600 gives 53 × 587 / 307 ≈ 101.3 dp), removes old
	 * indicators and, for two or more pages, inflates one page_icon flipper per page into a new
	 * pageIndicatorList. Below two pages the previous list object stays, so callers flip
	 * indicators only when pageCount ≥ 2.
	 */
	private void initPageIndicator(int pageCount) {

		LinearLayout pageShowLayout = (LinearLayout) mainView.findViewById(R.id.page_show);

		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) pageShowLayout.getLayoutParams();

		float relativeSpace = 53 * (hhdp - 13) / 307f;

		para.setMargins(dip2px(0), dip2px(0), dip2px(0), dip2px(relativeSpace));
		pageShowLayout.setLayoutParams(para);

		pageShowLayout.removeAllViews();

		if (pageCount < 2) {
			return;
		}

		pageIndicatorList = new ArrayList<ViewFlipper>();
		for (int i = 0; i < pageCount; i++) {
			ViewFlipper pageIndicator;
			pageIndicator = (ViewFlipper) getLayoutInflater().inflate(R.layout.page_icon, null);
			pageIndicatorList.add(pageIndicator);
			pageShowLayout.addView(pageIndicator);

			LinearLayout.LayoutParams lineParam = (LinearLayout.LayoutParams) pageIndicator.getLayoutParams();
			lineParam.setMargins(dip2px(2), dip2px(0), dip2px(2), dip2px(0));
			pageIndicator.setLayoutParams(lineParam);
		}
	}

	/**
	 * The arrow stays pressed until nextPage, indicatorControl or an end listener clears it.
	 * Nothing turns while an animation runs or with fewer than two pages.
	 */
	private void showNextPage() {
		rightBtn.setPressed(true);
		if (isAnimatRun) {
			return;
		}

		if (pageCount < 2) {
			return;
		}

		nextPage();
	}

	private void showPrevPage() {
		leftBtn.setPressed(true);
		if (isAnimatRun) {
			return;
		}

		if (pageCount <= 1) {
			return;
		}

		lastPage();
	}

	/**
	 * Moves currentPage by one and keeps indicators, arrows and warning text in step. Forward
	 * flips the old indicator back with showPrevious, raises currentPage and flips the new one;
	 * the right arrow hides on the last page or on page 3 while connected. Backward mirrors this.
	 * topWarnTextView shows from page 4. Clearing isDragPrev and isDragNext lets the edge timers
	 * fire again.
	 */
	private void indicatorControl(int direction) {

		if (direction == NEXT_PAGE) {
			pageIndicatorList.get(currentPage - 1).showPrevious();
			currentPage++;
			pageIndicatorList.get(currentPage - 1).showNext();

			if (isConnected && currentPage == 3) {
				rightBtn.setVisibility(View.INVISIBLE);
				AppMgrLog.d(TAG, "last page" + rightBtn.getVisibility());
			}

			if (currentPage == pageCount) {
				rightBtn.setVisibility(View.INVISIBLE);
				AppMgrLog.d(TAG, "last page" + rightBtn.getVisibility());
			}

			if (leftBtn.getVisibility() == View.INVISIBLE) {
				AppMgrLog.d(TAG, "prev invisibal" + leftBtn.getVisibility());
				leftBtn.setVisibility(View.VISIBLE);
			}

			if (currentPage <= 3) {
				topWarnTextView.setVisibility(View.INVISIBLE);
			} else {
				topWarnTextView.setVisibility(View.VISIBLE);
			}

		} else {
			pageIndicatorList.get(currentPage - 1).showNext();
			currentPage--;
			pageIndicatorList.get(currentPage - 1).showNext();

			if (currentPage == 1) {
				leftBtn.setVisibility(View.INVISIBLE);
			}

			if (rightBtn.getVisibility() == View.INVISIBLE) {
				AppMgrLog.d(TAG, "next invisiable" + rightBtn.getVisibility());
				rightBtn.setVisibility(View.VISIBLE);
			}

			if (currentPage <= 3) {
				topWarnTextView.setVisibility(View.INVISIBLE);
			} else {
				topWarnTextView.setVisibility(View.VISIBLE);
			}
		}

		rightBtn.setPressed(false);
		leftBtn.setPressed(false);
		isDragPrev = false;
		isDragNext = false;
	}

	/**
	 * Recycles the previous bitmap before loading the next from ConfigFileManager; when none is
	 * returned the layout background is not replaced.
	 */
	private void setupBackGround() {

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}

		backgroundBitmap = ConfigFileManager.getBackgroundImg();
		if (backgroundBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(backgroundBitmap);

			RelativeLayout rlbackground = (RelativeLayout) mainView.findViewById(R.id.rlbackground);
			rlbackground.setBackgroundDrawable(bd);
		}
	}

	/**
	 * Ends the drag, the release state and any pressed icon and stops the sensor before leaving.
	 * Without a stored policy_info.xml it opens NetWorkErrorActivity and finishes, on SDK 14 and
	 * above only; otherwise it brings AppListNewActivity (SDK 14+) or AppListActivity to the front
	 * and registers a runnable with ExceptionApplication that calls Util.viewUsageStatsDialog.
	 */
	private void jumpToAppList() {

		stopDrag();

		if (Util.getSDKVersionNumber() >= 14) {
			selleviaReleaseEvent(0.0f, 0.0f);
		}

		if (pressIconIndex != -1) {
			zoomOut(pressIconIndex);
			pressIconIndex = -1;
		}

		AppMgrLog.d(TAG, "Jump to AppList!!!!!");

		if (sensorMgr != null && sel != null && sensor != null) {
			sensorMgr.unregisterListener(sel, sensor);
		}

		if (!isPolicyExist()) {
			if (Util.getSDKVersionNumber() >= 14) {
				Intent intent = new Intent(mContext, NetWorkErrorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} else {

			Intent mainIntent;
			if (Util.getSDKVersionNumber() >= 14) {
				mainIntent = new Intent(MainActivity.this, AppListNewActivity.class);
			} else {
				mainIntent = new Intent(MainActivity.this, AppListActivity.class);
			}

			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(mainIntent);

			ExceptionApplication.getInstance().setResumedApplicationRunnable(new Runnable() {
				@Override
				public void run() {
					Util.viewUsageStatsDialog(getApplicationContext());
				}
			});
		}
	}

	/**
	 * Redraws the current page so grayed apps follow the car state; during a page animation the
	 * redraw waits in isNeedUpdate for the end listeners.
	 */
	@Override
	public void onCarStateChange(boolean isCarRuning) {
		super.onCarStateChange(isCarRuning);
		this.isCarRuning = isCarRuning;

		if (isUIInit) {
			if (isAnimatRun) {
				isNeedUpdate = true;
			} else {
				updateIconLayout(currentPage);
			}

		}
	}

	/**
	 * With the grid built, a disconnect clears isCarRuning and any long-click dialog; then the
	 * current page is redrawn and indicators rebuilt for all pages, lifting the three-indicator
	 * cap from initAppWin, and the right arrow reappears if pages follow. Before the grid exists,
	 * only isCarRuning is cleared on disconnect.
	 */
	private void onConnected(boolean isSelleviaConnected) {
		
		if (isUIInit) {
			if (!isSelleviaConnected) {
				isCarRuning = false;
				if (longClickDialog != null) {
					longClickDialog.dismiss();
				}
			}

			onCarStateChange(isCarRuning);

			initPageIndicator(pageCount);
			AppMgrLog.d(TAG, "currentPage=" + currentPage);
			if (pageCount >= 2) {
				pageIndicatorList.get(currentPage - 1).showNext();
			}

			if (currentPage < pageCount) {
				rightBtn.setVisibility(View.VISIBLE);
			}


		} else if((!isSelleviaConnected)){
			isCarRuning = false;
		}

	}

	/**
	 * Service-connection callback. getState() returning 3 counts as connected, and isCarRuning
	 * becomes true when getDrivingSts() returns 0. onConnected runs here only when the link was up
	 * and is now down; a changed car state redraws the icons.
	 */
	@Override
	public void onSelleviaServiceConnected() 
	{
		super.onSelleviaServiceConnected();

		boolean isSelleviaConnected = getState() == 3;
		boolean isCarStopped = (getDrivingSts() == 0);
		boolean bCarStateChaned = this.isCarRuning != isCarStopped;
		boolean bCurrentConnect = isConnected;

		isConnected = isSelleviaConnected;
		isCarRuning = isCarStopped;
		if(bCurrentConnect)
		{
			if(isConnected != bCurrentConnect)
				onConnected(isConnected);
		}
		if(bCarStateChaned)
			onCarStateChange(isCarRuning);

		// First load: when connected with no load run yet, downloadThread starts under a progress
		// dialog. Otherwise an existing AppListManager is reused by rereading its lists and
		// posting MSG_INIT_SUCCESS; with none, LoadingActivity replaces this activity.
		if (!isUIInit) 
		{
			if(isConnected && !isLoading && !isPolicyInit)
			{
				isLoading = true;
				loadDialog = ProgressDialog.show(MainActivity.this, "", mContext.getString(R.string.main_download), true, false);
				new Thread(downloadThread).start();
			}
			else if(!isPolicyInit && !isLoading)
			{
				if(AppMgrContext.getAppListManager() == null)
				{
					Intent intent = new Intent(MainActivity.this, LoadingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
					AppMgrContext.getAppListManager().initInstalledAppList();
					AppMgrContext.getAppListManager().initRecommendAppList();
					isPolicyInit = true;
					mainHandler.sendEmptyMessage(MSG_INIT_SUCCESS);
				}
			}

		} else if(getIsS3rd())
		{
			// With the grid built and getIsS3rd() true, the package from getPre3rdApp() is
			// launched again, unless it is null, empty or this app's own package.
			String name = getPre3rdApp();
			if (name == null || name.equals("com.sellevia.android.appmgr") || name.equals("")) {
				return;
			}
			PackageManager pm = getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(name);
			if (intent == null) {
				AppMgrLog.d(TAG, "can not get intent: " + name);
				Toast.makeText(MainActivity.this, mContext.getString(R.string.app_not_install_app).replace("#", name), Toast.LENGTH_LONG).show();
				return;
			}
			launchAppInfo(name, false);
			startActivity(intent);
		}
	}

	/**
	 * isFirst makes the worker of the next onResume skip the rule and policy checks once.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		{
			isFirst = true;
		}
		
		mainHandler.obtainMessage(12, "MainActivity onNewIntent()").sendToTarget();
		super.onNewIntent(intent);
		ExceptionApplication.getInstance().newIntentMainActivity();
	}
	
	/**
	 * Any state other than 3 counts as disconnected, and onConnected runs on every state report.
	 */
	@Override
	public void onCLStateChange(int state) 
	{
		super.onCLStateChange(state);
		boolean isSelleviaConnected = false;
		if (state == 3) 
		{
			isSelleviaConnected = true;
		}

		isConnected = isSelleviaConnected;
		onConnected(isConnected);
	}
	
	/**
	 * Press feedback: on down outside sort mode, the cell under the finger is grown by zoomIn and
	 * remembered in pressIconIndex; up or cancel shrinks it. zoomIn skips empty and grayed cells,
	 * but pressIconIndex is still set, so zoomOut then only rewrites the normal size.
	 */
	private void zoomIcon(MotionEvent event) {

		System.out.println("---------------------" + event.getAction());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (isSorting) {
				System.out.println("------zoomIcon isSorting------");
				return;
			}
			pressIconIndex = getIconIndex((int) event.getX(), (int) event.getY());

			if (pressIconIndex != -1) {
				zoomIn(pressIconIndex);
			} else {
				System.out.println("------zoomIcon pressIconIndex == -1------");
			}
			break;

		case MotionEvent.ACTION_UP:
			if (pressIconIndex != -1) {
				zoomOut(pressIconIndex);
				pressIconIndex = -1;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			if (pressIconIndex != -1) {
				zoomOut(pressIconIndex);
				pressIconIndex = -1;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Grows the icon from 80 dp to 97 dp and moves the badge's left margin from 10 dp to about 2
	 * dp; zoomOut restores both.
	 */
	private void zoomIn(int index) {
		RelativeLayout appLL = appIconList.get(index);

		if (appLL == null) {
			System.out.println("------zoomIn appLL == null------");
			return;
		}

		AppInfo appInfo = (AppInfo) appLL.getTag();

		if (appInfo == null) {
			System.out.println("------zoomIn appInfo == null------");
			return;
		}

		System.out.println(isAnimatRun + "  zoomIn:" + appInfo.getSplit0PackageName() + "  isSortAnimation==" + isSortAnimation);

		if (isCarRuning && !appInfo.isRestriction()) {
			return;
		}

		ImageView appImage = (ImageView) appLL.getChildAt(0);
		ViewGroup.LayoutParams ll1 = appImage.getLayoutParams();
		ll1.width = dip2px(97);
		ll1.height = dip2px(97);
		appImage.setLayoutParams(ll1);

		ImageView ivNew = (ImageView) appLL.getChildAt(2);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivNew.getLayoutParams();
		layoutParams.setMargins(dip2px(2) - 1, 0, 0, 0);
		ivNew.setLayoutParams(layoutParams);
	}

	private void zoomOut(int index) {
		RelativeLayout appLL = appIconList.get(index);

		if (appLL == null) {
			return;
		}

		AppInfo appInfo = (AppInfo) appLL.getTag();

		if (appInfo == null) {
			System.out.println("------zoomOut appInfo == null------");
		} else {
			System.out.println("zoomOut:" + appInfo.getSplit0PackageName());
		}

		ImageView appImage = (ImageView) appLL.getChildAt(0);
		ViewGroup.LayoutParams ll1 = appImage.getLayoutParams();
		ll1.width = dip2px(80);
		ll1.height = dip2px(80);
		appImage.setLayoutParams(ll1);

		ImageView ivNew = (ImageView) appLL.getChildAt(2);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivNew.getLayoutParams();
		layoutParams.setMargins(dip2px(10), 0, 0, 0);
		ivNew.setLayoutParams(layoutParams);
	}

	/**
	 * Touch handling in sort mode. Down starts a drag from the pressed cell if none is live, or
	 * drops the live one; move carries the overlay, arms the edge timers and updates the insertion
	 * marker; up drops. It returns true while a drag is live so the gesture detector cannot turn
	 * pages under it.
	 */
	public boolean sort(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			// Touches are swallowed during a turn or drop animation, so no drag starts
			// mid-animation.
			if (isAnimatRun || isSortAnimation) {
				return true;
			}

			if (dragImageView == null) {
				fromIconIndex = getIconIndex((int) downX, (int) downY);
				if (fromIconIndex == -1) {
					break;
				}

				fromAppIndex = (currentPage - 1) * NUM_ICON_PER_PAGE + fromIconIndex;
				if (fromAppIndex >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					break;
				}

				startDrag((int) downX, (int) downY, fromIconIndex);

				zoomOut(fromIconIndex);
			} else {
				stopDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (dragImageView != null) {

				// Entering an edge zone schedules one Timer task per direction after
				// DRAG_PAGE_DELAY (250 ms); the flag blocks more tasks for that direction until it
				// is cleared.
				if (!isDragPrev && x < dragLeft && y < dragBom && y > dragTop) {
					isDragPrev = true;
					TimerTask dragToPrePageTask = new dragToPrevPageTask();
					new Timer().schedule(dragToPrePageTask, DRAG_PAGE_DELAY);
				}

				if (!isDragNext && x > dragRight && y < dragBom && y > dragTop) {
					isDragNext = true;
					TimerTask dragToNextPageTask = new dragToNextPageTask();
					new Timer().schedule(dragToNextPageTask, DRAG_PAGE_DELAY);
				}

				onDrag(x, y);

				int selectBigIconIndex = dropIconIndex(x, y);

				// Markers are switched with showNext, once to show and once more to hide, and
				// lastSelectIconIndex names the one shown, so it must be hidden before another is
				// shown. Leaving the grid hides it.
				if (selectBigIconIndex != -1) {
					if (focusedIconIndex != selectBigIconIndex) {
						focusedIconIndex = selectBigIconIndex;

						if (lastSelectIconIndex != -1) {
							selectLine[lastSelectIconIndex].showNext();
						}

						int currentSelectIconIndexTemp = selectWhichIcon(selectBigIconIndex, x, y);

						selectLine[currentSelectIconIndexTemp].showNext();

						lastSelectIconIndex = currentSelectIconIndexTemp;
					}

				} else {
					if (focusedIconIndex != -1) {
						focusedIconIndex = -1;
						if (lastSelectIconIndex != -1) {
							selectLine[lastSelectIconIndex].showNext();
							lastSelectIconIndex = -1;
						}

					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:

			if (dragImageView != null) {
				AppMgrLog.d(TAG, "dispatchTouchEvent ACTION_UP");
				stopDrag();
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}

		if (dragImageView != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a drop slot to one of the ten markers. dropIconIndex returns row × 4 + column with
	 * columns 0–4, so slot 4 is either the top row's right end or the bottom row's left gap: x
	 * right of cell 3's left edge means the top row (marker 4), otherwise marker 5. Slots above 4
	 * shift by one: slot 6 (row 1, column 2) gives marker 7.
	 */
	public int selectWhichIcon(int realMapPointIndex, int x, int y) {
		int currentSelectIconIndexTemp = realMapPointIndex;

		if (realMapPointIndex > 4 || (realMapPointIndex == 4 && !(x > iconLocationArray[3].x))) {
			currentSelectIconIndexTemp += 1;
		}
		return currentSelectIconIndexTemp;
	}

	/**
	 * Sets isMainActivityFinish so late download results build no dialogs, closes the five dialogs
	 * if showing, recycles the background and unregisters the package receiver.
	 */
	@Override
	public void onDestroy() {

		AppMgrLog.d(TAG, "on destroy");
		super.onDestroy();

		isMainActivityFinish = true;

		if ((errDialog != null) && errDialog.isShowing()) {
			errDialog.dismiss();
			errDialog = null;
		}

		if ((loadDialog != null) && loadDialog.isShowing()) {
			loadDialog.dismiss();
			loadDialog = null;
		}

		if ((installDialog != null) && installDialog.isShowing()) {
			installDialog.dismiss();
		}

		if ((updateDialog != null) && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}

		if ((longClickDialog != null) && longClickDialog.isShowing()) {
			longClickDialog.dismiss();
		}

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}

		if (appStateReceiver != null) {
			unregisterReceiver(appStateReceiver);
		}
	}

	/**
	 * A live drag is dropped here so its overlay window is removed; the sensor stays off until
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopDrag();

		isOnForground = false;

		if (sensorMgr != null && sel != null && sensor != null) {
			sensorMgr.unregisterListener(sel, sensor);
		}
	}

	/**
	 * Lifts the app in cell iconNum into a floating overlay. The app is drawn into
	 * tempAppIconRL4Copy, captured as a bitmap and shown in an ImageView added to the
	 * WindowManager with its bottom centre under (x, y). The AppInfo moves from the cell's tag to
	 * dragImageView's, so the cell redraws empty, and the marker of the start slot is shown.
	 */
	public void startDrag(int x, int y, int iconNum) {

		RelativeLayout appLL = appIconList.get(iconNum);

		tempAppIconRL4Copy.setTag(appLL.getTag());
		setIconEvent(tempAppIconRL4Copy);

		// The drawing cache is copied because turning caching off releases it.
		tempAppIconRL4Copy.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(tempAppIconRL4Copy.getDrawingCache());
		tempAppIconRL4Copy.setDrawingCacheEnabled(false);

		imageView = new ImageView(this);
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		imageView.setImageBitmap(bitmap);

		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowParams.x = x - imageWidth / 2;
		windowParams.y = y - imageHeight;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the activity, which keeps
		// receiving the moves that drive onDrag. The flags are distinct bits, so + gives the same
		// value as |.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE + WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;

		windowManager = (WindowManager) this.getSystemService(ServiceActivity.WINDOW_SERVICE);
		windowManager.addView(imageView, windowParams);

		dragImageView = imageView;

		AppInfo appInfo = (AppInfo) appLL.getTag();
		dragImageView.setTag(appInfo);
		appLL.setTag(null);

		setIconEvent(appLL);

		int selectBigIconIndex = dropIconIndex(x, y);

		if (selectBigIconIndex == -1) {
			return;
		}

		int currentSelectIconIndexTemp = selectWhichIcon(selectBigIconIndex, x, y);

		selectLine[currentSelectIconIndexTemp].showNext();

		lastSelectIconIndex = currentSelectIconIndexTemp;
	}

	/**
	 * Drops the floating icon: hides the marker, places tempAppIconRL at the finger clamped to the
	 * screen, gives it the app, removes the overlay and brings the spare cell to the front. During
	 * a page turn the drop is abandoned; otherwise the list is reordered when a slot is focused
	 * and startSortAnimation moves the cells.
	 */
	public void stopDrag() {

		if (dragImageView == null) {
			return;
		}

		if (lastSelectIconIndex != -1) {
			selectLine[lastSelectIconIndex].showNext();
			lastSelectIconIndex = -1;
		}

		List<AppInfo> appItemListDesktop = AppMgrContext.getAppListManager().getLandscapeAppList();

		RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) tempAppIconRL.getLayoutParams();

		int tmpImageLeft;

		// Clamp example with screenWidth 1280 and imageWidth 200: downX 1250 gives left 1080 (1250
		// > 1180), downX 50 gives 0 and downX 600 gives 500.
		if (downX > (screenWidth - imageWidth / 2)) {
			tmpImageLeft = screenWidth - imageWidth;

		} else if (downX < (imageWidth / 2.0f)) {
			tmpImageLeft = 0;

		} else {
			tmpImageLeft = (int) (downX) - imageWidth / 2;
		}


		int tmpImageTop;

		// A finger nearer the top than the image height puts the image at the top; otherwise its
		// bottom sits at the finger.
		if (downY < imageHeight) {
			tmpImageTop = 0;
		} else {
			tmpImageTop = (int) (downY) - imageHeight;
		}

		rlLayoutParams.setMargins(tmpImageLeft, tmpImageTop, 0, 0);

		tempAppIconRL.setLayoutParams(rlLayoutParams);

		AppInfo appInfo = (AppInfo) dragImageView.getTag();
		tempAppIconRL.setTag(appInfo);

		windowManager.removeView(dragImageView);
		dragImageView = null;

		setIconEvent(tempAppIconRL);

		// Removing and re-adding the cell makes it its parent's last child, so it is drawn above
		// the grid cells.
		ViewGroup parent = (ViewGroup) tempAppIconRL.getParent();
		parent.removeView(tempAppIconRL);
		parent.addView(tempAppIconRL);

		int fromPage = fromAppIndex / NUM_ICON_PER_PAGE + 1;

		// Drop during a page turn, with no reorder. When the current page neighbours the start
		// page, the turn heads back toward it and the flip is past its first half (isHalf), the
		// app returns to its original cell; otherwise the spare cell is just emptied.
		if (isAnimatRun) {
			if ((currentPage == fromPage + 1 && dragDirection == 1) || (currentPage == fromPage - 1 && dragDirection == 2)) {
				if (isHalf) {
					RelativeLayout appLL = appIconList.get(fromIconIndex);
					appLL.setTag(appInfo);

					setIconEvent(appLL);
					tempAppIconRL.setTag(null);
					setIconEvent(tempAppIconRL);
				} else {
					tempAppIconRL.setTag(null);
					setIconEvent(tempAppIconRL);
				}

			} else {
				tempAppIconRL.setTag(null);
				setIconEvent(tempAppIconRL);
			}

			focusedIconIndex = -1;

			isSortAnimation = false;

			return;
		}

		// toAppIndex is the slot's list position on this page. Moving forward, removal shifts
		// later items down, so insertion is at toAppIndex − 1: from 1 to slot 5 on page 1 ends at
		// index 4, between the old items 4 and 5. A slot past the end appends. Moving back inserts
		// at toAppIndex; toAppIndex equal to fromAppIndex or fromAppIndex + 1 keeps the order.
		if (focusedIconIndex != -1) {

			int toAppIndex = (currentPage - 1) * NUM_ICON_PER_PAGE + focusedIconIndex;

			if (fromAppIndex < toAppIndex) {

				if (toAppIndex > (appItemListDesktop.size() - 1)) {
					AppInfo temp = appItemListDesktop.get(fromAppIndex);
					appItemListDesktop.remove(fromAppIndex);
					appItemListDesktop.add(temp);

				} else {

					AppInfo temp = appItemListDesktop.get(fromAppIndex);
					appItemListDesktop.remove(fromAppIndex);
					appItemListDesktop.add(toAppIndex - 1, temp);
				}

			} else if (fromAppIndex > toAppIndex) {
				AppInfo temp = appItemListDesktop.get(fromAppIndex);
				appItemListDesktop.remove(fromAppIndex);
				appItemListDesktop.add(toAppIndex, temp);
			}

			// reOrderAppList is called on the shared manager, and the installed flag in
			// AppMgrContext is raised after the order changed.
			AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = true;
			AppMgrContext.getAppListManager().reOrderAppList();

		}

		// A focusedIconIndex of −1 means no slot, which sends the icon back to its own slot on the
		// same page.
		startSortAnimation(tmpImageLeft, tmpImageTop, focusedIconIndex, fromIconIndex, currentPage, fromAppIndex);
	}

	/**
	 * Animates the drop and rearranges appIconList to match. Cells between the source and target
	 * slide one slot toward the source, the spare cell glides from the drop point to the target,
	 * and the source cell's view is taken out of appIconList to become the new spare while the old
	 * spare takes the target slot. isSortAnimation stays true until the spare's animation ends.
	 */
	void startSortAnimation(float tmpImageLeft, float tmpImageTop, int focusedIconIndex, int fromIconIndex, int currentPage, int fromAppIndex) {

		int fromPage = fromAppIndex / NUM_ICON_PER_PAGE + 1;
		
		AppMgrLog.d(TAG, "fromPage = " + fromPage + "//currentPage " + currentPage);

		isSortAnimation = true;

		int realFromIconIndex = fromIconIndex;
		int realToIconIndex = focusedIconIndex;

		if (fromPage == currentPage) {
			if (focusedIconIndex == -1) {
				realFromIconIndex = fromIconIndex;
				realToIconIndex = fromIconIndex;
			} else {
				realFromIconIndex = fromIconIndex;
				realToIconIndex = focusedIconIndex;
			}

		} else if (fromPage < currentPage) {

			// Dragged from an earlier page: the source counts as cell 0, which slides 105 px left,
			// and cells up to the slot shift left. No slot or slot 0 cancels: the spare is emptied
			// and isSortAnimation cleared.
			realFromIconIndex = 0;

			if (focusedIconIndex == -1 || focusedIconIndex == 0) {
				this.tempAppIconRL.setTag(null);
				setIconEvent(this.tempAppIconRL);

				dragImageView = null;
				isSortAnimation = false;
				return;
			}

			RelativeLayout appLL = appIconList.get(realFromIconIndex);

			MainSortAnimation sortAnimation = new MainSortAnimation(appLL, iconLocationArray[realFromIconIndex].x, iconLocationArray[realFromIconIndex].x - 105, iconLocationArray[realFromIconIndex].y, iconLocationArray[realFromIconIndex].y);
			realToIconIndex = focusedIconIndex;

			sortAnimation.setDuration(500);
			appLL.startAnimation(sortAnimation);
		} else if (fromPage > currentPage) {

			// Dragged from a later page: the source counts as cell 7, which slides 300 px right.
			// No slot or slot 8, after the last cell, cancels.
			realFromIconIndex = NUM_ICON_PER_PAGE - 1;

			if (focusedIconIndex == -1 || focusedIconIndex == NUM_ICON_PER_PAGE) {
				this.tempAppIconRL.setTag(null);
				setIconEvent(this.tempAppIconRL);

				dragImageView = null;
				isSortAnimation = false;
				return;
			}

			RelativeLayout appLL = appIconList.get(realFromIconIndex);

			MainSortAnimation sortAnimation = new MainSortAnimation(appLL, iconLocationArray[realFromIconIndex].x, iconLocationArray[realFromIconIndex].x + 300, iconLocationArray[realFromIconIndex].y, iconLocationArray[realFromIconIndex].y);

			realToIconIndex = focusedIconIndex;

			sortAnimation.setDuration(500);
			appLL.startAnimation(sortAnimation);

		}

		// On the last page the target is clamped to just after the last app: 19 apps end at index
		// 18, cell 18 % 8 = 2, so a drop on slot 5 goes to slot 3.
		if (currentPage == pageCount) {
			int lastAppIndex = AppMgrContext.getAppListManager().getLandscapeAppList().size() - 1;
			int lastIconIndex = lastAppIndex % NUM_ICON_PER_PAGE;
			if (realToIconIndex > lastIconIndex) {
				realToIconIndex = lastIconIndex + 1;
			}
		}

		// Forward: cells from + 1 … to − 1 each move to the previous slot and the spare lands at
		// slot to − 1 because the source has left. From 1 to slot 5, cells 2–4 move to 1–3 and the
		// spare lands at 4.
		if (realFromIconIndex < realToIconIndex) {
			for (int i = realFromIconIndex + 1; i < realToIconIndex; i++) {
				RelativeLayout appLL = appIconList.get(i);

				MainSortAnimation sortAnimation = new MainSortAnimation(appLL, iconLocationArray[i].x, iconLocationArray[i - 1].x, iconLocationArray[i].y, iconLocationArray[i - 1].y);

				sortAnimation.setDuration(500);
				appLL.startAnimation(sortAnimation);
			}

			RelativeLayout appLL = this.tempAppIconRL;

			appLL.setAlpha(1);

			MainSortAnimation sortAnimation = new MainSortAnimation(appLL, tmpImageLeft, iconLocationArray[realToIconIndex - 1].x, tmpImageTop, iconLocationArray[realToIconIndex - 1].y);

			sortAnimation.setDuration(500);
			sortAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isSortAnimation = false;
				}
			});
			appLL.startAnimation(sortAnimation);

			// the removed cell becomes the new floating icon, the animated one takes its grid slot
			this.tempAppIconRL = appIconList.remove(realFromIconIndex);
			this.tempAppIconRL.setTag(null);
			setIconEvent(this.tempAppIconRL);

			appIconList.add(realToIconIndex - 1, appLL);
			dragImageView = null;

		} else if (realFromIconIndex > realToIconIndex) {

			// Backward: cells to … from − 1 each move one slot right and the spare lands at slot
			// to; from 6 to slot 2, cells 2–5 move to 3–6.
			for (int i = realFromIconIndex - 1; i >= realToIconIndex; i--) {
				RelativeLayout appLL = appIconList.get(i);

				MainSortAnimation sortAnimation = new MainSortAnimation(appLL, iconLocationArray[i].x, iconLocationArray[i + 1].x, iconLocationArray[i].y, iconLocationArray[i + 1].y);

				sortAnimation.setDuration(500);

				appLL.startAnimation(sortAnimation);
			}

			RelativeLayout appLL = this.tempAppIconRL;

			appLL.setAlpha(1);

			MainSortAnimation sortAnimation = new MainSortAnimation(appLL, tmpImageLeft, iconLocationArray[realToIconIndex].x, tmpImageTop, iconLocationArray[realToIconIndex].y);

			sortAnimation.setDuration(500);
			sortAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isSortAnimation = false;
				}
			});
			appLL.startAnimation(sortAnimation);

			this.tempAppIconRL = appIconList.remove(realFromIconIndex);
			this.tempAppIconRL.setTag(null);
			setIconEvent(this.tempAppIconRL);

			appIconList.add(realToIconIndex, appLL);
			dragImageView = null;

		} else {
			// Same slot: the spare glides back to the source slot and the two views swap roles.
			RelativeLayout appLL = this.tempAppIconRL;
			appLL.setAlpha(1);

			MainSortAnimation sortAnimation = new MainSortAnimation(appLL, tmpImageLeft, iconLocationArray[realToIconIndex].x, tmpImageTop, iconLocationArray[realToIconIndex].y);

			sortAnimation.setDuration(500);
			sortAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isSortAnimation = false;
				}
			});
			appLL.startAnimation(sortAnimation);

			this.tempAppIconRL = appIconList.remove(realFromIconIndex);
			this.tempAppIconRL.setTag(null);
			setIconEvent(this.tempAppIconRL);

			appIconList.add(realToIconIndex, appLL);
			dragImageView = null;
		}

	}

	/**
	 * Keeps the overlay's bottom centre under the finger, at 80 % opacity, with the same offset as
	 * startDrag.
	 */
	public void onDrag(int x, int y) {
		if (dragImageView != null) {
			windowParams.alpha = 0.8f;
			windowParams.y = y - imageHeight;
			windowParams.x = x - imageWidth / 2;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}
	}

	/**
	 * Hit-tests a point against the eight cells using iconLocationArray[0] and cell 0's live size.
	 * Returns row × 4 + column, or −1 before layout (size 0), above or left of the grid, or
	 * between the rows. A point 650 px right of the first cell with 200 px cells and 80 px spacing
	 * is column 650 / 280 = 2.
	 */
	private int getIconIndex(int x, int y) {
		int relativeSpaceH = dip2px(5.0f * (hhdp - 194.0f) / 63.0f);
		int relativeSpace = dip2px(2.0f * (wwdp - 484) / 14.0f);

		if (appIconList == null) {
			AppMgrLog.e(TAG, "appIconList == null");
			return -1;
		}

		RelativeLayout appLL = appIconList.get(0);
		int iconWidth = appLL.getWidth();
		int iconHeight = appLL.getHeight();

		int realMapPointIndex = -1;

		if (iconWidth == 0 || iconHeight == 0) {
			return realMapPointIndex;
		}

		int relativeX = x - (int) iconLocationArray[0].x;
		int relativeY = y - (int) iconLocationArray[0].y;

		if ((relativeX < 0 || relativeY < 0)) {
			AppMgrLog.e(TAG, "relativeX < 0 || relativeY < 0");
			return realMapPointIndex;
		}

		int row = 0;
		int colum = 0;

		if (relativeY > iconHeight) {
			if (relativeY >= iconHeight + relativeSpaceH && relativeY <= 2 * iconHeight + relativeSpaceH) {
				row = 1;
			} else {
				AppMgrLog.e(TAG, "relativeY > 2 * height + spaceH");
				return realMapPointIndex;
			}
		}

		int iconWidth2 = iconWidth + relativeSpace;

		if ((relativeX % iconWidth2) <= iconWidth2) {
			colum = relativeX / iconWidth2;
		} else {
			return realMapPointIndex;
		}

		if ((row >= 2) || (colum >= 4)) {
			AppMgrLog.e(TAG, "row >= 2 || colum >= 4");
			return realMapPointIndex;
		}

		realMapPointIndex = row * 4 + colum;
		return realMapPointIndex;
	}

	/**
	 * Finds the insertion slot under a point. Columns count from the middle of the first pitch, so
	 * column c means before cell c and 4 means after the row's last cell: with the first cell at
	 * 300 px, 200 px cells and 80 px spacing the middle is 440 px, and x 700 gives (700 − 440) /
	 * 280 + 1 = 1. Columns above 4 return −1.
	 */
	private int dropIconIndex(int x, int y) {
		int relativeSpaceH = dip2px(5.0f * (hhdp - 194.0f) / 63.0f);
		int relativeSpace = dip2px(2.0f * (wwdp - 484) / 14.0f);

		AppMgrLog.d(TAG, "spaceH:" + relativeSpaceH + "spaceW: " + relativeSpace);

		if (appIconList == null) {
			return -1;
		}

		RelativeLayout appLL = appIconList.get(0);
		int iconWidth = appLL.getWidth();
		int iconHeight = appLL.getHeight();

		int iconMiddleX = (int) (iconLocationArray[0].x) + (iconWidth + relativeSpace) / 2;

		int realMapPointIndex = -1;

		if (iconWidth == 0 || iconHeight == 0) {
			return realMapPointIndex;
		}

		int relativeY = y - (int) iconLocationArray[0].y;
		if (relativeY < 0) {
			return realMapPointIndex;
		}

		int row = 0;
		int colum = 0;

		if (x - iconMiddleX < 0) {
			colum = 0;
		} else {
			colum = ((x - iconMiddleX) / (iconWidth + relativeSpace)) + 1;
		}

		if (relativeY > iconHeight) {
			if (relativeY >= iconHeight + relativeSpaceH && relativeY <= 2 * iconHeight + relativeSpaceH) {
				row = 1;
			} else {
				return realMapPointIndex;
			}
		}

		AppMgrLog.d(TAG, "row:" + row + "coloum:" + colum);

		if ((row < 2) && (colum <= 4)) {
			realMapPointIndex = row * 4 + colum;
		}

		return realMapPointIndex;
	}

	/**
	 * Back is consumed; other keys, such as volume, go on to the system. Back with no repeat closes
	 * all other activities only while disconnected.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!isConnected) {
				ActivityManager.getActivityManager().popAllActivityExceptOne(null);
			}
		}
		// For Back the || short-circuits, so super.onKeyDown is not called.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Turns the cells by a negative step. At −90 the cells are edge-on: they take the next page's
	 * apps, jump to +90 plus the step and indicatorControl raises currentPage. A step crossing −90
	 * is split and the rest applied recursively: lastAngle −85 with step −10 reaches −90, then 90
	 * + (−5) = 85 on the next page.
	 */
	private void scrollNext(float currentScrollAngle) {

		// On the last page a forward step that would leave flat is ignored.
		if (currentPage == pageCount && (lastAngle + currentScrollAngle) < 0 && actionFoward == NEXT_PAGE) {
			return;
		}

		// While connected, paging stops at page 3.
		if (currentPage == 3 && (lastAngle + currentScrollAngle) < 0 && isConnected) {
			return;
		}

		if (lastAngle == -90) {
			lastAngle = 90 + currentScrollAngle;
			int sort = 0;

			for (int i = 0; i < appIconList.size(); i++) {
				sort = getSort(i, currentPage, 1);

				AppInfo appInfo = null;

				if (sort >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					appInfo = null;
				} else {
					appInfo = AppMgrContext.getAppListManager().getLandscapeAppList().get(sort);
				}
				
				appIconList.get(i).setTag(appInfo);

				setIconEvent(appIconList.get(i));

				setAnimation(appIconList.get(i), 90, lastAngle, currentScrollAngle);
			}

			indicatorControl(NEXT_PAGE);
		} else if ((lastAngle + currentScrollAngle) < -90 && (lastAngle > (-90))) {

			float surplusScrollAngle = currentScrollAngle + lastAngle + 90;
			float lastAngleTmp = lastAngle;
			lastAngle = -90;
			for (int i = 0; i < appIconList.size(); i++) {
				setAnimation(appIconList.get(i), lastAngleTmp, -90, currentScrollAngle);
			}
			scrollNext(surplusScrollAngle);

		} else {
			float lastAngleTmp = lastAngle;
			lastAngle += currentScrollAngle;
			for (int i = 0; i < appIconList.size(); i++) {
				setAnimation(appIconList.get(i), lastAngleTmp, lastAngle, currentScrollAngle);
			}
		}
	}

	/**
	 * Mirror of scrollNext for positive steps: crossing +90 loads the previous page through
	 * getSort(i, currentPage, 2), restarts at step − 90 and lowers currentPage; page 1 refuses to
	 * turn back from flat.
	 */
	private void scrollLast(float angle) {

		if ((currentPage == 1) && ((lastAngle + angle) > 0) && (actionFoward == PREV_PAGE)) {
			return;
		}
		float lastAngleTmp = 0.0f;
		int sort = 0;

		if (lastAngle == 90) {
			lastAngle = angle - 90;

			for (int i = 0; i < appIconList.size(); i++) {
				sort = getSort(i, currentPage, 2);

				AppInfo appInfo = null;

				if (sort >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					appInfo = null;
				} else {
					appInfo = AppMgrContext.getAppListManager().getLandscapeAppList().get(sort);
				}
				appIconList.get(i).setTag(appInfo);

				setIconEvent(appIconList.get(i));

				setAnimation(appIconList.get(i), -90, lastAngle, angle);
			}

			indicatorControl(PREV_PAGE);
		} else if ((lastAngle + angle) > 90 && lastAngle < (90)) {
			float surplusScrollAngle = angle + lastAngle - 90;
			float lastAngleTmp2 = lastAngle;
			lastAngle = 90;
			for (int i = 0; i < appIconList.size(); i++) {
				setAnimation(appIconList.get(i), lastAngleTmp2, 90, angle);
			}

			scrollLast(surplusScrollAngle);

		} else {
			lastAngleTmp = lastAngle;
			lastAngle += angle;

			for (int i = 0; i < appIconList.size(); i++) {
				setAnimation(appIconList.get(i), lastAngleTmp, lastAngle, angle);
			}
		}
	}

	/**
	 * Each scroll step is its own 375 ms rotation from the previous angle; setFillAfter keeps the
	 * cell at the new angle until the next step.
	 */
	private void setAnimation(RelativeLayout layout, float fromDegrees, float degrees, float currentScrollAngle) {
		final float centerX = layout.getWidth() / 2.0f;
		final float centerY = layout.getHeight() / 2.0f;

		rotation = new Rotate3dAnimation(fromDegrees, degrees, centerX, centerY, 0f, false);
		rotation.setDuration(ANIMA_RUNTIME);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		layout.startAnimation(rotation);
	}


	/**
	 * Finishes a backward turn after a release or arrow press. From flat, the cells flip to +90
	 * with column delays of 0–300 ms and swap to the previous page. Above 0 they continue to +90
	 * and swap; below 0 they fall back to flat on the page they show. The last two paths time the
	 * rest from tempSpeed and use MSG_COUNT_ANIMATE.
	 */
	public void lastPage() {

		if (currentPage == 1 && lastAngle == 0) {
			isDragPrev = false;
			leftBtn.setPressed(false);
			return;
		}

		if (isSortAnimation) {
			isDragPrev = false;
			leftBtn.setPressed(false);
			return;
		}

		isAnimatRun = true;

		int sort = 0;
		int i = 0;

		if (lastAngle == 0.0f) {
			for (i = 0; i < appIconList.size(); i++) {
				sort = getSort(i, currentPage, 2);

				AppInfo appInfo = null;
				if (sort >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					appInfo = null;
				} else {

					appInfo = AppMgrContext.getAppListManager().getLandscapeAppList().get(sort);
				}

				setEndAnimationButton(appIconList.get(i), appInfo, (i % 4) * 100, 2, i);
			}

		} else if (lastAngle > 0.0f) {


			isNeedCountAnimate = true;

			for (i = 0; i < appIconList.size(); i++) {

				sort = getSort(i, currentPage, 2);

				AppInfo appInfo = null;

				if (sort >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					appInfo = null;
				} else {

					appInfo = AppMgrContext.getAppListManager().getLandscapeAppList().get(sort);
				}
				setEndAnimation(appIconList.get(i), appInfo, (i % 4) * 100, 2, i);
			}

		} else {

			isNeedCountAnimate = true;

			for (i = 0; i < appIconList.size(); i++) {
				setEndAnimation(appIconList.get(i), null, (i % 4) * 100, 2, i);
			}
		}

	}

	/**
	 * Forward counterpart of lastPage, with delays running right to left ((3 − column) × 100 ms).
	 * From flat the turn is refused on the last page, or on page 3 while connected.
	 */
	public void nextPage() {

		if (currentPage == pageCount && lastAngle == 0) {
			isDragNext = false;
			rightBtn.setPressed(false);
			return;
		}

		// While connected, paging stops at page 3.
		if (isConnected) {
			if (lastAngle == 0 && currentPage == 3) {
				isDragNext = false;
				rightBtn.setPressed(false);
				return;
			}
		}

		if (isSortAnimation) {
			isDragNext = false;
			rightBtn.setPressed(false);
			return;
		}

		int i = 0;
		int sort = 0;
		isAnimatRun = true;

		if (lastAngle == 0) {
			for (i = 0; i < appIconList.size(); i++) {
				sort = getSort(i, currentPage, 1);

				AppInfo appInfo = null;

				if (sort >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					appInfo = null;
				} else {

					appInfo = AppMgrContext.getAppListManager().getLandscapeAppList().get(sort);
				}
				setEndAnimationButton(appIconList.get(i), appInfo, (3 - i % 4) * 100, 1, i);
			}

		} else if (lastAngle < 0) {
			isNeedCountAnimate = true;

			for (i = 0; i < appIconList.size(); i++) {
				sort = getSort(i, currentPage, 1);

				AppInfo appInfo = null;

				if (sort >= AppMgrContext.getAppListManager().getLandscapeAppList().size()) {
					appInfo = null;
				} else {

					appInfo = AppMgrContext.getAppListManager().getLandscapeAppList().get(sort);
				}

				setEndAnimation(appIconList.get(i), appInfo, (3 - i % 4) * 100, 1, i);
			}
		} else {

			isNeedCountAnimate = true;

			for (i = 0; i < appIconList.size(); i++) {
				setEndAnimation(appIconList.get(i), null, (3 - i % 4) * 100, 1, i);
			}
		}
	}

	/**
	 * Fixed 375 ms first half of a button-started turn, from lastAngle to ±90 or back to 0,
	 * delayed by startOffset; DisplayNextView decides at its end whether to swap.
	 */
	private void setEndAnimationButton(RelativeLayout mLayout, AppInfo appInfo, int startOffset, final int direction, int layoutNum) {
		final float centerX = mLayout.getWidth() / 2.0f;
		final float centerY = mLayout.getHeight() / 2.0f;

		final float fromDegrees = lastAngle;
		final float toDegrees;

		if (direction == PREV_PAGE) {
			toDegrees = fromDegrees >= 0 ? 90 : 0;
		} else {
			toDegrees = (fromDegrees <= 0) ? -90 : 0;
		}
		rotation = new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY, 0f, false);
		rotation.setDuration(ANIMA_RUNTIME);
		rotation.setStartOffset(startOffset);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(mLayout, direction, appInfo, layoutNum));

		mLayout.startAnimation(rotation);
	}

	/**
	 * Finishes a dragged turn at the finger's speed: duration is the degrees left divided by
	 * |tempSpeed| in degrees per ms, raised to 0.24 if slower, plus half the column stagger.
	 * Forward from −30 at 0.5 deg/ms takes 60 / 0.5 = 120 ms, plus 300 / 2 = 150 ms for a column-0
	 * cell; the stagger lengthens durations instead of delaying starts.
	 */
	private void setEndAnimation(RelativeLayout mLayout, AppInfo appInfo, int startOffset, final int direction, int layoutNum) {
		final float centerX = mLayout.getWidth() / 2.0f;
		final float centerY = mLayout.getHeight() / 2.0f;

		final float fromDegrees;
		final float toDegrees;

		float timeAnimationTime = 300;

		if ((Math.abs(tempSpeed)) < 0.24) {
			tempSpeed = 0.24f;
		}

		if (direction == PREV_PAGE) {
			float leftTime = 0.0f;

			fromDegrees = lastAngle;
			if (fromDegrees >= 0.0f) {
				leftTime = ((90 - fromDegrees) / (Math.abs(tempSpeed)));
				toDegrees = 90;

			} else {
				leftTime = ((0 - fromDegrees) / (Math.abs(tempSpeed)));
				toDegrees = 0;
			}

			timeAnimationTime = leftTime;

		} else {

			float leftTime = 0.0f;

			fromDegrees = lastAngle;
			if (fromDegrees <= 0.0f) {
				leftTime = ((90 + fromDegrees) / (Math.abs(tempSpeed)));
				toDegrees = -90;
			} else {
				leftTime = (fromDegrees / (Math.abs(tempSpeed)));
				toDegrees = 0;
			}
			timeAnimationTime = leftTime;
		}

		rotation = new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY, 0f, false);
		rotation.setDuration((long) timeAnimationTime + startOffset / 2);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(mLayout, direction, appInfo, layoutNum));

		mLayout.startAnimation(rotation);
	}

	void debugLayout(View view, String label) {
		AppInfo appInfo = (AppInfo) view.getTag();
		AppMgrLog.d(TAG, label + " debug:" + view);
		if (appInfo != null) {
			AppMgrLog.d(TAG, label + " debug:App" + appInfo.getFullPackageName());
		}
	}

	/**
	 * Tests only that policy_info.xml can be opened from the app's private files.
	 */
	private boolean isPolicyExist() {
		try {
			mContext.openFileInput("policy_info.xml");
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	/**
	 * End listener of each cell's first half. If lastAngle is still on the swap side, the cell
	 * takes the new page's app and starts swapViews; otherwise the turn was a fall-back, and the
	 * designated cell (7 backward, 4 forward, among the last to start) ends the animation state
	 * and applies any deferred redraw.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final RelativeLayout mLayout;
		private AppInfo appInfo;
		private int direction;
		private int layoutNum;

		private DisplayNextView(RelativeLayout appLL, int direction, AppInfo appInfo, int layoutNum) {
			this.mLayout = appLL;
			this.direction = direction;
			this.appInfo = appInfo;
			this.layoutNum = layoutNum;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (isNeedCountAnimate) {
				mainHandler.sendEmptyMessage(MSG_COUNT_ANIMATE);
			}
			// Marks that a first half has ended; stopDrag reads it to tell whether the turn's new
			// content is showing.
			isHalf = true;
			if (direction == PREV_PAGE && lastAngle >= 0) {
				mLayout.setTag(appInfo);

				setIconEvent(mLayout);

				swapViews(mLayout, direction, layoutNum);

			} else if (direction == NEXT_PAGE && lastAngle <= 0) {
				mLayout.setTag(appInfo);

				setIconEvent(mLayout);

				swapViews(mLayout, direction, layoutNum);
			} else {

				if (direction == PREV_PAGE) {
					if (layoutNum == NUM_ICON_PER_PAGE - 1) {
						actionFoward = 0;
						isAnimatRun = false;
					}
				} else {
					if (layoutNum == NUM_ICON_PER_PAGE / 2) {
						actionFoward = 0;
						isAnimatRun = false;
					}
				}

				if (isNeedUpdate) {
					updateIconLayout(currentPage);
					isNeedUpdate = false;
				}

				rightBtn.setPressed(false);
				leftBtn.setPressed(false);

			}
		}

		/**
		 * Second half: the cell turns from the opposite edge (−90 backward, +90 forward) to flat
		 * in 375 ms with deceleration, then DisplayEndView finishes.
		 */
		private void swapViews(final RelativeLayout layout, int direction, int layoutNum) {

			final float centerX = layout.getWidth() / 2.0f;
			final float centerY = layout.getHeight() / 2.0f;

			if (direction == PREV_PAGE) {
				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0f, false);
			} else {
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 0f, false);
			}
			rotation.setDuration(ANIMA_RUNTIME);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new DisplayEndView(direction, layoutNum));

			layout.startAnimation(rotation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * Only the designated cell (7 backward, 4 forward) acts: it moves currentPage through
	 * indicatorControl, resets lastAngle, actionFoward, isAnimatRun and isHalf, and applies any
	 * deferred redraw.
	 */
	private final class DisplayEndView implements Animation.AnimationListener {

		int direction;
		int layoutNum;

		private DisplayEndView(int direction, int layoutNum) {
			this.direction = direction;
			this.layoutNum = layoutNum;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (direction == PREV_PAGE) {
				if (layoutNum == (NUM_ICON_PER_PAGE - 1)) {
					indicatorControl(PREV_PAGE);
					lastAngle = 0;

					actionFoward = 0;
					isAnimatRun = false;
					isHalf = false;

					if (isNeedUpdate) {
						updateIconLayout(currentPage);
						isNeedUpdate = false;
					}
				}
			} else {
				if (layoutNum == NUM_ICON_PER_PAGE / 2) {

					indicatorControl(NEXT_PAGE);
					lastAngle = 0;
					actionFoward = 0;
					isAnimatRun = false;
					isHalf = false;
					if (isNeedUpdate) {
						updateIconLayout(currentPage);
						isNeedUpdate = false;
					}

				}
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * Runs on the Timer thread 250 ms after the drag entered the right zone. If the drag is live
	 * and the last touch is still in the zone, it records DRAG_NEXT and asks mainHandler to turn
	 * the page, and isDragNext stays set until indicatorControl; otherwise it clears isDragNext so
	 * the zone can arm again.
	 */
	private class dragToNextPageTask extends TimerTask {
		@Override
		public void run() {
			if (dragImageView != null) {
				if (downX > dragRight && downY < dragBom && downY > dragTop) {
					dragDirection = DRAG_NEXT;
					mainHandler.sendEmptyMessage(MSG_SHOW_NEXT_PAGE);
				} else {
					isDragNext = false;
				}
			} else {
				isDragNext = false;
			}
		}
	}

	/**
	 * Left-zone counterpart of dragToNextPageTask, recording DRAG_PREV.
	 */
	private class dragToPrevPageTask extends TimerTask {
		@Override
		public void run() {
			AppMgrLog.d(TAG, "dragToPrePage");
			if (dragImageView != null) {
				if (downX < dragLeft && downY < dragBom && downY > dragTop) {
					dragDirection = DRAG_PREV;
					mainHandler.sendEmptyMessage(MSG_SHOW_PREV_PAGE);
				} else {
					isDragPrev = false;
				}
			} else {
				isDragPrev = false;
			}

		}
	}

	/**
	 * Only onScroll acts; the other callbacks return false or do nothing, so the interceptor keeps
	 * its own handling for them.
	 */
	public class myGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent arg0) {
			AppMgrLog.d(TAG, "onDown");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
			AppMgrLog.d(TAG, "onFling");
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// While the car is running, scroll events are consumed and ignored, so pages cannot be
			// turned by dragging.
			if (isCarRuning) {
				return true;
			}

			// distanceX is the previous x minus the current one, so a finger moving left gives a
			// negative angle, meaning forward. 64 px left on a 1280 px screen is −64 × 180 / 1280
			// = −9°, and over 16 ms tempSpeed is −0.5625 deg/ms.
			totalDistance += distanceX;
			float currentScrollAngle = ((-1.0f * distanceX * 180) / screenWidth);
			tempSpeed = currentScrollAngle / ((float) (e2.getEventTime() - tempTime));
			tempTime = e2.getEventTime();

			// Single steps over 100 dp are dropped, and nothing turns until 20 dp have
			// accumulated; the speed is still updated before these checks.
			if (Math.abs(px2dip((int) distanceX)) > 100) {
				return true;
			}

			if (Math.abs(px2dip((int) totalDistance)) < 20) {
				return true;
			}

			if (isAnimatRun) {
				return true;
			}

			if (currentScrollAngle > 0) {
				actionFoward = PREV_PAGE;
				scrollLast(currentScrollAngle);
			} else {
				actionFoward = NEXT_PAGE;
				scrollNext(currentScrollAngle);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {}

		@Override
		public void onShowPress(MotionEvent arg0) {}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}

	}

	/**
	 * List index for a cell during a turn, from the 1-based page before indicatorControl changes
	 * it: forward gives currentShowIcon × 8 + index (page 3, cell 5 → 29), backward
	 * (currentShowIcon − 2) × 8 + index (→ 13).
	 */
	public int getSort(int index, int currentShowIcon, int direction) {

		if (direction != NEXT_PAGE) {
			currentShowIcon = currentShowIcon - 2;
		}

		int sort = currentShowIcon * 8 + index;
		return sort;
	}

	private final int DRAG_PAGE_DELAY = 250;

	private boolean isSortAnimation = false;

	final int DRAG_UNKNOW = 0;
	final int DRAG_PREV = 1;
	final int DRAG_NEXT = 2;
	/**
	 * Set by the edge tasks and read by stopDrag to tell whether a running turn heads back toward
	 * the drag's start page; a drop does not reset it.
	 */
	private int dragDirection = DRAG_UNKNOW;

	/**
	 * NEXT_PAGE and PREV_PAGE double as actionFoward values and as the direction argument of
	 * getSort, indicatorControl and the end listeners.
	 */
	private final int NEXT_PAGE = 1;
	private final int PREV_PAGE = 2;

	/**
	 * Length of each scroll step, each button-started first half and each second half.
	 */
	private final int ANIMA_RUNTIME = 375;
	private final int START_OFFSET = 100;
	/**
	 * Direction of the last scroll step, or 0. Clicks and long clicks are refused while it is
	 * non-zero; release and the end of a turn clear it.
	 */
	private int actionFoward = 0;
	private boolean isHalf = false;

	RelativeLayout tempAppIconRL;
	RelativeLayout tempAppIconRL4Copy;
	/**
	 * The eight grid cells in slot order. startSortAnimation swaps views in and out, so entry i is
	 * the view now at slot i, not a fixed layout id.
	 */
	private List<RelativeLayout> appIconList;
	private View mainView;
	private ImageView noticeIcon;
	ViewFlipper sortMainViewFlipper;
	/**
	 * The ten insertion markers in locationTmp order: 0–4 top row gaps, 5–9 bottom row gaps.
	 */
	ViewFlipper[] selectLine = new ViewFlipper[10];

	/**
	 * Top-left margin of a grid slot in px, as set in initGridRL.
	 */
	class IconLocation {
		float x;
		float y;

		IconLocation(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Fixed slot positions; views move between slots, but these values stay.
	 */
	IconLocation[] iconLocationArray = new IconLocation[8];

	/**
	 * Edge-zone bounds in px, set in initUI and compared with raw touch coordinates in sort() and
	 * the timer tasks.
	 */
	float dragTop = 0.0f;
	float dragBom = 0.0f;
	float dragLeft = 0.0f;
	float dragRight = 0.0f;

}
