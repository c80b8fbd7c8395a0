/*
 * The dialog and preference helpers reach the running activity through UnityPlayerActivity.get(),
 * so they need it to have been created first. Values live in private SharedPreferences files named
 * by the caller. Errors go to the Android log under tag AMG.
 */
package com.calreto.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.calreto.hero60.UnityPlayerActivity;

public class AMGUtil
{
	private static final String TAG = "AMG";

	/**
	 * Shows a dialog that only its two buttons close: OK calls onClickOK, the other onClickNO.
	 */
	public static void openConfirmDialog(int title, int message, int ok, int no, final DialogCallback callback) {
		// The title, message and button labels are string resource ids, not text.
		new AlertDialog.Builder(UnityPlayerActivity.get())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onClickOK();
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onClickNO();
					}
				})
				.show();
	}

	public static int LoadDataInt(String name, String key) {
		// A missing key reads as 0, so a stored 0 and an unset value look the same.
		return UnityPlayerActivity.get().getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void SaveDataInt(String name, String key, int value) {
		// apply() writes to disk in the background, but LoadDataInt sees the new value at once.
		UnityPlayerActivity.get().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}

	public static void PrintLogError(String msg) {
		Log.e(TAG, msg);
	}
}
