/*
 * Robolectric tests that drive UnityPlayerActivity through launch, lifecycle, input, permissions,
 * push messages, error logging and broadcasts. They check the results mostly through the Android
 * log: UnityPlayer calls appear under tag Unity, the AMG hooks under AMG, and the activity's own
 * lines under Hero60. Each test starts from launch(), which resolves the manifest's launcher
 * entry, so a renamed activity fails there first. Permission tests call onRequestPermissionsResult
 * directly, read the newest alert dialog and click its buttons. Tests that send broadcasts or
 * click idle the main looper afterwards, because receivers and click results run there.
 */
package com.calreto.hero60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calreto.util.AMGUtil;
import com.flurry.android.FlurryAgent;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	/** Starts the app as Android does: the manifest's launcher entry, built and resumed. */
	static ActivityController<UnityPlayerActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		// With no launcher entry this returns null, and the next line fails with a
		// NullPointerException.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so every test
		// begins in the resumed state.
		return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
	}

	/**
	 * Keeps log order, so tests can compare whole sequences.
	 */
	static List<String> log(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void launchStartsUnityAmgReceiversAndFlurry() {
		UnityPlayerActivity activity = launch().get();
		// get() must return this instance, because AMGUtil reaches the activity through it.
		assertEquals(activity, UnityPlayerActivity.get());
		assertTrue(log("Unity").contains("UnityPlayer created"));
		assertTrue(log("AMG").contains("onCreate UnityPlayerActivity"));
		// The exact list means each receiver is registered once, in this order, with nothing else
		// logged under Hero60.
		assertEquals(Arrays.asList("PURCHASES_UPDATED Receiver Register", "RegistrationBroadcast Receiver Register"),
				log("Hero60"));
		assertTrue(FlurryAgent.isSessionActive());
	}

	@Test
	public void lifecycleReachesUnityAndAmgAndWakeLockIsHeldInFront() {
		ActivityController<UnityPlayerActivity> controller = launch();
		// The wake lock is static; it is held while the activity is resumed and released on pause.
		assertTrue(UnityPlayerActivity.mWakeLock.isHeld());
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Unity logs the landscape orientation as 2, the value of ORIENTATION_LANDSCAPE.
		controller.windowFocusChanged(true).configurationChange(config).pause();
		assertFalse(UnityPlayerActivity.mWakeLock.isHeld());
		// The request code passes straight through to AMG, and RESULT_OK logs as -1.
		controller.get().onActivityResult(9000, Activity.RESULT_OK, null);
		controller.stop().destroy();
		// Unity gets no start or stop, and destroy reaches it as quit.
		assertEquals(Arrays.asList("UnityPlayer created", "resume", "windowFocusChanged true",
				"configurationChanged orientation 2", "pause", "quit"), log("Unity"));
		// onCreate reaches AMG twice, first with the activity name and then with the bundle.
		assertEquals(Arrays.asList("onCreate UnityPlayerActivity", "onCreate savedInstanceState null", "onStart",
				"onResume", "onWindowFocusChanged true", "onPause", "onActivityResult 9000 -1", "onStop", "onDestroy"),
				log("AMG"));
	}

	@Test
	public void lockedResumeWaitsForUnlockOnce() {
		Context app = RuntimeEnvironment.getApplication();
		// Restricted input mode makes the keyguard report the device as locked, so the resume work
		// must wait.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		launch();
		assertFalse(UnityPlayerActivity.mWakeLock.isHeld());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Broadcasts are delivered on the main looper, and idling lets the receiver run before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayerActivity.mWakeLock.isHeld());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		// Across the locked launch and two unlocks, onResume reaches AMG only once, so the second
		// ACTION_USER_PRESENT must have no effect.
		assertEquals(1, Collections.frequency(log("AMG"), "onResume"));
	}

	@Test
	public void inputReachesUnityPlayer() {
		UnityPlayerActivity activity = launch().get();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// This constructor builds an ACTION_MULTIPLE event that carries characters, which must be
		// forwarded too.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
		int injected = 0;
		for (String message : log("Unity"))
			if (message.startsWith("injectEvent"))
				injected++;
		// Five events went in, so each key down, key up, multiple, touch and hover event reaches
		// the player exactly once.
		assertEquals(5, injected);
	}

	/**
	 * The order matters: GetListNeedPermission must return the permissions in this order, and
	 * denyAll pairs results with them by index.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

	/** Android's answer: every permission denied. Returns the dialog the activity then shows. */
	static AlertDialog denyAll(UnityPlayerActivity activity) {
		// 0x64 is the request code these tests use for results, and -1 is PERMISSION_DENIED for
		// each permission.
		activity.onRequestPermissionsResult(0x64, PERMISSIONS, new int[] { -1, -1, -1, -1 });
		// Returns null when the activity showed no dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button, int label) {
		// Compares the label with the string resource before clicking, so swapped buttons fail
		// here.
		assertEquals(dialog.getContext().getString(label), dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted, such as a new request or finish().
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertSettingsOpenedAndFinished(UnityPlayerActivity activity) {
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen must target this app through a package: URI.
		assertEquals("package:com.calreto.hero60", settings.getDataString());
		// Opening settings also finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void permissionsAreAskedUntilGrantedAndAllGrantedTellsUnity() {
		UnityPlayerActivity activity = launch().get();
		// Right after launch nothing is granted, so all four permissions are needed.
		assertEquals(Arrays.asList(PERMISSIONS), activity.GetListNeedPermission());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		assertTrue(activity.GetListNeedPermission().isEmpty());
		activity.RequestNeedPermission(activity.GetListNeedPermission());
		// With the list empty, RequestNeedPermission must not ask Android for anything.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// 0 is PERMISSION_GRANTED. When all are granted, Unity gets NextProcessByPermission with
		// All_Permission_Have.
		activity.onRequestPermissionsResult(0x64, PERMISSIONS, new int[] { 0, 0, 0, 0 });
		assertTrue(log("Unity").contains("UnitySendMessage AMG NextProcessByPermission All_Permission_Have"));
	}

	@Test
	public void firstDenialConfirmsThenLaterDenialOffersSettings() {
		UnityPlayerActivity activity = launch().get();
		AlertDialog confirm = denyAll(activity);
		// The first denial stores permissionchecked as 1; that stored value is what changes the
		// dialog shown on the next denial.
		assertEquals(1, AMGUtil.LoadDataInt("", "permissionchecked"));
		// OK on the first dialog asks for the same four permissions again.
		click(confirm, AlertDialog.BUTTON_POSITIVE, R.string.request_permission_access);
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		// Once the flag is stored, a second denial shows a dialog whose OK opens app settings
		// instead.
		click(denyAll(activity), AlertDialog.BUTTON_POSITIVE, R.string.request_permission_setting);
		assertSettingsOpenedAndFinished(activity);
	}

	@Test
	public void noOnConfirmDialogFinishes() {
		UnityPlayerActivity activity = launch().get();
		// NO finishes the activity without asking again.
		click(denyAll(activity), AlertDialog.BUTTON_NEGATIVE, R.string.request_permission_no);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void permissionNoLongerShowingRationaleOpensSettingsAtOnce() {
		UnityPlayerActivity activity = launch().get();
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		for (String permission : PERMISSIONS)
			packageManager.setShouldShowRequestPermissionRationale(permission, true);
		activity.RequestNeedPermission(activity.GetListNeedPermission());
		// The rationale flag is true for every permission before the request and false for one
		// afterwards. The test expects the activity then to skip any dialog and open settings at
		// once.
		packageManager.setShouldShowRequestPermissionRationale(PERMISSIONS[1], false);
		assertNull(denyAll(activity));
		assertSettingsOpenedAndFinished(activity);
	}

	@Test
	public void pushMessageIsForwardedToFirebase() {
		ActivityController<UnityPlayerActivity> controller = launch();
		// Either id key marks the intent as a push message.
		for (String idKey : new String[] { "google.message_id", "message_id" }) {
			Intent message = new Intent().putExtra("from", "sender").putExtra(idKey, "m1").setData(Uri.parse("push:1"));
			controller.newIntent(message);
			// The activity must start the forwarding service with a RECEIVE action and the
			// message's data URI.
			Intent forward = shadowOf(controller.get()).getNextStartedService();
			assertEquals(MessageForwardingService.class.getName(), forward.getComponent().getClassName());
			assertEquals("com.google.android.c2dm.intent.RECEIVE", forward.getAction());
			assertEquals(message.getData(), forward.getData());
			// Robolectric records started services without running them, so this test runs the
			// service itself.
			Robolectric.buildService(MessageForwardingService.class, forward).create().startCommand(0, 1);
		}
		// Both forwards must log the same id and sender.
		assertEquals(Collections.nCopies(2, "message m1 from sender"), log("MessageForwarding"));
	}

	@Test
	public void pushMessageWithoutSenderIsNotForwarded() {
		ActivityController<UnityPlayerActivity> controller = launch();
		controller.newIntent(new Intent().putExtra("google.message_id", "m1"));
		// Without a from extra nothing is forwarded and no service starts.
		assertNull(shadowOf(controller.get()).getNextStartedService());
	}

	@Test
	public void errorHandleWritesDeviceLogToFile() throws Exception {
		UnityPlayerActivity activity = launch().get();
		activity.CallErrorHandle();
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(SendLogMailService.class.getName(), start.getComponent().getClassName());
		// CallErrorHandle must set LogWriteMode, or the service writes nothing.
		assertTrue(start.getBooleanExtra("LogWriteMode", false));
		SendLogMailService service = Robolectric.buildService(SendLogMailService.class, start).create().startCommand(0, 1).get();
		File written = new File(service.getExternalFilesDir(null), "log.txt");
		// In logcat's dump format the launch line appears as "I/Hero60: " followed by the message.
		assertTrue(new String(Files.readAllBytes(written.toPath())).contains("I/Hero60: PURCHASES_UPDATED Receiver Register"));
		// The service must stop itself once it has written the file.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void pushTokenFromFirebaseReachesGetToken() {
		UnityPlayerActivity activity = launch().get();
		// The token stays empty until a token broadcast arrives.
		assertEquals("", activity.getToken());
		RegistrationService service = Robolectric.setupService(RegistrationService.class);
		for (String token : new String[] { "a", "b" }) {
			service.onNewToken(token);
			shadowOf(Looper.getMainLooper()).idle();
			// Each new token replaces the one before it, as seen through getToken.
			assertEquals(token, activity.getToken());
		}
	}

	@Test
	public void purchasesUpdatedTellsUnity() {
		launch();
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.billing.OTHER"));
		shadowOf(Looper.getMainLooper()).idle();
		// Another billing action must be ignored.
		assertFalse(log("Unity").contains("UnitySendMessage AMG OnPromotionCode "));
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		shadowOf(Looper.getMainLooper()).idle();
		// The parameter is empty, which is why the expected line ends in a space.
		assertTrue(log("Unity").contains("UnitySendMessage AMG OnPromotionCode "));
	}
}
