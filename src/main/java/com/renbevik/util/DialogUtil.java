package com.renbevik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 提示对话框，可在任意线程调用
 */
public class DialogUtil {

	public static void showDialog(Activity activity, int msgId, boolean finishOnOk) {
		showDialog(activity, activity.getString(msgId), finishOnOk);
	}

	/**
	 * @param finishOnOk 为true时点击确定后关闭当前界面
	 */
	public static void showDialog(final Activity activity, final String msg, final boolean finishOnOk) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(msg)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (finishOnOk) {
									activity.finish();
								}
							}
						}).create().show();
			}
		});
	}
}
