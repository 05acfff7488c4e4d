/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package com.sellevia.android.appmgr.activity;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
