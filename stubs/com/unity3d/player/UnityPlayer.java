// Stand-in for the Unity engine's player view, which is not available here: a plain view that
// logs (tag "Unity") each call the app makes to it, so that the Java side can run without Unity.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	private static final String TAG = "Unity";

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
		Log.i(TAG, "UnityPlayer created");
	}

	public static void UnitySendMessage(String gameObject, String method, String param) {
		Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + param);
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged orientation " + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent " + event);
		return true;
	}
}
