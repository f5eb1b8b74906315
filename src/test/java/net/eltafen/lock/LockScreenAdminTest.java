/*
 * Robolectric tests for the lock shortcut's activity and for how the admin receiver is declared.
 * The two shortcut tests set or leave the shadow admin state, launch Controller, and check the
 * keyguard, the next started activity and that the activity finished. The third finds the receiver
 * by its enable action and parses its admin metadata.
 */
package net.eltafen.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenAdminTest
{
	
	private Context context;
	private DevicePolicyManager dpm;
	private ComponentName admin;
	
	@Before
	public void setUp()
	{
		this.context = RuntimeEnvironment.getApplication();
		this.dpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		this.admin = new ComponentName(this.context, LockScreenAdmin.class);
	}
	
	private boolean locked()
	{
		// The lock state as the keyguard reports it; the first test expects lockNow to have set
		// it.
		return ((KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}
	
	@Test
	public void shortcutLocksTheScreenWhileAdminIsOn()
	{
		shadowOf(this.dpm).setActiveAdmin(this.admin);
		LockScreenAdmin.Controller controller = Robolectric.setupActivity(LockScreenAdmin.Controller.class);
		
		assertTrue(this.locked());
		// With the admin active, the screen locks and no other screen opens.
		assertNull(shadowOf(controller).getNextStartedActivity());
		assertTrue(controller.isFinishing());
	}
	
	@Test
	public void shortcutOpensSettingsWhileAdminIsOff()
	{
		LockScreenAdmin.Controller controller = Robolectric.setupActivity(LockScreenAdmin.Controller.class);
		
		// Without the admin nothing is locked, and LockSettings is opened for activation instead.
		assertFalse(this.locked());
		Intent started = shadowOf(controller).getNextStartedActivity();
		assertEquals(LockSettings.class.getName(), started.getComponent().getClassName());
		assertTrue(controller.isFinishing());
	}
	
	@Test
	public void receiverIsDeclaredAsDeviceAdminWithForceLock() throws Exception
	{
		// Limiting the query to this package finds only the app's own receivers for the enable
		// action.
		List<ResolveInfo> receivers = this.context.getPackageManager().queryBroadcastReceivers(
			new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(this.context.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, receivers.size());
		// Only senders holding BIND_DEVICE_ADMIN may reach the receiver, as the system requires
		// for device admins.
		assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receivers.get(0).activityInfo.permission);
		// Parsing the admin metadata throws if it is missing or malformed, which fails the test.
		DeviceAdminInfo info = new DeviceAdminInfo(this.context, receivers.get(0));
		
		assertEquals(this.admin, info.getComponent());
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}
	
}
