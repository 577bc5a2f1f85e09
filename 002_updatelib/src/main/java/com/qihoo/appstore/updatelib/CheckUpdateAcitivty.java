/*
 * Shows an update dialog for the AppInfo passed in the intent. The message is built from the
 * update log and the formatted full size, plus the patch size when isPatchUpdate is set. The
 * positive button hands off to UpdateManager.doPatchUpdate and the negative button to doUpdate.
 * Every way of dismissing the dialog finishes the activity.
 */
package com.qihoo.appstore.updatelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;

/**
 * 更新对话框：通过手机助手更新，或直接下载更新
 */
public class CheckUpdateAcitivty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is required; without it, updateInfo is null and the size formatting on the
		// next line throws.
		final AppInfo updateInfo = getIntent().getParcelableExtra(UpdateManager.KEY_UPDATE_INFO);
		String size = Formatter.formatFileSize(this, updateInfo.size);
		String message;
		// The first resource gets three format arguments (log, full size, patch size) and the
		// second gets two (log, full size).
		if (updateInfo.isPatchUpdate) {
			message = RHelper.getString(this, "appstore_dialog_message_update", updateInfo.updateLog, size,
					Formatter.formatFileSize(this, updateInfo.patchUpdateSize));
		} else {
			message = RHelper.getString(this, "appstore_dialog_message_update_patch", updateInfo.updateLog, size);
		}
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any click other than the positive button, which here means the negative one,
				// goes to a direct update.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					UpdateManager.doPatchUpdate(CheckUpdateAcitivty.this, updateInfo);
				} else {
					UpdateManager.doUpdate(CheckUpdateAcitivty.this, updateInfo);
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle(RHelper.getString(this, "appstore_dialog_title_found_new_version", updateInfo.versioName))
				.setMessage(message)
				.setPositiveButton(RHelper.getString(this, updateInfo.isPatchUpdate ? "appstore_update_patch" : "appstore_update_speed"), onClick)
				.setNegativeButton(RHelper.getString(this, "appstore_update"), onClick)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Finishing here means this activity, which shows nothing but the dialog,
						// does not stay open once the dialog is gone.
						finish();
					}
				})
				.show();
	}
}
