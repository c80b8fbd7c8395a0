/*
 * Holds only the latest token. getToken returns an empty string until a broadcast carrying a token
 * arrives.
 */
package com.calreto.hero60;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the push token that RegistrationService broadcasts.
 */
public class SendRegistrationBroadcast extends BroadcastReceiver
{
	private String mToken = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		String token = intent.getStringExtra("token");
		// A broadcast without the extra keeps the earlier token.
		if (token != null)
			mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
