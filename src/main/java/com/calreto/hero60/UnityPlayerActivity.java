/*
 * Hosts the Unity player in a full-screen activity and forwards lifecycle, input, configuration
 * and focus events to it and to AMG's static hooks. On Android 6.0 and later it asks for four
 * runtime permissions. The result goes to Unity as a message, to a retry dialog, or to the app's
 * system settings page followed by finish. onCreate stores the instance in a static field so get()
 * can reach it from other code. resuming() acquires a dim wake lock and onPause releases it; if
 * the keyguard is up on resume, an unlock receiver runs resuming() later. Receivers for purchase
 * updates and registration broadcasts are registered in onCreate and removed in onDestroy.
 */
package com.calreto.hero60;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.calreto.iap.AMGPromotionCodeReceiver;
import com.calreto.util.AMGUtil;
import com.calreto.util.DialogCallback;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Created in onCreate; every input and lifecycle override below dereferences it, so none of
	 * them may run before onCreate.
	 */
	protected UnityPlayer mUnityPlayer;
	public static final int ANDROID_BUILD_GINGERBREAD = 9;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;


	//Broadcast Receiver To get FCM Token
	private static final String TAG = "Hero60";
	/**
	 * Guards the LocalBroadcastManager registration so that RegRegisterReceiver and
	 * RegUnregisterReceiver can each be called repeatedly without double-registering or
	 * unregistering twice.
	 */
	private boolean mIsReceiverRegistered;
	private SendRegistrationBroadcast	mRegistrationBroadcastReceiver;
	private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
	/**
	 * onNewIntent looks up this key first and falls back to the server key only when it is absent.
	 */
	private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
	private static final String EXTRA_FROM = "from";
	//inApp Purchase Receiver
	private AMGPromotionCodeReceiver mPromotionCodeReceiver;

	/**
	 * The body is empty, so calls to this method have no effect.
	 */
	public void AdWordsConversionReporter(String conversionID, String Label, String value, boolean bGoogleAnalytics) {
	}

	public void CallErrorHandle(){
		// make service
		{
			// Starts SendLogMailService with LogWriteMode set to true.
			Intent i = new Intent(this, SendLogMailService.class);

			i.putExtra("LogWriteMode", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		}
	}

	public boolean HasPermission(String permission)
	{
		int nResult = ContextCompat.checkSelfPermission(UnityPlayerActivity.this, permission);
		return nResult == PackageManager.PERMISSION_GRANTED;
	}
	// Permission
	public List<String> GetListNeedPermission() {
		List<String> list_needPermission = new ArrayList<String>();
		// Before API 23 permissions are granted at install time, so an empty list is returned and
		// nothing is requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return list_needPermission;
		}
		String[] check_perms = new String[] {
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		};
		// Only denied entries are collected: if only WRITE_EXTERNAL_STORAGE is missing, the result
		// is a one-element list holding it.
		for (String perm : check_perms) {
			if (HasPermission(perm) == false) {	// if havent perm.
				list_needPermission.add(perm);
			}
		}
		return list_needPermission;
	}

	public void RequestNeedPermission(List<String> needPermission)
	{
		// An empty list sends no request, so onRequestPermissionsResult is not reached from this
		// call.
		if(0 < needPermission.size()) {
			String array_need_perm[] = needPermission.toArray(new String[needPermission.size()]);
			// Each pass overwrites the flag, so after the loop it holds the rationale answer for
			// the last permission in the list only.
			for(String a : array_need_perm)
				isRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, a);

			ActivityCompat.requestPermissions(this, array_need_perm, REQUEST_PERMISSION_CALLBACK);
		}
	}

	/**
	 * The request code is matched in onRequestPermissionsResult so that results for other requests
	 * are ignored.
	 */
	final int REQUEST_PERMISSION_CALLBACK = 0x0064;
	/**
	 * Captured before the system dialog appears and read after it closes, to tell whether a
	 * rationale was due when the request was made.
	 */
	boolean isRequestPermissionRationale = false;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == REQUEST_PERMISSION_CALLBACK) {

			// An empty grantResults means the request was interrupted, so it counts as not granted.
			boolean bAllPermissionResultGranted = grantResults.length > 0;
			for(int a : grantResults) {
				if(a != PackageManager.PERMISSION_GRANTED) {
					bAllPermissionResultGranted = false;
					break;
				}
			}
			// Stays true only if a rationale would still be shown for every permission in the
			// result. A single false clears it, which is the case for a granted permission or one
			// set to not ask again.
			boolean bHasDenyPermission = true;
			for(int i = 0; i < grantResults.length; i++) {
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) == false) {
					bHasDenyPermission = false;
				}
			}

			// Three outcomes follow: all granted notifies Unity; otherwise the rationale state
			// from before the request picks the dialog or settings path.
			if(bAllPermissionResultGranted) {
				AMG.UnitySendMessage("NextProcessByPermission", "All_Permission_Have");
			} else if(isRequestPermissionRationale) {

				// A rationale was due before the request but not now for at least one permission,
				// so the app details screen is opened and this activity finishes.
				if(!bHasDenyPermission) {
					isRequestPermissionRationale = false;

					// 다시 물어보지않음 선택 했을때만
					startActivity(
							new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
									.setData( Uri.parse("package:" + getPackageName()) ))
					;

					finish();

				} else {

					// OK rebuilds the list from scratch through get(), so only the permissions
					// still denied are asked for again.
					AMGUtil.openConfirmDialog(R.string.request_permission_title, R.string.request_permission_message_new
							, R.string.request_permission_access, R.string.request_permission_no ,new DialogCallback(){
						@Override
						public void onClickOK() {
							RequestNeedPermission(UnityPlayerActivity.get().GetListNeedPermission());
						}

						@Override
						public void onClickNO() {
							finish();
						}
					});
				}
			} else {
				// No rationale was due before the request. A persisted flag tells a first refusal,
				// value 0, from later ones.
				int permissionchecked = AMGUtil.LoadDataInt("", "permissionchecked");

				// 처음에는 무조건 퍼미션 요청 다이얼로그 띌운다.
				if(permissionchecked == 0) {
					// Saved before the dialog opens, so any later refusal takes the settings
					// branch even if the app is closed here.
					AMGUtil.SaveDataInt("", "permissionchecked", 1);

					AMGUtil.openConfirmDialog(R.string.request_permission_title, R.string.request_permission_message_new
							, R.string.request_permission_access, R.string.request_permission_no, new DialogCallback() {
						@Override
						public void onClickOK() {
							RequestNeedPermission(UnityPlayerActivity.get().GetListNeedPermission());
						}

						@Override
						public void onClickNO() {
							finish();
						}
					});
				} else {
					// Both buttons finish the activity; only OK opens the app details settings
					// first.
					AMGUtil.openConfirmDialog(R.string.request_permission_title, R.string.request_permission_message_new
							, R.string.request_permission_setting, R.string.request_permission_button, new DialogCallback() {
						@Override
						public void onClickOK() {
							// 설정 액티비티로 이동. 그리고 종료
							Intent open_setting_activity = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
									.setData( Uri.parse("package:" + getPackageName()) )
									;
							startActivity(open_setting_activity);

							finish();
						}

						@Override
						public void onClickNO() {
							finish();
						}
					});
				}
			}
		}
	}

    // Permission
    //
    static private UnityPlayerActivity mActivity = null;
    /**
     * Static and shared by all instances; created in onCreate but only acquired in resuming().
     */
    protected static PowerManager.WakeLock mWakeLock = null;
    /**
     * When true, onResume restarts the process after more than three minutes in the background.
     */
    private boolean mbRestartAppInLongTimeBackground = false;
    /**
     * Wall-clock milliseconds of the last pause or resume; zero means no pause has happened yet,
     * which disables the restart check.
     */
    private long mLastSleepTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Set before the AMG hooks run, so code they reach through get() sees this instance.
        mActivity = this;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Only created here; acquiring it in resuming() and releasing it in onPause keeps the
        // screen dim-on only while in the foreground.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "poolwakelock");

        // start plugin////////////////////////////////////////////////////
        {
            // AMG is constructed once, then its static onCreate receives the activity and then the
            // saved-state bundle.
            new AMG();
            AMG.onCreate(this);
            AMG.onCreate(savedInstanceState);

			//PromotionCode Service
			mPromotionCodeReceiver = new AMGPromotionCodeReceiver();
			// Listens for billing purchase-update broadcasts; unregistered in onDestroy.
			IntentFilter receiverFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			registerReceiver(mPromotionCodeReceiver, receiverFilter);
			Log.i(TAG, "PURCHASES_UPDATED Receiver Register");

			//FCM Token Receiver
			mRegistrationBroadcastReceiver = new SendRegistrationBroadcast();
			// Registers the receiver for three local actions; the token it collects is read
			// through getToken().
			RegRegisterReceiver();




			//Flurry Logger Enable
			new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withCaptureUncaughtExceptions(true)
				.withContinueSessionMillis(10000)
				.withLogLevel(Log.VERBOSE)
				.build(this, "YOUR_FLURRY_API_KEY");
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        // Unity is shut down before the activity and plugin teardown. The promotion receiver
        // unregistration relies on onCreate having registered it.
        mUnityPlayer.quit();
        super.onDestroy();
        AMG.onDestroy();
		RegUnregisterReceiver( );
		unregisterReceiver(mPromotionCodeReceiver);
		// Non-null only while a locked resume is still waiting for the user to unlock.
		if ( mUnlockReceiver != null )
			unregisterReceiver( mUnlockReceiver );
    }

    @Override
    protected void onStart() {
        super.onStart();
        AMG.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AMG.onStop();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();

        if (mWakeLock != null) {
            // A reference-counted wake lock throws if released while not held, hence the isHeld
            // check.
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }

        // Recorded for the background-duration check in onResume.
        mLastSleepTime = System.currentTimeMillis();

        AMG.onPause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        if(this.mbRestartAppInLongTimeBackground == true)
        {
            // Example: paused at t and resumed at t+200000 ms, which exceeds 180000. An alarm
            // relaunches this activity 100 ms later and the process exits; FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent with that request code.
            if( 0 != mLastSleepTime && (System.currentTimeMillis()-mLastSleepTime) > (3*60*1000))
            {
                Intent intent = new Intent(this, UnityPlayerActivity.class);
                PendingIntent restartIntent = PendingIntent.getActivity(this, 2008040199, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);

                System.exit(0);
            }
        }
        // Reset so the next pause-to-resume interval is measured from now.
        mLastSleepTime = System.currentTimeMillis();

        super.onResume();
        mUnityPlayer.resume();

        KeyguardManager kgMgr = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );

        boolean bLocked = kgMgr.inKeyguardRestrictedInputMode();	// 잠겨있다면 잠금화면 해제시 resuming 수행되게
        // Unlocked: resume plugin work now. Locked: defer it to ACTION_USER_PRESENT. The null
        // check keeps repeated locked resumes from registering a second receiver.
        if(bLocked == false)
        {
            resuming();

        }
        else if ( mUnlockReceiver == null )
        {
            IntentFilter userFilter = new IntentFilter();
            userFilter.addAction(Intent.ACTION_USER_PRESENT);

            mUnlockReceiver = new UnlockReceiver( );
            registerReceiver( mUnlockReceiver, userFilter );
        }

    }

	/**
	 * One-shot receiver. After the user unlocks it runs resuming(), unregisters itself and clears
	 * the field, so onResume and onDestroy see no pending receiver.
	 */
	private class UnlockReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String strAction = intent.getAction();
				// A null action would throw here; the RuntimeException handler below logs it and
				// returns.
				if ( strAction.equals( Intent.ACTION_USER_PRESENT )  == true )
				{
					resuming();

					if ( mUnlockReceiver  != null )
					{
						// Unregister the receiver, since we don't need it now
						get().unregisterReceiver( mUnlockReceiver );
						mUnlockReceiver = null;
					}
				}
			}
			catch ( RuntimeException e)
			{
				AMGUtil.PrintLogError( "UnlockReceiver: exception ");
				e.printStackTrace();
			}
		}
	}
	private UnlockReceiver mUnlockReceiver;

    // Pass configuration change to the Unity Player
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Pass window focus change to the Unity Player
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);

        AMG.onWindowFocusChanged(hasFocus);
    }

    // Pass new intent from the Unity Player
    @Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the newest intent rather than the launch intent.
        setIntent(intent);
        AMG.onNewIntent(intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {

			// Forward a received message to the Firebase messaging service
			String from = extras.getString(EXTRA_FROM);
			String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
			if (messageId == null) {
				messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
			}

			// Only intents carrying both a sender and a message id are forwarded to
			// MessageForwardingService, with the RECEIVE action, all extras and the data URI
			// copied.
			if ((from != null) && (messageId != null))
			{
				Intent pushIntent = new Intent(this, MessageForwardingService.class);
				pushIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
				pushIntent.putExtras(intent);
				pushIntent.setData(intent.getData());
				startService(pushIntent);
			}
			setIntent(intent);
		}
    }

    // Pass KeyEvent.ACTION_MULTIPLE to the Unity Player
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE bypasses normal dispatch; other key events reach onKeyDown and
        // onKeyUp, which also forward to Unity.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /* API12 */
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AMG.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reached from onResume when the device is unlocked, or from UnlockReceiver after unlock. It
     * is the only place the wake lock is acquired.
     */
    protected void resuming() {
        if (mWakeLock != null)
            mWakeLock.acquire();

        AMG.onResume();
    }

    /**
     * Cal to AMG via java code
     */
    static public UnityPlayerActivity get() {
        // Returns null before the first onCreate; after that, the most recently created instance.
        return mActivity;
    }

    /**
     * Request code passed to the Play Services error dialog.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUES = 9000;

    /**
     * Returns an empty string while the receiver is null; otherwise whatever the receiver
     * currently holds.
     */
    public String getToken( ) {
        String	str	= "";
		if ( mRegistrationBroadcastReceiver != null )
			str	= mRegistrationBroadcastReceiver.getToken( );
        return str;
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable error shows the error dialog, and any other
     * error finishes the activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUES)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
                }
            return false;
            }
        return true;
        }

    public  void RegRegisterReceiver( ) {
		// All three actions go to the same receiver, so the single unregister call in
		// RegUnregisterReceiver removes all of them.
		if ( mIsReceiverRegistered == false ) {
			LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
					new IntentFilter("registrationReady"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
					new IntentFilter("registrationGenerating"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
					new IntentFilter("registrationComplete"));
			mIsReceiverRegistered = true;
			Log.i(TAG, "RegistrationBroadcast Receiver Register");
		}
	}
	private void RegUnregisterReceiver( )  {
		if (mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
            mIsReceiverRegistered = false;
			Log.i(TAG, "RegistrationBroadcast Receiver UnRegister");
        }
    }




}
