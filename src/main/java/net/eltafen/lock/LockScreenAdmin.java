/*
 * Device admin receiver whose nested activity serves as the lock shortcut's target. If this admin
 * is active, it locks the screen at once; otherwise it opens LockSettings so the user can activate
 * it. It finishes in both cases.
 */
package net.eltafen.lock;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 设备管理器，激活后才能锁屏。
 */
public class LockScreenAdmin extends DeviceAdminReceiver
{
	
	/**
	 * 快捷方式的目标：已激活就立即锁屏，否则打开设置页面去激活。
	 */
	public static class Controller extends Activity
	{
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if(dpm.isAdminActive(new ComponentName(this, LockScreenAdmin.class)))
			{
				dpm.lockNow();
			}
			else
			{
				this.startActivity(new Intent(this, LockSettings.class));
			}
			// Finishing right away means the shortcut leaves no screen of its own behind.
			this.finish();
		}
		
	}
	
}
