package com.calreto.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calreto.hero60.AMG;

/**
 * Told by the Play Store that purchases were updated, so the game reads its purchases again.
 */
public class AMGPromotionCodeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		AMG.UnitySendMessage("OnPromotionCode", "");
	}
}
