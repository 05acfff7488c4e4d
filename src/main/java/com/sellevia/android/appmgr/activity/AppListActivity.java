/*
 * Shows a recommended-apps list and an installed-apps list in one content area, switched by two
 * tab buttons, and keeps both lists in step with package installs and removals. onCreate registers
 * the package receiver, builds both ListViews, starts icon loading for recommendations and wires
 * the help, notice, reorder and settings controls. LoadAppIcon caches recommended icons in
 * recomendListAppHash and pushes apps one by one into RecomendAdapter, while InstalledListAdapter
 * fetches installed icons lazily into installedListAppHash. The lifecycle methods and
 * AppStateReceiver share isOnForground and isRefresh, which decide whether a package change
 * rebuilds the lists at once or on the next onResume. A large sideways accelerometer reading
 * brings MainActivity to the front.
 */
package com.sellevia.android.appmgr.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.configfilemanager.ConfigFileManager;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppListActivity extends ServiceActivity {

	public static final String TAG = "AppListActivity";
	/**
	 * Base of the help page; the help dialog appends a two-letter language code to it.
	 */
	private static final String helpUrl = "http://www.appmgr.example/app/op/smartaccess/help/";
	RelativeLayout contentView = null;
	/**
	 * Cap on the row count either adapter reports; longer lists show only their first 80 entries.
	 */
	private static final int NUM_MAX_APP = 80;
	private ListView rcmdListView = null;
	private ListView installedListView = null;
	private Button recommendBtn = null;
	private Button installedBtn = null;
	private Button reorderBtn = null;
	private ImageView settingBtn = null;
	private ImageView noticeIcon = null;
	private ImageView helpIcon = null;
	private TextView title = null;
	private AlertDialog mDialog = null;
	LinearLayout showUpdateInfo = null;
	/**
	 * Recommended-app icons keyed by getSplit0PackageName. LoadAppIcon fills this map,
	 * RecomendAdapter.getView reads it, and onDestroy recycles the bitmaps of apps that are not
	 * installed.
	 */
	private HashMap<String, Drawable> recomendListAppHash = null;
	/**
	 * Installed-app icons keyed the same way. InstalledListAdapter.getView fills it lazily, so a
	 * package's icon is asked for again only while no non-null entry is cached.
	 */
	private HashMap<String, Drawable> installedListAppHash = null;
	InstalledListAdapter installedAdapter = null;
	RecomendAdapter recomendAdapter = null;
	private SensorManager sensorMgr = null;
	private Sensor sensor = null;
	SensorEventListener sensorListener = null;
	private Context mContext = null;
	private LoadAppIcon asyncTaskRecomend = null;
	/**
	 * Set by AppStateReceiver when a package change arrives while the screen is not in the
	 * foreground; onResume then rebuilds both lists and clears it.
	 */
	private boolean isRefresh = false;
	private BroadcastReceiver appStateReceiver = null;
	/**
	 * True between onResume and onPause; AppStateReceiver uses it to choose between refreshing now
	 * and deferring through isRefresh.
	 */
	private boolean isOnForground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the lists exist, so a package change during setup, with isOnForground
		// still false, only sets isRefresh. The receiver is unregistered in onDestroy.
		initBroadCast();
		mContext = this;
		// Set the layout for this activity. You can find it
		// in res/layout/app_list_view.xml
		setContentView(R.layout.app_list_view);
		AppMgrLog.d(TAG, "onCreate");
		this.contentView = (RelativeLayout) findViewById(R.id.content);

		this.installedListAppHash = new HashMap<String, Drawable>();
		this.recomendListAppHash = new HashMap<String, Drawable>();

		// init list view
		this.installedListView = initInstalledListView();
		this.rcmdListView = initRecommendListView();
		rcmdListView.setFadingEdgeLength(0);
		installedListView.setFadingEdgeLength(0);
		rcmdListView.setFadingEdgeLength(0);
		installedListView.setFadingEdgeLength(0);

		// Must follow initRecommendListView, which creates the recomendAdapter that loadImages
		// empties and fills.
		loadImages();
		// init ui components
		contentView.removeAllViews();
		// Only one list is attached to contentView at a time; the recommended list is the starting
		// tab, matching the highlighted recommend button below.
		contentView.addView(rcmdListView);

		this.recommendBtn = (Button) findViewById(R.id.recommend_btn);
		this.installedBtn = (Button) findViewById(R.id.installed_btn);
		this.settingBtn = (ImageView) findViewById(R.id.setting_btn);
		this.reorderBtn = (Button) findViewById(R.id.reorder_btn);
		this.noticeIcon = (ImageView) findViewById(R.id.notice_icon);
		this.helpIcon = (ImageView) findViewById(R.id.help_icon);
		this.title = (TextView) findViewById(R.id.title);

		String id = AppMgrContext.getHardwareInfo().getId();
		// A hardware id of "default" shows a generic title instead of the model name.
		if (id.equals("default")) {
			this.title.setText(R.string.app_title_unknown);
		} else {
			this.title.setText(AppMgrContext.getHardwareInfo().getModel());
		}

		this.helpIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// TO START A DIALOG
				AlertDialog.Builder builder = new AlertDialog.Builder(AppListActivity.this);
				builder.setMessage(R.string.app_dlg_help_msg)
						.setCancelable(true)
						.setPositiveButton(R.string.app_dlg_help_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Go to url
										String language = Locale.getDefault().getLanguage();
										// Only en, ja, fr and es are supported; others fall back to en
										if (!language.equals("en")) {
											if (!language.equals("ja")) {
												if (!language.equals("fr")) {
													if (!language.equals("es")) {
														language = "en";
													}
												}
											}
										}
										// A Japanese locale opens the help base with "ja"
										// appended; a German locale ends in "en" through the
										// fallback above.
										Uri uri = Uri.parse(helpUrl + language);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								})
						.setNegativeButton(R.string.app_dlg_help_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				mDialog = builder.create();
				mDialog.show();
			}

		});

		this.showUpdateInfo = (LinearLayout) findViewById(R.id.show_update_info);
		noticeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// TO START A DIALOG
				AlertDialog.Builder builder = new AlertDialog.Builder(AppListActivity.this);
				builder.setMessage(R.string.app_update_info)
						.setCancelable(false)
						.setNegativeButton(R.string.global_btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				mDialog = builder.create();
				mDialog.show();
			}

		});
		// INVISIBLE rather than GONE, so the icon keeps its place in the layout.
		if (AppMgrContext.isHasNewVersion()) {
			this.noticeIcon.setVisibility(View.VISIBLE);
		} else {
			this.noticeIcon.setVisibility(View.INVISIBLE);
		}

		recommendBtn.setBackgroundResource(R.drawable.page_btn_left_on);
		// handle top change
		recommendBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs on every touch event, not only a tap, and returning true consumes it, so
				// the tab switches on first contact. The reorder button is shown only while the
				// installed tab is active.
				contentView.removeAllViews();
				contentView.addView(rcmdListView);
				recommendBtn.setBackgroundResource(R.drawable.page_btn_left_on);
				installedBtn.setBackgroundResource(R.drawable.page_btn_right);
				reorderBtn.setVisibility(View.INVISIBLE);
				return true;
			}
		});

		installedBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				contentView.removeAllViews();
				contentView.addView(installedListView);
				recommendBtn.setBackgroundResource(R.drawable.page_btn_left);
				installedBtn.setBackgroundResource(R.drawable.page_btn_right_on);
				reorderBtn.setVisibility(View.VISIBLE);
				return true;
			}
		});

		if (AppMgrContext.getAppListManager().getInstalledAppList().size() == 0) {
			// With an empty installed list, the installed tab is disabled and greyed out.
			this.installedBtn.setEnabled(false);
			installedBtn.setTextColor(Color.GRAY);
		}
		this.reorderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppListActivity.this, ReorderAppList.class);
				startActivity(intent);
			}
		});

		this.settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppListActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		// switch to main activity when shake
		this.initSensor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppMgrLog.d(TAG, "onResume");
		this.isOnForground = true;
		// register shake listener
		if (sensorMgr != null && sensorListener != null && sensor != null) {
			// Paired with the unregister in onPause, so shake readings reach this screen only
			// while it is in the foreground.
			sensorMgr.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			AppMgrLog.d(TAG, "Init sensorMgr success!");
		} else {
			AppMgrLog.d(TAG, "Init sensorMgr failed!");
		}

		// Update installed app list if the list changed.
		if (AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG]) {
			AppListManager appListManager = AppMgrContext.getAppListManager();
			installedAdapter.updateDataSet(appListManager.getInstalledAppList());
			AppMgrLog.d(TAG, "Update installed app list.");
			AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = false;
			isRefresh = false;
		} else if (isRefresh) {
			// reset all list when app added or removed.
			AppMgrContext.getAppListManager().initInstalledAppList();
			AppMgrContext.getAppListManager().initRecommendAppList();
			loadImages();

			AppListManager appListManager = AppMgrContext.getAppListManager();
			installedAdapter.updateDataSet(appListManager.getInstalledAppList());
			AppMgrLog.d(TAG, "Update installed app list.");
			isRefresh = false;
			AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = true;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		AppMgrLog.d(TAG, "onStart()");
	}

	@Override
	protected void onPause() {
		this.isOnForground = false;
		// unregister shake listener
		if (sensorMgr != null && sensorListener != null && sensor != null) {
			sensorMgr.unregisterListener(sensorListener, sensor);
		}
		super.onPause();
		AppMgrLog.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		// unregister shake listener
		super.onPause();
		super.onStop();
		if (sensorMgr != null && sensorListener != null && sensor != null) {
			sensorMgr.unregisterListener(sensorListener, sensor);
		}
	}

	@Override
	protected void onDestroy() {
		AppMgrLog.d(TAG, "onDestroy");
		// Undoes the registerReceiver done by initBroadCast in onCreate.
		unregisterReceiver(appStateReceiver);
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		List<AppInfo> rList = AppMgrContext.getAppListManager().getRecommendAppList();
		if (rList != null) {
			for (int i = 0; i < rList.size(); ++i) {
				// Release the bitmap resource.
				AppInfo ai = rList.get(i);
				// Bitmaps are recycled only for recommended apps that are not installed. Each
				// cached drawable is cast to BitmapDrawable, and a missing entry is logged instead
				// of recycled.
				if (!ai.isInstalled()) {
					BitmapDrawable bd = (BitmapDrawable) recomendListAppHash.get(ai
							.getSplit0PackageName());
					if (bd == null) {
						AppMgrLog.e(
								TAG,
								"appName"
										+ ai.getName() + " i:" + i + " size;" + rList
										.size());
					} else {
						Bitmap bm = bd.getBitmap();
						bm.recycle();
					}

				}

			}
		}

		super.onDestroy();
	}

	private ListView initRecommendListView() {
		ListView listView = new ListView(this);
		// Ids 1 and 2 tell apart the two ListViews built in code.
		listView.setId(1);

		// Hint vewier background transparent color to white.
		listView.setCacheColorHint(Color.WHITE);

		AppListManager appListManager = AppMgrContext.getAppListManager();
		if ((appListManager == null) || (appListManager.getRecommendAppList() == null)) {
			Toast.makeText(this, "Recommend AppList is null!", Toast.LENGTH_LONG);
		} else {
			recomendAdapter = new RecomendAdapter(this);
			listView.setAdapter(recomendAdapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag is the ViewHolder set in getView, and its appInfo is the app shown
				// at that position.
				ViewHolder vh = (ViewHolder) view.getTag();
				AppInfo ai = vh.appInfo;
				// start market if market installed
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi = null;
				// Checks for the store app by package name. NameNotFoundException is logged and
				// leaves pi null, which shows a toast asking the user to install the store.
				try {
					pi = pm.getPackageInfo("com.android.vending", 0);
				} catch (PackageManager.NameNotFoundException e) {
					AppMgrLog.e(TAG, e.getMessage(), e);
				}

				if (pi != null) {
					// Opens the store's details page for this app's package through the market
					// scheme.
					Uri uri = Uri.parse("market://details?id=" + ai.getSplit0PackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					Toast.makeText(mContext, R.string.app_install_market, Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		return listView;
	}

	private ListView initInstalledListView() {
		ListView ilistView = new ListView(this);
		ilistView.setId(2);

		// Hint vewier background transparent color to white.
		ilistView.setCacheColorHint(Color.WHITE);

		AppListManager appListManager = AppMgrContext.getAppListManager();
		if ((appListManager == null) || (appListManager.getInstalledAppList() == null)) {
			Toast.makeText(this, "Recommend AppList is null!", Toast.LENGTH_LONG);
		} else {
			installedAdapter = new InstalledListAdapter(this, appListManager.getInstalledAppList());
			AppMgrLog.d(
					TAG,
					"installl size: " + appListManager
							.getInstalledAppList()
							.size());
			ilistView.setAdapter(installedAdapter);
		}

		ilistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewHolder vh = (ViewHolder) view.getTag();
				AppInfo info = vh.appInfo;
				String packageName = info.getSplit0PackageName();
				// Returns null when the package has no launchable entry, for example after it was
				// removed; a toast then reports the failure.
				Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
				if (intent == null) {
					AppMgrLog.d(TAG, "can not get intent: " + packageName);
					Toast.makeText(
							AppListActivity.this,
							" " + info.getName() + "failed!",
							Toast.LENGTH_SHORT).show();
				} else {
					AppMgrLog.d(TAG, "lauch app: " + packageName);
					startActivity(intent);
				}
			}
		});

		return ilistView;
	}

	private void loadImages() {

		// Retained data, when present, is treated as an AppInfo array and replayed into the
		// adapter; otherwise a LoadAppIcon task builds the list.
		Object data = getLastNonConfigurationInstance();
		// Emptying the adapter first stops rows re-added by the task or the replay from appearing
		// twice.
		recomendAdapter.updateDataSet(new ArrayList<AppInfo>());
		if (data == null) {
			asyncTaskRecomend = new LoadAppIcon();
			asyncTaskRecomend.execute();
		} else {
			final AppInfo[] infos = (AppInfo[]) data;

			// An empty retained array starts the task; the loop below then adds nothing.
			if (infos.length == 0) {
				asyncTaskRecomend = new LoadAppIcon();
				asyncTaskRecomend.execute();
			}

			for (AppInfo image : infos) {
				addImage(image);
			}
		}
	}

	private void addImage(AppInfo... value) {
		// The adapter is notified after each single app, so rows appear one at a time as they
		// arrive.
		for (AppInfo image : value) {
			recomendAdapter.addAppInfo(image);
			recomendAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asynchronous task used toload background images.
	 */
	class LoadAppIcon extends AsyncTask<Object, AppInfo, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			setProgressBarIndeterminateVisibility(true);

			// Walks the recommended list in order. An app with a cached icon is published at once;
			// otherwise its icon comes from ConfigFileManager, and the app is published only if an
			// icon came back. With three apps where the second has no icon, the adapter receives
			// the first and third.
			List<AppInfo> rList = AppMgrContext.getAppListManager().getRecommendAppList();

			for (int i = 0; i < rList.size(); ++i) {
				AppInfo ai = rList.get(i);

				if (recomendListAppHash.get(ai.getSplit0PackageName()) != null) {
					this.publishProgress(ai);
				} else {
					Drawable bitmap = ConfigFileManager.getIcon(ai);
					if (bitmap != null) {
						recomendListAppHash.put(ai.getSplit0PackageName(), bitmap);
						this.publishProgress(ai);
					}
				}

			}

			return null;
		}

		@Override
		public void onProgressUpdate(AppInfo... values) {
			// AsyncTask delivers each published app here on the UI thread, where it is appended to
			// the adapter.
			addImage(values);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Hides the indeterminate progress indicator turned on when loading began.
			setProgressBarIndeterminateVisibility(false);
		}
	}

	protected void initSensor() {
		// 得到SensorManager
		sensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				float[] values = event.values;
				// values[0] is acceleration along the device's x axis. A reading of 7.0 passes
				// this check and switches; 5.0 does nothing.
				if (values[0] > 6.3) {
					// switch to main activity
					switchToMainActivity();
				}

				// On SDK versions below 10, a reading of -7.0 is ignored; from 10 up it switches
				// just like the positive side.
				if (values[0] < -6.3) {
					// switch to main activity
					if (Util.getSDKVersionNumber() < 10) {
						// don't support left change.
						return;
					}
					switchToMainActivity();

				}
			}
		};
		sensorMgr.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void switchToMainActivity() {
		// The listener is removed before leaving, so further readings from the same tilt do not
		// start MainActivity again; onResume registers it anew.
		if (sensorMgr != null && sensorListener != null && sensor != null) {
			sensorMgr.unregisterListener(sensorListener, sensor);
		}
		Intent intent = new Intent(AppListActivity.this, MainActivity.class);
		// Brings an existing MainActivity to the front instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int repeatCount = event.getRepeatCount();
		// Only the first key-down of a back press acts; auto-repeat events, with repeatCount above
		// zero, are still consumed by the return below.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && repeatCount == 0) {
			// Stop activity and exit app.
			ActivityManager.getActivityManager().popAllActivityExceptOne(null);
		}

		// Back is consumed, so it never reaches the default finish handling; other keys, such as
		// volume, go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCLStateChange(int newCLDeviceState) {
		super.onCLStateChange(newCLDeviceState);
	}

	// Entity Class for each app.
	public final class ViewHolder {
		public ImageView icon;
		public TextView price;
		public TextView desc;
		public TextView name;
		public AppInfo appInfo;
	}

	// Adapter for Recommend Appication
	public class RecomendAdapter extends BaseAdapter {

		/**
		 * Starts empty and grows through addAppInfo; updateDataSet replaces it as a whole.
		 */
		private List<AppInfo> list;
		private LayoutInflater mInflater;

		public RecomendAdapter(Context context) {
			this.list = new ArrayList<AppInfo>();
			this.mInflater = LayoutInflater.from(context);
		}

		public void addAppInfo(AppInfo ai) {
			this.list.add(ai);
		}

		public int getCount() {
			// only show 80 of the app
			return (list.size() <= NUM_MAX_APP) ? list.size() : NUM_MAX_APP;
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Every item id is 0, so the list cannot rely on ids to tell rows apart.
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			AppMgrLog.d(TAG, "===position: " + position);
			AppInfo ai = list.get(position);
			ViewHolder vh;
			// A null view means a new row is inflated and tagged; a recycled row reuses the
			// ViewHolder stored as its tag.
			if (view == null) {
				vh = new ViewHolder();
				view = mInflater.inflate(R.layout.recommend_list_item, null);

				vh.icon = (ImageView) view.findViewById(R.id.icon);
				vh.name = (TextView) view.findViewById(R.id.name);
				vh.desc = (TextView) view.findViewById(R.id.desc);
				vh.price = (TextView) view.findViewById(R.id.price);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// Rows alternate stripes: position 0 is white, 1 is gray, 2 is white again.
			if (position % 2 == 0) {
				view.setBackgroundResource(R.color.list_white);
			} else {
				view.setBackgroundResource(R.color.list_gray);
			}

			Drawable bitmap = recomendListAppHash.get(ai.getSplit0PackageName());
			// The icon goes in the background so the image slot can hold the "new" tag. Without a
			// cached icon, the row keeps the background left by its recycled view.
			if (bitmap != null) {
				vh.icon.setBackgroundDrawable(bitmap);
			}

			if (ai.isNew()) {
				vh.icon.setImageResource(R.drawable.appmgr_tag_new);
			} else {
				// Clears any "new" tag left from the recycled row's previous app.
				vh.icon.setImageBitmap(null);
			}
			vh.name.setText(ai.getName());
			vh.price.setText(ai.getPrice());
			vh.desc.setText(ai.getDescription());
			vh.appInfo = ai;
			return view;
		}

		public void updateDataSet(List<AppInfo> nlist) {
			this.list = nlist;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter for installed app list
	 */
	public class InstalledListAdapter extends BaseAdapter {

		private List<AppInfo> list;
		private LayoutInflater mInflater;

		public InstalledListAdapter(Context context, List<AppInfo> list) {
			// Keeps the list it is given rather than a copy of it, so later changes to that list
			// show after notifyDataSetChanged.
			this.list = list;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// show 80 of app
			return (list.size() <= NUM_MAX_APP) ? list.size() : NUM_MAX_APP;
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			AppMgrLog.d(TAG, "===position: " + position);
			AppInfo ai = list.get(position);
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = mInflater.inflate(R.layout.recommend_list_item, null);

				vh.icon = (ImageView) view.findViewById(R.id.icon);
				vh.name = (TextView) view.findViewById(R.id.name);
				vh.desc = (TextView) view.findViewById(R.id.desc);
				vh.price = (TextView) view.findViewById(R.id.price);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			if (position % 2 == 0) {
				view.setBackgroundResource(R.color.list_white);
			} else {
				view.setBackgroundResource(R.color.list_gray);
			}

			Drawable bitmap = null;
			String packageName = ai.getSplit0PackageName();
			if (installedListAppHash.get(packageName) != null) {
				bitmap = installedListAppHash.get(packageName);
			} else {
				try {
					// Throws NameNotFoundException for a package that is no longer installed; the
					// stack trace is printed and the icon background is set to null.
					bitmap = getPackageManager().getApplicationIcon(ai.getSplit0PackageName());
					if (bitmap != null) {
						installedListAppHash.put(packageName, bitmap);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			vh.icon.setBackgroundDrawable(bitmap);
			vh.name.setText(ai.getName());
			// Installed rows reuse the recommendation layout, so the price field is blanked.
			vh.price.setText("");
			// Apps that are not supported show a fixed message in red instead of their
			// description.
			if (ai.isSupport()) {
				vh.desc.setText(ai.getDescription());
				vh.desc.setTextColor(mContext.getResources().getColor(R.color.desc_gray));
			} else {
				vh.desc.setText(mContext.getResources().getString(R.string.app_unsupport));
				vh.desc.setTextColor(mContext.getResources().getColor(R.color.desc_red));
			}
			vh.appInfo = ai;
			return view;
		}

		public void updateDataSet(List<AppInfo> nlist) {
			this.list = nlist;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Receiver for app installed or uninstalled.
	 */
	public class AppStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppMgrLog.d(TAG, action);

			AppMgrLog.d(TAG, action);
			// Uses the same rebuild steps as the isRefresh branch of onResume, but runs at once
			// when the screen is in the foreground.
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if (isOnForground) {

					// reset all list when app added or removed.
					AppMgrContext.getAppListManager().initInstalledAppList();
					AppMgrContext.getAppListManager().initRecommendAppList();
					loadImages();

					AppListManager appListManager = AppMgrContext.getAppListManager();
					installedAdapter.updateDataSet(appListManager.getInstalledAppList());
					AppMgrLog.d(TAG, "Update installed app list.");
					isRefresh = false;
					AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = true;
				} else {
					// Deferred to the next onResume, which reloads both lists.
					isRefresh = true;
				}

			}
		}
	}

	void initBroadCast() {
		IntentFilter filter;
		appStateReceiver = new AppStateReceiver();
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so a filter without this scheme would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(appStateReceiver, filter);
	}
}
