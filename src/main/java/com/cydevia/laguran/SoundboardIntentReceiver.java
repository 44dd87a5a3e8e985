/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.cydevia.laguran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
