/*
 * On each broadcast it receives, this starts AlarmIntentService and then calls
 * Loader.prepareNotifies; the intent's action is never checked, so every delivered broadcast
 * triggers both steps.
 */
package com.brasaza.incredibly.smarttodo.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.service.AlarmIntentService;

/**
 * 开机自启动接收广播
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, AlarmIntentService.class);
		context.startService(i);
		
		Loader.prepareNotifies(context);
	}
}
