// Stand-in for the service of Firebase's Unity messaging plug-in, which is not available here: it
// logs the message id and sender of the push message it is started with, then stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String messageId = intent.getStringExtra("google.message_id");
		if (messageId == null)
			messageId = intent.getStringExtra("message_id");
		Log.i("MessageForwarding", "message " + messageId + " from " + intent.getStringExtra("from"));
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
