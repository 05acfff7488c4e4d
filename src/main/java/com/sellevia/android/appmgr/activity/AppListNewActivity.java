/*
 * Shows two tabs of apps, recommended and installed, using the list manager shared through
 * AppMgrContext, and opens LoadingActivity instead when no manager exists yet. Lists flow from
 * AppListManager into two adapters: recommended icons are loaded by the LoadAppIcon task into a
 * map keyed by package name, and installed icons are looked up and cached as rows are drawn. A
 * reload, from the update icon, an expired policy time or an MWS Bluetooth connection, runs a
 * background thread guarded by AppMgrContext.initThreadSem that builds a new AppListManager and
 * reports to the main-looper handler, which refreshes the screen in finishReload. A package
 * add/remove receiver and onResume keep the lists current, and an accelerometer listener switches
 * to MainActivity on a sideways tilt. isLoading keeps that listener unregistered while a reload is
 * in progress.
 */
package com.sellevia.android.appmgr.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.configfilemanager.ConfigFileManager;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.model.ReturnData;
import com.sellevia.android.appmgr.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppListNewActivity extends ServiceActivity {

    public static final String TAG = "AppListNewActivity";
    /**
     * Message codes for the handler below; INIT_SUCCESS and INIT_ERROR come from the init threads,
     * the rest ask the main thread to change the UI or the semaphore.
     */
    private static final int INIT_SUCCESS = 1;
    private static final int INIT_ERROR = 2;
    private static final int MSG_POP_ALL = 4;
    private static final int MSG_EXIT_THREAD = 5;
    private static final int MSG_SHOW_LOAD_DIALOG = 6;
    private static final int MSG_INIT_SENSOR = 7;
    /**
     * Upper bound on rows either adapter reports, e.g. a list of 95 apps shows 80 rows, a list of
     * 12 shows all 12.
     */
    private static final int NUM_MAX_APP = 80;
    /**
     * Used both as the ListView id and as the type passed to each tab fragment.
     */
    private static final int TYPE_RECOMMEND = 1;
    private static final int TYPE_INSTALLED = 2;
    /**
     * Static, so one progress dialog is shared by every instance of this activity; it is dismissed
     * on pause and when init finishes.
     */
    private static ProgressDialog loadDialog;
    private TabContentFragment rcmdFragment = null;
    private TabContentFragment installedFragment = null;
    private ImageView noticeIcon = null;
    private ImageView updateIcon = null;
    private ImageView settingBtn = null;
    private TextView title = null;
    private AlertDialog mDialog = null;
    LinearLayout showUpdateInfo = null;
    private LoadAppIcon asyncTaskRecomend = null;
    /**
     * Recommended icons keyed by package name, filled by LoadAppIcon and read by
     * RecomendAdapter.getView; onDestroy recycles the bitmaps of apps that are not installed.
     */
    private HashMap<String, Drawable> recomendListAppHash = null;
    /**
     * Installed icons keyed by package name, filled lazily in InstalledListAdapter.getView.
     */
    private HashMap<String, Drawable> installedListAppHash = null;
    private ListView rcmdListView = null;
    private ListView installedListView = null;
    InstalledListAdapter installedAdapter = null;
    RecomendAdapter recomendAdapter = null;
    private SensorManager sensorMgr = null;
    private Sensor sensor = null;
    SensorEventListener sel = null;
    private Context mContext = null;
    private TextView carinfo1 = null;
    private TextView carinfo2 = null;
    /**
     * Set by the package receiver while the activity is in the background, so onResume refreshes
     * the lists once it returns.
     */
    private boolean isRefresh = false;
    private BroadcastReceiver appStateReceiver = null;
    /**
     * True between onResume and onPause; the package receiver uses it to choose between refreshing
     * now and deferring to onResume.
     */
    private boolean isOnForground = false;
    /**
     * True only from the end of onCreate until the first onPause, so the first onResume does not
     * refresh lists that were just built.
     */
    private boolean isInit = false;
    /**
     * Set by onNewIntent so the next onResume thread skips all its checks once.
     */
    private boolean isFirst = false;
    /**
     * When false the onResume thread skips the rule and policy-time checks; onCreate clears it so
     * the first resume does not check, and the thread sets it back afterwards.
     */
    private boolean isNeedChkPolicyTime = true;
    /**
     * Lets AppStateReceiver defer a refresh until the icon task ends instead of rebuilding the
     * recommend list mid-load.
     */
    boolean isLoadAppIconRunning = false;
    boolean isLoadAppIconNeedReRunning = false;

    /**
     * True from the start of a reload until finishReload or MSG_INIT_SENSOR; while set, onResume
     * does not register the sensor listener.
     */
    private boolean isLoading = false;


    /**
     * The receiver is registered before the manager check, so onDestroy's unregister also covers
     * the path that jumps to LoadingActivity.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.app_list_view_new);
        initBroadCast();
        isFirst = false;
        isNeedChkPolicyTime = false;


            // Every line in the else branch, including the listeners and initSensor, runs only
            // when a manager exists; otherwise the activity hands off and finishes.
            if ( AppMgrContext.getAppListManager() == null )
                jumpToLoadingAct();
            else
            {
                // Rebuilds both lists from the manager before the list views and adapters read
                // them.
                AppMgrContext.getAppListManager().initInstalledAppList();
                AppMgrContext.getAppListManager().initRecommendAppList();


                final ActionBar actionBar = getActionBar();
                // A zero value under the HOME and TITLE mask turns both off, leaving room for the
                // tabs.
                actionBar.setDisplayOptions(0,
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);


                // The installed map must exist before the installed adapter draws its first row,
                // since getView reads it without a null check.
                installedListAppHash = new HashMap<String, Drawable>();
                recomendListAppHash = new HashMap<String, Drawable>();
                installedListView = initInstalledListView();
                rcmdListView = initRecommendListView();

                isInit = true;

                // Each fragment wraps its prebuilt ListView; the TabListener adds it to the tab
                // container when selected and removes it when unselected.
                rcmdFragment = new TabContentFragment(TYPE_RECOMMEND, rcmdListView);
                actionBar.addTab(actionBar.newTab()
                        .setText(R.string.app_btn_recommend)
                        .setTabListener(new TabListener(rcmdFragment)));

                installedFragment = new TabContentFragment(TYPE_INSTALLED, installedListView);
                actionBar.addTab(actionBar.newTab()
                        .setText(R.string.app_btn_installed)
                        .setTabListener(new TabListener(installedFragment)));

                // Switches the action bar into tab navigation so the two tabs added above are
                // shown.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                settingBtn = (ImageView) this.findViewById(R.id.setting_icon);
                noticeIcon = (ImageView) this.findViewById(R.id.notice_icon);
                updateIcon = (ImageView) this.findViewById(R.id.update_icon);
                title = (TextView) this.findViewById(R.id.tvfirst);
                carinfo1 = (TextView) this.findViewById(R.id.tvcarinfo1);
                carinfo2 = (TextView) this.findViewById(R.id.tvcarinfo2);

                // A hardware id of "default" shows the unknown-unit title; any other id hides it
                // and shows the model, else the policy's unit type, else carinfo1 when neither is
                // available.
                if (AppMgrContext.getHardwareInfo().getId().equals("default")) {
                    title.setText(R.string.app_title_unknown);
                } else {
                    title.setVisibility(android.view.View.GONE);
                    carinfo1.setVisibility(View.INVISIBLE);
                    carinfo2.setVisibility(View.VISIBLE);
                    if (AppMgrContext.getHardwareInfo().getModel() != null && !AppMgrContext.getHardwareInfo().getModel().equals("")) {
                        carinfo2.setText(AppMgrContext.getHardwareInfo().getModel());
                    } else {
                        String unitType = AppMgrContext.getAppListManager().getPolicyInfo().getTargetInfo().getUnitType();
                        if (unitType != null && !unitType.equals("")) {
                            carinfo2.setText(unitType);
                        } else {
                            carinfo1.setVisibility(View.VISIBLE);
                            carinfo2.setVisibility(View.INVISIBLE);

                        }
        }
                }
        // The dialog is kept in mDialog so onDestroy can dismiss it if still showing.
        noticeIcon.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder buildr = new AlertDialog.Builder(AppListNewActivity.this);
                buildr.setMessage(R.string.app_update_info)
                        .setCancelable(false)
                        .setNegativeButton(R.string.global_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                mDialog = buildr.create();
                mDialog.show();
            }
        });

        // Starts the same reload used when the policy time has expired.
        updateIcon.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // The notice icon is visible only while a newer version is flagged; finishReload repeats
        // this check after a reload.
        if (AppMgrContext.isHasNewVersion()) {
            noticeIcon.setVisibility(View.VISIBLE);
        } else {
            noticeIcon.setVisibility(View.GONE);
        }

        settingBtn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                        Intent intent = new Intent(AppListNewActivity.this,
                                SettingNewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The action names this screen as the caller of the settings screen.
                        intent.setAction("AppListNewActivity");
                        startActivity(intent);
            }
        });
        // Registers the tilt listener at once; onResume and finishReload register it again after
        // it has been removed.
        initSensor();
        }
    }

    /**
     * CLEAR_TOP removes activities above an existing LoadingActivity, and finish drops this one so
     * Back does not return to an empty list.
     */
    private void jumpToLoadingAct()
    {
        Intent intent = new Intent(AppListNewActivity.this,
                LoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The refresh order matters: the installed-list flag from AppMgrContext is handled first, then
     * any package change seen while paused, then the background checks.
     */
    protected void onResume() {
        super.onResume();
        AppMgrLog.d(TAG, "onResume");
        isOnForground = true;
        // During a reload the listener stays off; finishReload or MSG_INIT_SENSOR registers it and
        // clears isLoading.
        if ( !isLoading )
        {
            if (sensorMgr != null && sel != null && sensor != null) {
                sensorMgr.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                AppMgrLog.d(TAG, "Init sensorMgr success!");
            } else {
                AppMgrLog.d(TAG, "Init sensorMgr failed!");
            }
        }
        // Acts on a change flagged elsewhere only when this is not the resume right after
        // onCreate; the flag and isRefresh are cleared because this update already covers both.
        if (AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] && !isInit) {
            updateAppList();
            AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = false;
            isRefresh = false;
        }

        // TOP_FLAG is set before the update so the change is reported to the shared context as
        // well as shown here.
        if (isRefresh) {
            AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = true;
            updateAppList();
        }

        // The checks below run on a new thread, so they do not hold up the main thread; an early
        // return leaves isFirst and isNeedChkPolicyTime unchanged.
        new Thread(new Runnable() {

            @Override
            public void run() {
        if(isFirst)
        {
            // nothing
        }
        else
        {
                // A failed rule check sends the user to LoadingActivity and finishes; an expired
                // policy time starts a reload; either way the voice setup below is skipped.
                if (isNeedChkPolicyTime) {
            if (!chkRuleState()) {
                Intent intent = new Intent(mContext, LoadingActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            if (chkPolicyTime()) {
                reload();
                return;
            }
            }

            final AppListManager appListManager = AppMgrContext
                    .getAppListManager();
            HardwareInfo hardwareInfo = AppMgrContext.getHardwareInfo();

            // With a voice entry present, the MWS info is set up on the configured port and
            // AppDelayActivity opens when checkToAppDelay says so, carrying the stored app and
            // item names and item id.
            if (appListManager.isExistVoice()) {
                appListManager.setmMwsInfo(InitMwsThread(
                        mContext, hardwareInfo.getId(), Util.getMwsPort(), false));
                initNoDisplay(Util.getMwsPort());
                initVoiceValue(Util.getMwsPort());
                if (checkToAppDelay() == true) {
                    Intent intent = new Intent(mContext, AppDelayActivity.class);
                    intent.putExtra("appname", invoice_app_name);
                    intent.putExtra("itemname", invoice_item_name);
                    intent.putExtra("itemid", invoice_item_id);
                    startActivity(intent);
                }
            }

        }
        // Resets the flags so the next resume runs the full checks again.
        isFirst = false;
        isNeedChkPolicyTime = true;
            }
        })
        .start();
    }

    /**
     * Must run on the main thread because it changes adapters; it rebuilds both lists, restarts
     * the recommended icon load, hands the installed adapter the new list and redraws each tab
     * fragment that is currently attached.
     */
    private void updateAppList() {
        AppMgrContext.getAppListManager().initInstalledAppList();
        AppMgrContext.getAppListManager().initRecommendAppList();
        loadImages();
        AppListManager appListManager = AppMgrContext.getAppListManager();
        // The installed adapter takes the manager's new list reference; its getCount still caps it
        // at NUM_MAX_APP.
        installedAdapter.updateDataSet(appListManager.getPortraitAppList());
        AppMgrLog.d(TAG, "Update installed app list.");
        isRefresh = false;

        // A fragment that is not attached is skipped; it is drawn from its list view when its tab
        // is next selected.
        if (rcmdFragment.isAdded()) {
            rcmdFragment.updateContent();
        }
        if (installedFragment.isAdded()) {
            installedFragment.updateContent();
        }
    }

    protected void onStart() {
        super.onStart();
        AppMgrLog.d(TAG, "onStart()");
    }

    /**
     * Clearing isInit lets later resumes act on the installed-list flag; the sensor listener is
     * removed so tilts are ignored while paused.
     */
    protected void onPause() {
        super.onPause();
        isOnForground = false;
        isInit = false;
        if (sensorMgr != null && sel != null && sensor != null) {
            sensorMgr.unregisterListener(sel, sensor);
        }
        if (loadDialog != null)
            loadDialog.dismiss();
    }

    protected void onStop() {
        super.onPause();
        super.onStop();
    }

    /**
     * Dismisses the dialog and the receiver first, then frees icon bitmaps; super.onDestroy is
     * called on every path.
     */
    protected void onDestroy() {
        AppMgrLog.d(TAG, "onDestroy");
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (appStateReceiver != null)
            unregisterReceiver(appStateReceiver);

        AppListManager appListManager = AppMgrContext.getAppListManager();
        // Without a manager there is no list to match icons against, so nothing is freed.
        if (appListManager == null) {
            super.onDestroy();
            return;
        }

        List<AppInfo> list = appListManager.getRecommendAppList();
        if (list != null) {
            if (null == recomendListAppHash) {

                super.onDestroy();
                return;
            }
            // Free the bitmaps of recommended icons that are not installed apps
            for (int i = 0; i < list.size(); i++) {
                AppInfo appInfo = list.get(i);
                if (!appInfo.isInstalled()) {
                    BitmapDrawable bd = (BitmapDrawable) recomendListAppHash
                            .get(appInfo.getSplit0PackageName());
                    // A recommended app with no icon in the map is only logged; this happens when
                    // LoadAppIcon found no icon for it.
                    if (bd == null) {
                        AppMgrLog.e(TAG, "appName" + appInfo.getName() + " i:" + i
                                + " size;" + list.size());
                    } else {
                        Bitmap bitmap = bd.getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Builds the recommended list; the adapter is created only when the manager and its recommend
     * list exist, and the list starts empty until loadImages fills it.
     */
    private ListView initRecommendListView() {
        ListView listView = new ListView(this);
        listView.setId(TYPE_RECOMMEND);
        AppMgrLog.d(TAG, "initRecommendListView");
        AppListManager appListManager = AppMgrContext.getAppListManager();
        if (appListManager != null && appListManager.getRecommendAppList() != null) {
            recomendAdapter = new RecomendAdapter(this);
            listView.setAdapter(recomendAdapter);
        } else {
            Toast.makeText(this, "Recommend AppList is null!", Toast.LENGTH_LONG);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long arg3) {
                // The tag is the ViewHolder set in getView, and its appInfo is the row's app.
                ViewHolder holder = (ViewHolder) view.getTag();
                AppInfo appInfo = holder.appInfo;
                PackageInfo packageInfo = null;
                // Checks for the com.android.vending package; when it is missing the market link
                // is not opened and a toast is shown instead.
                try {
                    packageInfo = mContext.getPackageManager()
                            .getPackageInfo("com.android.vending", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    AppMgrLog.e(TAG, e.getMessage(), e);
                }
                if (packageInfo != null) {
                    Uri uri = Uri.parse("market://details?id="
                            + appInfo.getSplit0PackageName());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else {
                    Toast.makeText(mContext, R.string.app_install_market,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        loadImages();
        return listView;
    }

    /**
     * Builds the installed list from the manager's portrait app list; clicks launch the tapped
     * app.
     */
    private ListView initInstalledListView() {
        ListView listView = new ListView(this);
        listView.setId(TYPE_INSTALLED);
        AppMgrLog.d(TAG, "initInstalledListView");
        AppListManager appListManager = AppMgrContext.getAppListManager();
        if (appListManager != null && appListManager.getPortraitAppList() != null) {
            installedAdapter = new InstalledListAdapter(this,
                    appListManager.getPortraitAppList());
            AppMgrLog.d(TAG, "install size: "
                    + appListManager.getPortraitAppList().size());
            listView.setAdapter(installedAdapter);

        } else {
            Toast.makeText(this, "Recommend AppList is null!", Toast.LENGTH_LONG);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long arg3) {
                ViewHolder holder = (ViewHolder) view.getTag();
                AppInfo appInfo = holder.appInfo;
                String packageName = appInfo.getSplit0PackageName();
                // The voice package opens WebViewActivity in place of a launch intent.
                if (packageName.equals("com.sellevia.intelligentvoice")) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {

                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    // A package with no launcher activity yields null; the user gets a toast and
                    // nothing starts.
                    if (launchIntent == null) {
                        AppMgrLog.d(TAG, "can not get intent: " + packageName);
                        Toast.makeText(
                                AppListNewActivity.this,
                                " " + appInfo.getName()
                                        + "failed!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppMgrLog.d(TAG, "lauch app: " + packageName);
                    startActivity(launchIntent);
                }
            }
        });
        return listView;
    }

    /**
     * Each call replaces the icon map with an empty one, so every recommended icon is fetched
     * again, and empties the adapter so rows are added back as icons arrive.
     */
    private void loadImages() {
        recomendListAppHash = new HashMap<String, Drawable>();
        List<AppInfo> appList = new ArrayList<AppInfo>();
        recomendAdapter.updateDataSet(appList);

        // This is the object kept from the last configuration change, cast to an array of AppInfo;
        // when present its apps are added directly.
        final Object data = getLastNonConfigurationInstance();
        if (data == null) {
            asyncTaskRecomend = new LoadAppIcon();
            asyncTaskRecomend.execute();
        } else {
            final AppInfo[] apps = (AppInfo[]) data;
            // An empty array still starts the icon task, and the loop below then adds nothing.
            if (apps.length == 0) {
                asyncTaskRecomend = new LoadAppIcon();
                asyncTaskRecomend.execute();
            }
            for (AppInfo application : apps) {
                addImage(application);
            }
        }

    }

    /**
     * Appends each app as a row and notifies the list after every single item.
     */
    private void addImage(AppInfo... images) {
        for (AppInfo info : images) {
            recomendAdapter.addAppInfo(info);
            recomendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the accelerometer; values[0] is acceleration along the device x axis in m/s², so a
     * value past 6.3 either way means the device is tilted far to one side.
     */
    protected void initSensor() {
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Tilting the device sideways switches to the main screen
        sel = new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                if (x > 6.3) {
                    switchToMainActivity();
                }
                if (x < -6.3) {
                    // Below SDK 10 only the positive side switches to the main screen.
                    if (Util.getSDKVersionNumber() < 10) {
                        return;
                    }
                    switchToMainActivity();
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorMgr.registerListener(sel, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The listener is removed first so further events while the device stays tilted do not start
     * MainActivity again; REORDER_TO_FRONT brings an existing MainActivity forward instead of
     * creating one.
     */
    private void switchToMainActivity() {
        if (sensorMgr != null && sel != null && sensor != null) {
            sensorMgr.unregisterListener(sel, sensor);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops every activity on the stack. Back is consumed, so the default handling,
        // finishing on Back, never runs; other keys, such as volume, go on to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // A held Back key sends repeats, which are consumed but pop nothing.
            ActivityManager.getActivityManager().popAllActivityExceptOne(null);
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Its list starts empty and grows one app at a time through addAppInfo; updateDataSet swaps in
     * a whole list.
     */
    public class RecomendAdapter extends BaseAdapter {
        private List<AppInfo> list = new ArrayList<AppInfo>();
        private LayoutInflater mInflater;

        public RecomendAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public void addAppInfo(AppInfo info) {
            list.add(info);
        }

        public int getCount() {
            // Same NUM_MAX_APP cap as the installed adapter.
            return list.size() <= NUM_MAX_APP ? list.size() : NUM_MAX_APP;
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so ids are not used to track rows.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on each call but is replaced by the view's own tag when a row
            // view is reused.
            ViewHolder holder = new ViewHolder();
            AppInfo appInfo = list.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.recommend_list_item_new, null);
                holder.newicon = (ImageView) convertView
                        .findViewById(R.id.newicon);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Icons come from the map that LoadAppIcon fills; the background is set only when an
            // icon is found.
            Drawable img = recomendListAppHash.get(appInfo.getSplit0PackageName());
            if (img != null) {
                holder.icon.setBackgroundDrawable(img);

            }

            if (appInfo.isNew()) {
                holder.newicon.setImageResource(R.drawable.appmgr_tag_new);
            } else {
                holder.newicon.setImageBitmap(null);
            }
            holder.name.setText(appInfo.getName());

            // Text sizes are given in pixels, converted from dp values through Util.dip2px, so the
            // scale is fixed in this code.
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dip2px(18.0F, mContext));

            holder.price.setText(appInfo.getPrice());
            holder.price.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dip2px(12.0F, mContext));
            holder.desc.setText(appInfo.getDescription());
            holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dip2px(12.0F, mContext));
            // Stored so the item click listener can find the app from the tapped view.
            holder.appInfo = appInfo;
            return (convertView);
        }

        /**
         * loadImages passes a new empty list here; later addAppInfo calls append to that list.
         */
        public void updateDataSet(List<AppInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the manager's portrait app list and uses the same row layout as the recommend list.
     */
    public class InstalledListAdapter extends BaseAdapter {
        private List<AppInfo> list;
        private LayoutInflater mInflater;

        public InstalledListAdapter(Context c, List<AppInfo> list) {
            mInflater = LayoutInflater.from(c);
            this.list = list;
        }

        public int getCount() {
            return list.size() <= NUM_MAX_APP ? list.size() : NUM_MAX_APP;
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            AppInfo appInfo = list.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.recommend_list_item_new, null);
                holder.newicon = (ImageView) convertView
                        .findViewById(R.id.newicon);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Icon lookup order: the cache map, then the voice package's icon from
            // ConfigFileManager, which is not cached, then PackageManager, whose result is cached.
            String packageNameSplit0 = appInfo.getSplit0PackageName();
            Drawable app = null;
            if (installedListAppHash.get(packageNameSplit0) != null) {
                app = installedListAppHash.get(packageNameSplit0);
            } else {
                if (packageNameSplit0.equals("com.sellevia.intelligentvoice")) {
                    app = ConfigFileManager.getIcon(appInfo);
                } else {
                    try {
                        app = getPackageManager()
                                .getApplicationIcon(appInfo.getSplit0PackageName());
                        if (app != null) {
                            installedListAppHash.put(packageNameSplit0, app);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            holder.icon.setBackgroundDrawable(app);
            if (appInfo.isNew()) {
                holder.newicon.setImageResource(R.drawable.appmgr_tag_new);
            } else {
                holder.newicon.setImageBitmap(null);
            }

            // The voice package shows its name and description from string resources instead of
            // the AppInfo text.
            if (packageNameSplit0.equals("com.sellevia.intelligentvoice")) {
                holder.name.setText(mContext.getResources().getString(R.string.app_intelligentvoice_name));
                holder.desc.setText(mContext.getResources().getString(R.string.app_intelligentvoice_desc));
            } else {
                holder.name.setText(appInfo.getName());
                holder.desc.setText(appInfo.getDescription());
            }

            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dip2px(18.0F, mContext));
            // Installed rows have no price, so the field is cleared.
            holder.price.setText("");
            holder.price.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dip2px(12.0F, mContext));
            holder.desc.setTextColor(mContext.getResources().getColor(R.color.desc_gray));
            holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dip2px(12.0F, mContext));
            holder.appInfo = appInfo;
            return (convertView);
        }

        public void updateDataSet(List<AppInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's views and its app, stored as the row view's tag.
     */
    public final class ViewHolder {
        public ImageView newicon;
        public ImageView icon;
        public TextView name;
        public TextView desc;
        public TextView price;
        public AppInfo appInfo;
    }

    /**
     * Walks the recommend list off the main thread; each app whose icon is already cached or can
     * be fetched is published and becomes a row, so an app with no icon never appears in the
     * recommend list.
     */
    class LoadAppIcon extends AsyncTask<Object, AppInfo, Object> {

        protected Object doInBackground(Object... params) {
            setProgressBarIndeterminateVisibility(true);
            final List<AppInfo> recommendAppList = AppMgrContext
                    .getAppListManager().getRecommendAppList();
            for (int i = 0; i < recommendAppList.size(); i++) {
                AppInfo appInfo = recommendAppList.get(i);
                Object o = recomendListAppHash.get(appInfo
                        .getSplit0PackageName());
                if (o != null) {
                    publishProgress(appInfo);
                    continue;
                }

                // A fetched icon is stored before it is published, so getView finds it when the
                // row is drawn.
                Drawable app = ConfigFileManager.getIcon(appInfo);
                if (app != null) {
                    recomendListAppHash.put(appInfo.getSplit0PackageName(),
                            app);
                    publishProgress(appInfo);
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work starts, so the package receiver
            // sees the task as running at once.
            isLoadAppIconRunning = true;
        }

        @Override
        public void onProgressUpdate(AppInfo... value) {
            // Runs on the main thread, appending rows as icons arrive.
            addImage(value);
        }

        @Override
        protected void onPostExecute(Object result) {
            isLoadAppIconRunning = false;

            // A package change that came while loading is applied now through one full refresh,
            // which starts a new icon load.
            if (isLoadAppIconNeedReRunning) {
                isLoadAppIconNeedReRunning = false;
                updateAppList();
            }
        }

    }

    /**
     * Pops the other activities, then starts InitThread with the loading dialog; the sensor stays
     * off until finishReload runs.
     */
    private void reload() {

        isLoading = true;
        handler.sendEmptyMessage(MSG_POP_ALL);
        new InitThread(true).start();

        if (sensorMgr != null && sel != null && sensor != null) {
            sensorMgr.unregisterListener(sel, sensor);
        }
    }

    /**
     * Bound to the main looper so UI work asked for by the init threads runs on the main thread;
     * messages are dropped once the activity is finishing.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                AppMgrLog.d(TAG, "-----------AppListNewActivity IS FINISHING------");
                return;
            }

            switch (msg.what) {
                case INIT_SUCCESS:

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.dismiss();
                    }
                    // Applies the new manager to the screen and re-enables the sensor.
                    finishReload();

                    break;
                case INIT_ERROR:
                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.dismiss();
                    }

                    // Clears the shared manager after a failed init; on SDK 14 and above the
                    // network error screen opens and this activity finishes, below that only a log
                    // line is written.
                    AppMgrContext.setAppListManager(null);

                    System.out.println("AppListNewActivity========init error==========");
                    if (Util.getSDKVersionNumber() >= 14) {
                        Intent intent = new Intent(AppListNewActivity.this,
                                NetWorkErrorActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    AppMgrLog.d(TAG, "========init error==========");

                    break;
                case MSG_POP_ALL:
                    // Keeps this activity's class and pops the rest.
                    ActivityManager.getActivityManager().popAllActivityExceptOne(AppListNewActivity.this.getClass());

                    break;
                case MSG_SHOW_LOAD_DIALOG:
                    // A dialog is created only if none is showing, so repeated requests do not
                    // stack dialogs.
                    if (loadDialog == null || !loadDialog.isShowing()) {
                        loadDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.load_download), true,
                                false);
                    }
                    break;

                case 10:
                    break;
                case MSG_EXIT_THREAD:
                    // If the permit is free it is returned at once; otherwise the running init is
                    // told to stop through setInitThreadRun(false), and this waits for the permit
                    // and then returns it.
                    if (!AppMgrContext.initThreadSem.tryAcquire()) {
                        AppMgrContext.setInitThreadRun(false);
                        try {
                            AppMgrContext.initThreadSem.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AppMgrContext.initThreadSem.release();
                    } else {
                        AppMgrContext.initThreadSem.release();
                    }
                    break;

                case MSG_INIT_SENSOR:
                    if (sensorMgr != null && sel != null && sensor != null) {
                        sensorMgr.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        AppMgrLog.d(TAG, "Init sensorMgr success!");
                    }
                    // Sent when an MWS connection needs no reload; re-enables tilt switching and
                    // ends the loading state without refreshing lists.
                    isLoading = false;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    /**
     * Runs on each package added or removed broadcast; in the foreground it refreshes now or
     * defers to the icon task's end, in the background it leaves the work to onResume.
     */
    public class AppStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("android.intent.action.PACKAGE_ADDED")
                    || action.equals("android.intent.action.PACKAGE_REMOVED")) {
                if (isOnForground) {
                    if (isLoadAppIconRunning) {
                        // The list is refreshed once the icon task has finished
                        isLoadAppIconNeedReRunning = true;
                    } else {
                        AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = true;
                        updateAppList();
                    }
                } else {
                    isRefresh = true;
                }
            }

        }
    }

    /**
     * The "package" data scheme is needed because these broadcasts carry a package: data URI and
     * the filter would not match without it.
     */
    void initBroadCast() {
        appStateReceiver = new AppStateReceiver();
        IntentFilter myfilter = new IntentFilter();
        myfilter.addAction("android.intent.action.PACKAGE_ADDED");
        myfilter.addAction("android.intent.action.PACKAGE_REMOVED");
        myfilter.addDataScheme("package");
        registerReceiver(appStateReceiver, myfilter);
    }

    /**
     * The isRefresh field here hides the activity's field of the same name and only decides
     * whether the loading dialog is shown.
     */
    private class InitThread extends Thread {
        boolean isRefresh;

        InitThread(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        public void run() {
            if (isRefresh) {
                handler.sendEmptyMessage(MSG_SHOW_LOAD_DIALOG);
            }

            // Takes the init permit; if another init holds it, that one is told to stop and this
            // thread waits for the permit.
            if (!AppMgrContext.initThreadSem.tryAcquire()) {
                AppMgrContext.setInitThreadRun(false);
                try {
                    AppMgrContext.initThreadSem.acquire();
                } catch (InterruptedException e) {
                    AppMgrLog.e(TAG, e.getMessage(), e);
                }
            }
            AppMgrContext.setInitThreadRun(true);
            HardwareInfo hardwareInfo = AppMgrContext.getHardwareInfo();
            // Without hardware info there is nothing to load, so the permit is returned and the
            // dialog dismissed.
            if (null == hardwareInfo) {
                AppMgrContext.initThreadSem.release();
                if (loadDialog != null && loadDialog.isShowing()) {
                    loadDialog.dismiss();
                }
                return;
            }

            String pid = Util.getPID();
            // When the PID differs from the stored id, a new HardwareInfo carrying only that id
            // replaces it.
            if (pid != null && !pid.equals(hardwareInfo.getId())) {
                hardwareInfo = new HardwareInfo();
                hardwareInfo.setId(pid);
            }
            AppMgrContext.setHardwareInfo(hardwareInfo);
            setStatePolicyInfo(0);
            AppListManager appListManager = new AppListManager();
            // A result of 0 means failure; any other value installs the new manager, and 2 or 3
            // also save the policy time and the hardware id.
            int beginResult = appListManager.initAppList(hardwareInfo);
            if (beginResult != 0) {
                if (beginResult == 2 || beginResult == 3) {
                    savePolicyTime();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("hardwareid", hardwareInfo.getId());
                    editor.commit();
                }
                // The MWS setup runs before INIT_SUCCESS is posted, so finishReload sees the new
                // manager.
                if (appListManager.isExistVoice()) {
                    appListManager.setmMwsInfo(InitMwsThread(
                            mContext, hardwareInfo.getId(), Util.getMwsPort(), true));
                    initNoDisplay(Util.getMwsPort());
                    initVoiceValue(Util.getMwsPort());
                }

                AppMgrContext.setAppListManager(appListManager);
                handler.sendEmptyMessage(INIT_SUCCESS);
                setPolicyInfo(appListManager.getPolicyInfo());
                setStatePolicyInfo(2);
            } else {
                ReturnData returnData = appListManager.getReturnData();
                // A return code of "EXIT_THREAD" posts no error, so no error screen follows.
                if (!returnData.getReturnCode().equals("EXIT_THREAD")) {
                    Message msg = handler.obtainMessage(INIT_ERROR, returnData);
                    handler.sendMessage(msg);
                }
            }
            // Returns the permit on every path that got past the null hardware check.
            AppMgrContext.initThreadSem.release();
        }
    }

    /**
     * Same load as InitThread, started by an MWS Bluetooth connection, but it reloads only when
     * the PID differs from the stored id or the policy time has expired.
     */
    private class InitAppListMWSThread extends Thread {
        public InitAppListMWSThread() {
        }

        public void run() {

            if (!AppMgrContext.initThreadSem.tryAcquire()) {
                AppMgrContext.setInitThreadRun(false);
                try {
                    AppMgrContext.initThreadSem.acquire();
                } catch (InterruptedException e) {
                    AppMgrLog.e(TAG, e.getMessage(), e);
                }
            }

            AppMgrContext.setInitThreadRun(true);
            HardwareInfo hardwareInfo = AppMgrContext.getHardwareInfo();
            if (null == hardwareInfo) {
                AppMgrContext.initThreadSem.release();
                if (loadDialog != null && loadDialog.isShowing()) {
                    loadDialog.dismiss();
                }
                return;
            }

            String pid = Util.getPID();
            // Only continue when the head unit reported a usable PID
            if (pid != null && !pid.equals("default")) {
                Log.d("AppListNewActivity", "hardwareInfo.getId=" + hardwareInfo.getId() + ", pidFrPhone=" + pid);
                // A new PID is saved to preferences before loading; a matching PID reloads only
                // when chkPolicyTime reports the policy time as expired.
                if (!hardwareInfo.getId().equals(pid)) {
                    hardwareInfo = new HardwareInfo();
                    hardwareInfo.setId(pid);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("hardwareid", hardwareInfo.getId());
                    editor.commit();
                } else {
                    // Nothing to reload: the permit is returned and MSG_INIT_SENSOR ends the
                    // loading state.
                    if (!chkPolicyTime()) {
                        AppMgrContext.initThreadSem.release();
                        handler.sendEmptyMessage(MSG_INIT_SENSOR);
                        return;
                    }

                }
                // The dialog is shown only after the thread has decided to reload.
                handler.sendEmptyMessage(MSG_SHOW_LOAD_DIALOG);

                AppMgrContext.setHardwareInfo(hardwareInfo);
                setStatePolicyInfo(0);

                AppListManager appListManager = new AppListManager();
                int beginResult = appListManager.initAppList(hardwareInfo);
                // Same result handling as InitThread, except the hardware id was already saved
                // above when it changed.
                if (beginResult != 0) {
                    if (beginResult == 2 || beginResult == 3) {
                        savePolicyTime();
                    }
                    if (appListManager.isExistVoice()) {
                        appListManager.setmMwsInfo(InitMwsThread(
                                mContext, hardwareInfo.getId(), Util.getMwsPort(), true));
                        initNoDisplay(Util.getMwsPort());
                        initVoiceValue(Util.getMwsPort());
                    }
                    AppMgrContext.setAppListManager(appListManager);
                    handler.sendEmptyMessage(INIT_SUCCESS);
                    setPolicyInfo(appListManager.getPolicyInfo());
                    setStatePolicyInfo(2);
                } else {
                    ReturnData returnData = appListManager.getReturnData();
                    if (!returnData.getReturnCode().equals("EXIT_THREAD")) {
                        Message msg = handler.obtainMessage(INIT_ERROR, returnData);
                        handler.sendMessage(msg);
                    }
                }
                AppMgrContext.initThreadSem.release();
            } else {
                Log.d("AppListNewActivity", "can't get MWS PID== " + pid);

                AppMgrContext.initThreadSem.release();
                handler.sendEmptyMessage(MSG_INIT_SENSOR);
                return;
            }
        }
    }

    /**
     * Runs on the main thread from INIT_SUCCESS; it refreshes lists, restores the sensor, redraws
     * the notice icon and header from the new data and clears isLoading.
     */
    private void finishReload() {
        updateAppList();
        if (sensorMgr != null && sel != null && sensor != null) {
            sensorMgr.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            AppMgrLog.d(TAG, "Init sensorMgr success!");
        } else {
            AppMgrLog.d(TAG, "Init sensorMgr failed!");
        }

        if (AppMgrContext.isHasNewVersion()) {
            noticeIcon.setVisibility(View.VISIBLE);
        } else {
            noticeIcon.setVisibility(View.GONE);
        }
        // Same header rules as onCreate, now using the new hardware info and policy.
        if (AppMgrContext.getHardwareInfo().getId().equals("default")) {
            title.setText(R.string.app_title_unknown);
        } else {
            title.setVisibility(android.view.View.GONE);
            carinfo1.setVisibility(android.view.View.INVISIBLE);
            carinfo2.setVisibility(android.view.View.VISIBLE);
            if (AppMgrContext.getHardwareInfo().getModel() != null && !AppMgrContext.getHardwareInfo().getModel().equals("")) {
                carinfo2.setText(AppMgrContext.getHardwareInfo().getModel());
            } else {
                String unitType = AppMgrContext.getAppListManager().getPolicyInfo().getTargetInfo().getUnitType();
                if (unitType != null && !unitType.equals("")) {
                    carinfo2.setText(unitType);
                } else {
                    carinfo1.setVisibility(android.view.View.VISIBLE);
                    carinfo2.setVisibility(android.view.View.INVISIBLE);

                }
        }
        }
        isLoading = false;
        if (Util.getSDKVersionNumber() >= 14) {
            // Defaulting to "NO" means a missing key never opens AppDelayActivity; only a value
            // other than "NO" and "NEVER" does, on SDK 14 and above.
            String isNeedVoice = pref.getString("isNeedVoice", "NO");
            if (!isNeedVoice.equals("NEVER") && !isNeedVoice.equals("NO")) {
                Intent intent = new Intent(AppListNewActivity.this,
                        AppDelayActivity.class);
                intent.putExtra("appname", invoice_app_name);
                intent.putExtra("itemname", invoice_item_name);
                intent.putExtra("itemid", invoice_item_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppMgrLog.i(TAG, "*********onNewIntent***********");
        // Makes the resume that follows a new intent skip its background checks; that thread then
        // resets both flags.
        isFirst = true;
        isNeedChkPolicyTime = false;

        super.onNewIntent(intent);
    }

    @Override
    public void onMwsBtConnected(int state) {
        // Only state 1 starts the MWS reload, after popping other activities and removing the
        // sensor listener; super is called for every state.
        if (state == 1) {
            System.out.println("AppListNewActivity______onMwsBtConnected__________" + state);
            isLoading = true;
            handler.sendEmptyMessage(MSG_POP_ALL);

            if (sensorMgr != null && sel != null && sensor != null) {
                sensorMgr.unregisterListener(sel, sensor);
            }
            new InitAppListMWSThread().start();
        }
        super.onMwsBtConnected(state);
    }

    /**
     * Reopens LoadingActivity with isRefresh set to true in the extras and finishes this activity.
     */
    @Override
    protected void jump_to_loading() {
        super.jump_to_loading();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRefresh", true);
        Intent intent = new Intent(AppListNewActivity.this, LoadingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * The same fragment instance is added on each selection and removed on unselection;
     * reselecting does nothing.
     */
    private class TabListener implements ActionBar.TabListener {
        private TabContentFragment mFragment;

        public TabListener(TabContentFragment fragment) {
            mFragment = fragment;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.add(R.id.fr_tabcontent, mFragment);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.remove(mFragment);
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
