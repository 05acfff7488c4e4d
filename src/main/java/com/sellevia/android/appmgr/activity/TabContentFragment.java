package com.sellevia.android.appmgr.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A tab of the app list: shows its list (type 1 recommended, 2 installed).
 */
public class TabContentFragment extends Fragment {

	private ListView listView;

	public TabContentFragment() {
	}

	public TabContentFragment(int type, ListView listView) {
		this.listView = listView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (listView == null) {
			return null;
		}
		if (listView.getParent() instanceof ViewGroup) {
			((ViewGroup) listView.getParent()).removeView(listView);
		}
		return listView;
	}

	/**
	 * Shows the list's data anew.
	 */
	public void updateContent() {
		if (listView != null && listView.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}
}
