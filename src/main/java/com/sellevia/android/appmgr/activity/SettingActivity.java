package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevia.android.appmgr.R;

/**
 * The settings of the old app list: wallpaper, help and terms.
 */
public class SettingActivity extends Activity {

	private static final Class<?>[] SCREENS = { BackgroundSelectorNewActivity.class, HelpActivity.class, TermsActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.set_wallpaper), getString(R.string.set_help), getString(R.string.set_terms) }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(SettingActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
