/*
 * Robolectric tests for LockSettings. They cover the first-start shortcut dialog and its stored
 * answer, and the shortcut broadcast. They also cover the activate, deactivate and uninstall
 * buttons against the shadow device policy manager. The analytics and feedback SDK classes only
 * log, so their calls are checked through log lines. Most tests first mark the shortcut question
 * answered so the dialog stays away, and button labels are compared with string resources.
 */
package net.eltafen.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest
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
	
	private void shortcutAnswered()
	{
		// Writes the answer into the same preferences LockSettings reads, so the first-start
		// dialog is skipped.
		this.context.getSharedPreferences(LockSettings.SHARE_PREFERENCE_INFO, Context.MODE_PRIVATE).edit()
			.putBoolean(LockSettings.CREATE_SHORTCUT, true).commit();
	}
	
	private boolean shortcutSaved()
	{
		// Defaults to false, so an untouched preference file reads as not yet answered.
		return this.context.getSharedPreferences(LockSettings.SHARE_PREFERENCE_INFO, Context.MODE_PRIVATE)
			.getBoolean(LockSettings.CREATE_SHORTCUT, false);
	}
	
	private List<Intent> shortcutBroadcasts()
	{
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Keeps only launcher shortcut installs and drops every other broadcast the app sent.
		sent.removeIf(intent -> !"com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()));
		return sent;
	}
	
	private static Button button(LockSettings activity, int id)
	{
		return (Button) activity.findViewById(id);
	}
	
	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// Idling lets work posted by the click handler run before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void opensWithActivateLabelAndReachesSdkStandIns()
	{
		this.shortcutAnswered();
		LockSettings activity = Robolectric.setupActivity(LockSettings.class);
		
		// While the admin is off, the button offers activation.
		assertEquals(this.context.getString(R.string.active_app), button(activity, R.id.btnScreenLock).getText().toString());
		// Both SDK calls happen during startup and are seen only through their INFO log lines.
		assertTrue(logged("MobclickAgent", "update check"));
		assertTrue(logged("UMFeedbackService", "new-reply notification"));
	}
	
	@Test
	public void firstStartOffersShortcutUntilAnsweredAndCancelBroadcastsNothing()
	{
		Robolectric.setupActivity(LockSettings.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(this.context.getString(R.string.create_shortcut_title), shadowOf(dialog).getTitle().toString());
		assertEquals(this.context.getString(R.string.create_shortcut_message), shadowOf(dialog).getMessage().toString());
		
		// Cancel still stores the answer but sends no shortcut broadcast.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(this.shortcutSaved());
		assertTrue(this.shortcutBroadcasts().isEmpty());
		
		// Clearing the remembered dialog lets the null check below prove the second start raised
		// none.
		ShadowAlertDialog.reset();
		LockSettings again = Robolectric.setupActivity(LockSettings.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		
		// The shortcut button reopens the dialog on demand, even after the question was answered.
		button(again, R.id.btnCreateShortCut).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void okBroadcastsShortcutToController()
	{
		Robolectric.setupActivity(LockSettings.class);
		// The neutral button is the one that creates the shortcut.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		
		assertTrue(this.shortcutSaved());
		List<Intent> sent = this.shortcutBroadcasts();
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		// The shortcut carries the screen_lock name, the lock icon resource and an intent aimed at
		// Controller.
		assertEquals(this.context.getString(R.string.screen_lock), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(this.context.getResources().getResourceName(R.drawable.ic_launcher_lock), icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(LockScreenAdmin.Controller.class.getName(), target.getComponent().getClassName());
	}
	
	@Test
	public void activateAsksAndroidForTheAdminAndRelabelsOnReturn()
	{
		this.shortcutAnswered();
		// Kept as a controller so the activity can be paused and resumed after the admin state
		// changes.
		ActivityController<LockSettings> controller = Robolectric.buildActivity(LockSettings.class).setup();
		LockSettings activity = controller.get();
		button(activity, R.id.btnScreenLock).performClick();
		
		// Activation goes through the system's add-device-admin screen, started for a result,
		// naming this receiver and explaining why.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(this.admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(this.context.getString(R.string.active_screen_lock), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		
		// Grants the admin as the user would; the label only changes once the activity resumes.
		shadowOf(this.dpm).setActiveAdmin(this.admin);
		controller.pause().resume();
		assertEquals(this.context.getString(R.string.unactive_app), button(activity, R.id.btnScreenLock).getText().toString());
	}
	
	@Test
	public void deactivateRemovesTheAdminAndRelabels()
	{
		this.shortcutAnswered();
		shadowOf(this.dpm).setActiveAdmin(this.admin);
		LockSettings activity = Robolectric.setupActivity(LockSettings.class);
		Button btnScreenLock = button(activity, R.id.btnScreenLock);
		assertEquals(this.context.getString(R.string.unactive_app), btnScreenLock.getText().toString());
		
		btnScreenLock.performClick();
		// Clicking while active removes the admin at once and relabels the button in place.
		assertFalse(this.dpm.isAdminActive(this.admin));
		assertEquals(this.context.getString(R.string.active_app), btnScreenLock.getText().toString());
	}
	
	@Test
	public void uninstallRemovesTheAdminAndAsksToDeleteThePackage()
	{
		this.shortcutAnswered();
		shadowOf(this.dpm).setActiveAdmin(this.admin);
		LockSettings activity = Robolectric.setupActivity(LockSettings.class);
		button(activity, R.id.btnUninstalled).performClick();
		
		// Uninstall first drops the admin, then asks the system to delete this package.
		assertFalse(this.dpm.isAdminActive(this.admin));
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:net.eltafen.lock"), delete.getData());
	}
	
	@Test
	public void feedbackOpensTheFeedbackSdk()
	{
		this.shortcutAnswered();
		LockSettings activity = Robolectric.setupActivity(LockSettings.class);
		button(activity, R.id.btnFeeback).performClick();
		
		// The feedback class only logs, so its log line is the sign that the feedback screen was
		// asked for.
		assertTrue(logged("UMFeedbackService", "feedback screen asked for"));
	}
	
	private static boolean logged(String tag, String text)
	{
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			// Only INFO entries that contain the text count, so a short phrase such as "update
			// check" matches the longer logged message.
			if(item.type == Log.INFO && item.msg.contains(text))
			{
				return true;
			}
		}
		return false;
	}
	
}
