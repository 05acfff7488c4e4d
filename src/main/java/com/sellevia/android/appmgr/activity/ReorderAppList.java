package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.model.AppInfo;

import java.util.List;

/**
 * Orders the home grid from the old app list: a tapped app moves to the top.
 */
public class ReorderAppList extends Activity {

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppListManager manager = AppMgrContext.getAppListManager();
				List<AppInfo> grid = manager.getLandscapeAppList();
				grid.add(0, grid.remove(position));
				manager.reOrderAppList();
				AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = true;
				AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = true;
				fill();
			}
		});
		setContentView(list);
		fill();
	}

	private void fill() {
		adapter.clear();
		AppListManager manager = AppMgrContext.getAppListManager();
		if (manager != null) {
			for (AppInfo app : manager.getLandscapeAppList()) {
				adapter.add(app.getName());
			}
		}
	}
}
