/*
 * Each start runs "logcat -d", which prints the current buffer and exits, and copies its output in
 * 8 KiB chunks. Opening the file with FileOutputStream replaces any earlier log.txt. Failures only
 * reach the error log.
 */
package com.calreto.hero60;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calreto.util.AMGUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * With LogWriteMode set, writes the device log to log.txt in the app's external files folder,
 * then stops.
 */
public class SendLogMailService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a restart the intent can be null, and without the flag nothing is written.
		if (intent != null && intent.getBooleanExtra("LogWriteMode", false)) {
			try (InputStream in = Runtime.getRuntime().exec(new String[] { "logcat", "-d" }).getInputStream();
					OutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), "log.txt"))) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} catch (IOException e) {
				AMGUtil.PrintLogError("SendLogMailService: " + e);
			}
		}
		// Stops on every path, including failure, and START_NOT_STICKY keeps the system from
		// restarting it.
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
