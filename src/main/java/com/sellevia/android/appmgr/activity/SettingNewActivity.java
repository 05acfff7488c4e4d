/*
 * Settings screen built from a list of row objects, made once in onCreate, where each row supplies
 * its own view and its own tap action. A WebView on the same screen runs a page script for
 * clearing service data. The clear flow runs in order: the tap builds the dialogs and loads the
 * page, then the page script calls the settingdemo bridge. The bridge posts message codes to a
 * main-looper handler that shows the matching dialog. After the first showing, onResume rechecks
 * state on a background thread and may redirect to the loading or delay screens.
 */
package com.sellevia.android.appmgr.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.scaling.Scaling;
import com.sellevia.android.appmgr.util.Util;
import com.sellevia.android.appmgr.vespa.HttpDownloader;

import java.util.ArrayList;
import java.util.Locale;

public class SettingNewActivity extends ServiceActivity {

	/**
	 * Values passed to setStatusBarIconSetting by the status-icon switch: false hides, true
	 * displays.
	 */
	public static final boolean STATUS_HIDE = false;
	public static final boolean STATUS_DISPLAY = true;
	private static final String helpUrl = "http://www.vendor.example/app/op/help/";
	/**
	 * Results of chkWhichView. True means the shared button reads Setting_Value, which is the
	 * state in which the set layout is visible.
	 */
	private final boolean IN_SETTING_VIEW = true;
	private final boolean IN_ADJUST_VIEW = false;

