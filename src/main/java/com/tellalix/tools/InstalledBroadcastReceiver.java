/*
 * Waits for the system's package-added broadcast and opens the app whose package name equals
 * DB_Adapter.appPackageName, then unregisters itself. Registration goes through the static method,
 * so at most one instance listens at a time.
 */
package com.tellalix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tellalix.DB_Adapter;

/**
 * 监听安装广播，下载的应用安装完成后打开它。
 */
public class InstalledBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Non-null while an instance is registered. It is cleared after a match, so the next
	 * registration creates a fresh instance.
	 */
	private static InstalledBroadcastReceiver receiver = null;

	/**
	 * 注册安装广播，已注册则不再注册
	 */
	public static void registedReceiver(Context context) {
		if (receiver == null) {
			receiver = new InstalledBroadcastReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			// Package-added broadcasts carry a package: URI. Without this scheme the filter would
			// match none of them.
			filter.addDataScheme("package");
			context.getApplicationContext().registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The scheme-specific part is the bare name: package:com.example.updated gives
		// com.example.updated.
		String packageName = intent.getData().getSchemeSpecificPart();
		if (packageName.equals(DB_Adapter.appPackageName)) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (launchIntent != null) {
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}
			// Listening stops on a match even when no launch intent was found. Other packages
			// leave the receiver registered.
			context.getApplicationContext().unregisterReceiver(this);
			receiver = null;
		}
	}

}
