package com.calreto.hero60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	/** Starts the app as Android does: the manifest's launcher entry, built and resumed. */
	static ActivityController<UnityPlayerActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
	}

	static List<String> log(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void launchStartsUnityAmgReceiversAndFlurry() {
		UnityPlayerActivity activity = launch().get();
		assertEquals(activity, UnityPlayerActivity.get());
		assertTrue(log("Unity").contains("UnityPlayer created"));
		assertTrue(log("AMG").contains("onCreate UnityPlayerActivity"));
		assertTrue(log("Hero60").contains("PURCHASES_UPDATED Receiver Register"));
		assertTrue(FlurryAgent.isSessionActive());
	}
}
