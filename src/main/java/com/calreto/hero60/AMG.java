/*
 * The lifecycle hooks below keep no state and send nothing to Unity; each one only writes an info
 * line under tag AMG, with the callback name and its argument where it has one. UnitySendMessage
 * is the only path to Unity: it fixes the target object and passes the method and parameter
 * through unchanged. The activity tests check that these lines appear in lifecycle order.
 */
package com.calreto.hero60;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Bridge between the activity and Unity: sends messages to the Unity object "AMG" and is told of
 * each step of the activity's life.
 */
public class AMG
{
	private static final String TAG = "AMG";

	public static void UnitySendMessage(String method, String param) {
		UnityPlayer.UnitySendMessage("AMG", method, param);
	}

	/**
	 * Logs the activity's local class name, for example "onCreate UnityPlayerActivity".
	 */
	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate " + activity.getLocalClassName());
	}

	/**
	 * On a first launch the bundle is null, so the line reads "onCreate savedInstanceState null".
	 */
	public static void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate savedInstanceState " + savedInstanceState);
	}

	public static void onStart() {
		Log.i(TAG, "onStart");
	}

	public static void onStop() {
		Log.i(TAG, "onStop");
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onDestroy() {
		Log.i(TAG, "onDestroy");
	}

	public static void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged " + hasFocus);
	}

	public static void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent " + intent);
	}

	/**
	 * Logs only the two codes and leaves out the data intent.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}
}
