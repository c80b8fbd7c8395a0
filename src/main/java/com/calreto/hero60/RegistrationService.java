package com.calreto.hero60;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Hands each new push token from Firebase to the activity's token receiver.
 */
public class RegistrationService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String token) {
		Intent registrationComplete = new Intent("registrationComplete");
		registrationComplete.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