	/**
	 * One settings row: getView builds the row's view and onItemClick handles a tap on it. The
	 * adapter and the list's click listener both look rows up by position in the same list.
	 */
	private interface ListAdapterHelper {
		void onItemClick(AdapterView<?>parent, View view, int position, long id);
		View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent);
	}

	private ListView lv_setting;
	private SettingListAdapter lv_settingAdapter;
	/**
	 * Fetched in onCreate before the manager null check, so it is set even when the screen jumps
	 * to loading. The scaling dialog listeners write into it directly.
	 */
	Scaling mScaling;
	private WebView mWebView;
	/**
	 * Adapter that hands each row's view to the ListAdapterHelper at that position; the item id is
	 * just the position.
	 */
	public class SettingListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<ListAdapterHelper> mListData;
		public SettingListAdapter(Context mContext,	ArrayList<ListAdapterHelper> listData){
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
			mListData = listData;
		}
		@Override
		public int getCount() {
			return mListData.size();
		}
		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			return mListData.get(position)
					.getView(mInflater, position, convertView, parent);
		}
	};

	/**
	 * Adds rows in display order, and the voice-guarded and language-guarded rows shift the
	 * positions of later rows. With voice present and a supported language there are eight rows
	 * and the version row is at position 7. With neither there are five rows and it is at position
	 * 4.
	 */
	private ArrayList<ListAdapterHelper> createListData() {
		ArrayList<ListAdapterHelper> data = new ArrayList<ListAdapterHelper>();
		data.add(new ListAdapterHelper(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			Intent intent = new Intent(SettingNewActivity.this, BackgroundSelectorNewActivity.class);
			// CLEAR_TOP brings back an existing instance of the target and closes what sits above
			// it; finish then removes this screen too.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			}
			public View getView(LayoutInflater inflater,
					int position, View convertView, ViewGroup parent) {
				return inflater.inflate(R.layout.wallpaper_list_item, null);
			};
		});

		data.add(new ListAdapterHelper(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap on this row only starts the background read and print of the stored
				// service values.
				outMwsData();
			}

			public View getView(LayoutInflater inflater,
					int position, View convertView, ViewGroup parent) {
				View convertView2 = inflater.inflate(R.layout.appicon_display_setting, null);
				Switch appIconSwitch = (Switch)convertView2.findViewById(R.id.status_switch);
				// The switch starts from the stored setting each time the row view is built.
				appIconSwitch.setChecked(getStatusBarIconSetting());
				TextView appIconSetting_textView = (TextView)convertView2.findViewById(R.id.AppIconSetting_textView);
				// Switch and label are set GONE here. The listener below still maps on to
				// STATUS_DISPLAY and off to STATUS_HIDE.
				appIconSwitch.setVisibility(View.GONE);
				appIconSetting_textView.setVisibility(View.GONE);
				appIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							setStatusBarIconSetting(STATUS_DISPLAY);
						} else {
							setStatusBarIconSetting(STATUS_HIDE);
						}
					}
				});
		return  convertView2;
			};
		});

		data.add(new ListAdapterHelper(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SettingNewActivity.this, HelpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

			public View getView(LayoutInflater inflater,
					int position, View convertView, ViewGroup parent) {
				return inflater.inflate(R.layout.help_list_item, null);
			};
		});
		data.add(new ListAdapterHelper(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SettingNewActivity.this, TermsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

			public View getView(LayoutInflater inflater,
					int position, View convertView, ViewGroup parent) {
				return inflater.inflate(R.layout.terms_list_item, null);
			};
		});
		// Added only when the app list manager reports voice; the contact row below uses the same
		// check.
		if(AppMgrContext.getAppListManager().isExistVoice()) {
			data.add(new ListAdapterHelper(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The dialogs must exist before the page loads, because the handler drops any
					// bridge message whose dialog is still null.
					initMwsConfimDig();
					mWebView.loadUrl("file:///android_asset/docroot/kys_clear.html");
				}

				public View getView(LayoutInflater inflater,
						int position, View convertView, ViewGroup parent) {
					return inflater.inflate(R.layout.delete_list_item, null);
				};
			});
		}
		if (isTutorialSupportCurrenLanguage()) {
			data.add(new ListAdapterHelper() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Unlike the other navigation rows, this one does not finish, so this screen
					// stays open under the popup.
					Intent localIntent = new Intent(getApplicationContext(), PopupActivity.class);
					localIntent.putExtra("url", "tutorial");
					startActivity(localIntent);
				}

				public View getView(LayoutInflater inflater,
						int position, View convertView, ViewGroup parent) {
					return inflater.inflate(R.layout.tutorial_list_item, null);
				};
			});
		}
		if(AppMgrContext.getAppListManager().isExistVoice()) {
			data.add(new ListAdapterHelper(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
						String version =  getVesrion();
						String url;
						// A version name containing the letter e picks the first URL and any other
						// picks the second. The fallback text "unknown version" also contains an
						// e.
						if(version.contains("e")) {
							url = "http://stg.portal.example/app/op/notice/IV_notice_jp_ja.html";
						} else {
							url = "http://www.portal.example/app/op/notice/IV_notice_jp_ja.html";
						}
						Intent mIntent = new  Intent("android.intent.action.VIEW",Uri.parse(url));
            startActivity(mIntent);
					}
					public View getView(LayoutInflater inflater,
							int position, View convertView, ViewGroup parent) {
						return inflater.inflate(R.layout.contact_information_list_item, null);
					};
				});
		}
		data.add(new ListAdapterHelper(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the version row also runs the background read and print of the service
				// values.
				outMwsData();
			}
			public View getView(LayoutInflater inflater,
					int position, View convertView, ViewGroup parent) {
				
				View convertView2 = inflater.inflate(R.layout.vesion_list_item, null);
				// The row layout's root must itself be a TextView, since it is cast directly.
				TextView tv = (TextView) convertView2;
				String version =getString(R.string.app_name)+ ":" + getVesrion();
				String copyright1 =getResources().getString(R.string.set_copyright1_tx);
				String copyright2 =getResources().getString(R.string.set_copyright2_tx);
				String rights =getResources().getString(R.string.set_rights_tx);
				String versionStr = version + "\n" + copyright1 + " 2013-2019 "+ copyright2 + "\n" + rights ;
				tv.setText(versionStr);
				return  convertView2;
			}
		});
		return data;
		
	}

	private AlertDialog mDialog = null;
	// shows the dialog matching the message sent from the JavaScript interface
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Codes 1 to 4 come from the bridge methods. A dialog is null until initMwsConfimDig
			// builds it, and onDestroy nulls it again if it was showing, so a code that arrives
			// then is dropped.
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (dialog_mws_confim != null) {
					dialog_mws_confim.show();
				}
				break;
			case 2:
				if (dialog_mws_OK != null) {
					dialog_mws_OK.show();
				}
				break;
			case 3:
				if (dialog_mws_error1 != null) {
					dialog_mws_error1.show();
				}
				break;
			case 4:
				if (dialog_mws_error2 != null) {
					dialog_mws_error2.show();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Makes onResume skip its recheck on the first resume after onCreate or onNewIntent; the
	 * background thread sets it to false after each pass.
	 */
	private boolean isFirst = true;
	/**
	 * Its label records which scaling layout is visible. chkWhichView and ToggleViewListener read
	 * and change it, so it must be assigned before either runs.
	 */
	Button btText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_settingnew_view);
		mScaling = Scaling.getInstance(this);

		final AppListManager appListManager = AppMgrContext.getAppListManager();
		// createListData queries the manager, so without one the screen goes to loading and none
		// of the views below are set up.
		if(appListManager == null) {
			jump_to_loading();
		} else {
			lv_setting = (ListView)findViewById(R.id.settingListView);
			lv_settingAdapter = new SettingListAdapter(this, createListData());
			lv_setting.setAdapter(lv_settingAdapter);
			mWebView = (WebView)findViewById(R.id.settingWebView);
			// JavaScript is required: the clear page's script calls the settingdemo bridge and is
			// called back through javascript: URLs.
			mWebView.getSettings().setJavaScriptEnabled(true);  
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			
			mWebView.setWebChromeClient(new WebChromeClient(){
				public boolean onJsAlert(WebView view, String url, String message, JsResult result){
					return super.onJsAlert(view, url, message, result);
				}
			}
			);
			mWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Asset URLs stay in the WebView and any other non-null URL is handed to an
					// external app. True is returned in every case, so the WebView never loads a
					// URL by itself; the asset case loads through the explicit loadUrl.
					if (isLocalAssetUrl(url)) {
						view.loadUrl(url);
					} else if (url != null) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							// When no app can open the URL, it is only logged.
							AppMgrLog.d(TAG, "no activity for url");
						}
					}
					return true;
				}
			}
			);
			// Starting fully zoomed out, with overview mode and a wide viewport, fits the page to
			// the view's width.
			mWebView.setInitialScale(1);
			mWebView.getSettings().setLoadWithOverviewMode(true);	
			mWebView.getSettings().setUseWideViewPort(true);
	        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);	
	        // Page scripts reach DemoJavaScriptInterface1 as the global object settingdemo; only
	        // its @JavascriptInterface methods are callable.
	        mWebView.addJavascriptInterface(new DemoJavaScriptInterface1(), "settingdemo");
			// A transparent selector means tapped rows show no highlight.
			lv_setting.setSelector(getResources().getDrawable(R.drawable.transparent));
	
			// Reset here so the onResume right after creation skips its recheck.
			isFirst = true;
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// Each tap is forwarded to the row object at that position, so the rows decide their
			// own actions.
			lv_setting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ListAdapterHelper item = (ListAdapterHelper)
							lv_settingAdapter.getItem(position);
					item.onItemClick(parent, view, position, id);
				}
	
			});
	
			// Returning true consumes every long press, so a long press never also fires the
			// normal item click.
			lv_setting.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(AppMgrContext.getAppListManager().isExistVoice()) {
						if (position == 5) {
							String version =  getVesrion();
							if(version.contains("e")) {
								
							}
						}
					} else {
						if (position == 4) {
							String version =  getVesrion();
							if(version.contains("e")) {
								
							}
						}
					}
					return true;
				}
			});
			// Set only on this branch; onResume's background thread uses it to build intents.
			mContext = this;
		}
	}

	/**
	 * True only for non-null URLs under the app's asset folder that contain no ".." anywhere.
	 */
	private static boolean isLocalAssetUrl(String url) {
		return url != null && url.startsWith("file:///android_asset/") && !url.contains("..");
	}

	/**
	 * Filled by the confirm dialog's worker thread before deleteMWSdata runs, then written back by
	 * writeLanAndCntry, which skips either one if it is null.
	 */
	private String vdid = null;
	private String vdid_password = null;
	private Context mContext;
	/**
	 * Builds each of the four dialogs only while its field is null, so repeated taps reuse them.
	 * All four are non-cancelable, so only their buttons close them.
	 */
	private void initMwsConfimDig(){
		
		if(dialog_mws_confim  == null){
			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage("Clear data of Intelligent VOICE ?");
			
			build.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The two reads run on a worker thread, and the script call returns to the UI
					// thread because WebView must be used there.
					mHandler.post(new Runnable() {                                  
						@Override
						public void run() {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									int port=Util.getMwsPort();
									
									HttpDownloader httpDownloader =new HttpDownloader();
									vdid =httpDownloader.getDataFrPhone(port, "vdid");
									vdid_password =httpDownloader.getDataFrPhone(port, "vdid_password");
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Called only after both values are saved, so
											// writeLanAndCntry, if the page calls it afterwards,
											// has them to write back.
											mWebView.loadUrl("javascript:deleteMWSdata("+Util.getMwsPort()+")");
										}
									});
								}
							}).start();		
						}
					});
				}
			});
			build.setNegativeButton(R.string.global_btn_cancle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			build.setCancelable(false);
			dialog_mws_confim = build.create();
		}
		
		if(dialog_mws_OK == null){
			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage("Success !");
			
			// An empty listener still lets the button close the dialog, since AlertDialog buttons
			// dismiss it after their listener runs.
			build.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			build.setCancelable(false);
			dialog_mws_OK = build.create();
		}
		
		if(dialog_mws_error1 == null){
			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage("Clear error[001] : Please try tap button again");
			
			build.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			build.setCancelable(false);
			dialog_mws_error1 = build.create();
		}
		
		if(dialog_mws_error2 == null){
			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage("Clear error[002] : Please try tap button again");
			
			build.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			build.setCancelable(false);
			dialog_mws_error2 = build.create();
		}
		
	}
	
	
	@Override
	public void onSelleviaServiceConnected() {
		super.onSelleviaServiceConnected();
		// Redraws the rows once the service connects, so each row's getView runs again.
		lv_settingAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the up arrow enabled in onCreate, returns to the app list.
		Intent mIntent = new Intent(SettingNewActivity.this, AppListNewActivity.class);
		AppMgrLog.d(TAG, "jumpToAppList");
		// REORDER_TO_FRONT brings an existing app list instance forward instead of creating
		// another.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(mIntent);
		finish();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is the value of KeyEvent.KEYCODE_BACK. Only the first press goes back to the app list;
		// repeats are consumed and do nothing, and other keys, such as volume, go on to the system.
		final int keyKeyBack = 4;
		if ((keyCode == keyKeyBack)
				&& (event.getRepeatCount() == 0)) {
			Intent mIntent = new Intent(SettingNewActivity.this, AppListNewActivity.class);
			AppMgrLog.d(TAG, "KEYCODE_BACK");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(mIntent);
			finish();
		}
		// Because of the short-circuit, super.onKeyDown is only called for keys other than back.
		return keyCode == keyKeyBack || super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unused")
	private String getVesrion() {
		PackageInfo info = null;
		String result ="";
		final String packagename = "com.sellevia.android.appmgr";
		try {
			info = this.getPackageManager().getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			result = "unknown version";
			return result;
		}
		result = info.versionName;
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread runs on each resume. A failed rule check or a true policy-time check sends
		// the screen to loading. Otherwise, with voice present, it refreshes the service info and
		// values, and checkToAppDelay may redirect to AppDelayActivity with the pending app name,
		// item name and item id.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The else belongs to the inner if, and isFirst = false runs on every pass,
				// whichever branch was taken.
				if (!isFirst)
					if (!chkRuleState() || chkPolicyTime()) {
						Intent loaIntent = new Intent(mContext,
								LoadingActivity.class);
						startActivity(loaIntent);
						finish();
					} else {
						AppListManager appListManager = AppMgrContext
								.getAppListManager();
						HardwareInfo hardwareInfo = AppMgrContext
								.getHardwareInfo();
						if (appListManager.isExistVoice()) {
							appListManager.setmMwsInfo(InitMwsThread(
									mContext, hardwareInfo.getId(),
									Util.getMwsPort(),false));
							initNoDisplay(Util.getMwsPort());
							initVoiceValue(Util.getMwsPort());
							
							if (checkToAppDelay()) {
								Intent intent = new Intent(mContext,AppDelayActivity.class);
								intent.putExtra("appname", invoice_app_name);
								intent.putExtra("itemname", invoice_item_name);
								intent.putExtra("itemid", invoice_item_id);
								startActivity(intent);
								finish();
				    	   }
						}
					}
				isFirst = false;
			}

		}).start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes the next onResume skip its recheck.
		isFirst = true;
	}

	private AlertDialog dialog_mws_confim = null;
	private AlertDialog dialog_mws_OK = null;
	private AlertDialog dialog_mws_error1 = null;
	private AlertDialog dialog_mws_error2 = null;
	
	
	
	/**
	 * Compares the label with the text Setting_Value; any other label, including Adjust_Value,
	 * gives IN_ADJUST_VIEW.
	 */
	final boolean chkWhichView() {
		Button btConfirm = btText;

		if (btConfirm.getText().equals("Setting_Value")) {
			return IN_SETTING_VIEW;
		} else {
			return IN_ADJUST_VIEW;
		}
	}

	/**
	 * Page scripts call these methods on a WebView background thread, so dialog requests go
	 * through mHandler as message codes 1 to 4 rather than showing dialogs directly.
	 */
	final class DemoJavaScriptInterface1 {
		
		public DemoJavaScriptInterface1() {
			
		}
		
		@JavascriptInterface
		public void javaShowConfimDia() {
			mHandler.sendEmptyMessage(1);
		}
		
		@JavascriptInterface
		public void writeLanAndCntry() {
			// Posts to the main thread only to start a worker. There saveMwsData runs first, the
			// saved id and password are written back when non-null, and the approval flag is
			// always written as OK.
			mHandler.post(new Runnable() {                                  
				@Override
				public void run() {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							int port=Util.getMwsPort();
							
							HttpDownloader httpDownloader =new HttpDownloader();
							saveMwsData(port, true);
							if (vdid != null) {
								httpDownloader.writeDataToPhone("vdid", vdid, port);
							}
						    
							if (vdid_password != null) {
								httpDownloader.writeDataToPhone("vdid_password", vdid_password, port);
							}
						    httpDownloader.writeDataToPhone("term_aprroval_flag","OK",port);
						}
					}).start();		
				}
			});
		}
		
		@JavascriptInterface
		public void showOkDia() {
			mHandler.sendEmptyMessage(2);
		}
		
		@JavascriptInterface
		public void showError1Dia() {
			mHandler.sendEmptyMessage(3);
		}
		
		@JavascriptInterface
		public void showError2Dia() {
			mHandler.sendEmptyMessage(4);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Each dialog is dismissed and cleared only if it is showing at this point; a dialog that
		// was built but is hidden keeps its reference.
		super.onDestroy();
		
		if (mWebView != null) {
			mWebView.destroy();
		}
		
		if (dialog_mws_confim != null && dialog_mws_confim.isShowing()) {
			dialog_mws_confim.dismiss();
			dialog_mws_confim = null;
		} 
		
		if(dialog_mws_OK != null && dialog_mws_OK.isShowing()){
			dialog_mws_OK.dismiss();
			dialog_mws_OK = null;
		}
		
		if(dialog_mws_error1 != null && dialog_mws_error1.isShowing()){
			dialog_mws_error1.dismiss();
			dialog_mws_error1 = null;
		}
		
		if(dialog_mws_error2 != null && dialog_mws_error2.isShowing()){
			dialog_mws_error2.dismiss();
			dialog_mws_error2 = null;
		}
	}

	
	public static final String TAG = "SettingNewActivity";
	
	@Override
	public void onMwsBtConnected(int btState) {
		super.onMwsBtConnected(btState);
		// Only state 1 triggers chkPid, which runs on its own thread.
		if (btState == 1) {
			new Thread(new Runnable() {
				
				public void run() {
					
					chkPid();
				}
			}).start();
		}
	}

	@Override
	protected void jump_to_loading() {
		// Starts LoadingActivity with the extra isRefresh set to true, then closes this screen.
		super.jump_to_loading();
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("isRefresh", true);
		Intent intent = new Intent(SettingNewActivity.this, LoadingActivity.class);
		intent.putExtras(mBundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads nine named values from the service at the current port on a worker thread and prints
	 * them to standard output. The password is printed only as null or a mask.
	 */
	private void outMwsData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int port = Util.getMwsPort();
				HttpDownloader httpDownloader = new HttpDownloader();
				String vdid_test = httpDownloader.getDataFrPhone(port, "vdid");
				String vdid_password_test = httpDownloader.getDataFrPhone(port, "vdid_password");
				String term_aprroval_flag_test = httpDownloader.getDataFrPhone(port, "term_aprroval_flag");
				String language_test = httpDownloader.getDataFrPhone(port, "language");
				String country_test = httpDownloader.getDataFrPhone(port, "country");
				String appName_test = httpDownloader.getDataFrPhone(port, "smartphone_app_name");
				String osName_test = httpDownloader.getDataFrPhone(port, "os_name");
				String appmgrVersion_test = httpDownloader.getDataFrPhone(port, "app_version");
				String serverCat_test = httpDownloader.getDataFrPhone(port, "server_connect");
				System.out.println("(vdid_test,vdid_password_test,term_aprroval_flag_test,language_test,country_test,\n" +
						"appName_test,osName_test,appmgrVersion_test,serverCat_test)\n" +
						"(" +
							vdid_test + "," +
							(vdid_password_test == null ? "null" : "****") + "," +
							term_aprroval_flag_test + "," +
							language_test + "," +
							country_test + "," +
							appName_test + ",\n" +
							osName_test + "," +
							appmgrVersion_test + "," +
							serverCat_test +
						")");
			}
		}).start();
	}
	
	/* get launguage to check whether the tutorial support. */
	private boolean isTutorialSupportCurrenLanguage() {
		// Builds language_COUNTRY from the default locale, so ja and JP give ja_JP. Only the eight
		// listed pairs pass; en_AU, or a locale with no country such as en_, returns false.
		String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		if (lang.equals("ja_JP") || lang.equals("en_US") || lang.equals("fr_CA") || lang.equals("es_MX") || lang.equals("de_DE") || lang.equals("it_IT") || lang.equals("fr_FR") || lang.equals("en_GB")) {
			return true;
		}
		else
			return false;
		
	}
}
