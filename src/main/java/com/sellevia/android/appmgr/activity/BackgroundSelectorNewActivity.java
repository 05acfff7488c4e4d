package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.configfilemanager.ConfigFileManager;

/**
 * Chooses the home grid's wallpaper.
 */
public class BackgroundSelectorNewActivity extends Activity {

	private static final int[] COLORS = { 0, Color.rgb(0x20, 0x40, 0x80), Color.rgb(0x20, 0x60, 0x30) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.wallpaper_default), getString(R.string.wallpaper_blue), getString(R.string.wallpaper_green) }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getSharedPreferences(ConfigFileManager.WALLPAPER_PREFS, Context.MODE_PRIVATE).edit()
						.putInt("color", COLORS[position]).commit();
				AppMgrContext.setBackgroundChaned(true);
				finish();
			}
		});
		setContentView(list);
	}
}
