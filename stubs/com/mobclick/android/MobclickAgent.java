/*
 * Stand-in for the old Umeng analytics SDK's com.mobclick.android.MobclickAgent.
 * The SDK jar is served by no registry and its analytics and update servers can't
 * be had here, so each call only logs what it was asked, with the caller's package name.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent
{
	
	private static final String TAG = "MobclickAgent";
	
	public static void update(Context context)
	{
		Log.i(TAG, context.getPackageName() + ": update check asked for; no update server here, so no newer version is offered");
	}
	
	public static void onError(Context context)
	{
		Log.i(TAG, context.getPackageName() + ": error reporting asked for");
	}
	
	public static void onResume(Context context)
	{
		Log.i(TAG, context.getPackageName() + ": session resumed");
	}
	
	public static void onPause(Context context)
	{
		Log.i(TAG, context.getPackageName() + ": session paused");
	}
	
}
