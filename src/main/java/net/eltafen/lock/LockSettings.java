/*
 * Settings screen for a screen-lock app. It activates or deactivates LockScreenAdmin as a device
 * administrator, starts uninstallation of its own package, offers a launcher shortcut and opens
 * the feedback screen. The toggle label is recomputed from the live admin state in onCreate, in
 * onResume and after each toggle. A boolean in private preferences records that the shortcut
 * prompt was answered, so onCreate shows the prompt only until either of its buttons is pressed
 * once. The analytics agent is told of each resume and pause.
 */
package net.eltafen.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

public class LockSettings extends Activity implements View.OnClickListener
{
	
	/**
	 * Preferences file name, and the key of the shortcut flag stored in that file.
	 */
	public final static String SHARE_PREFERENCE_INFO = "share_preference_info";
	public final static String CREATE_SHORTCUT = "create_shortcut";
	
	/**
	 * Request code sent with the device-admin request; the label is refreshed again by onResume
	 * once the user returns from that screen.
	 */
	static final int RESULT_ENABLE = 1;
	
	private Button btnScreenLock, btnUninstalled, btnCreateShortCut;
	private Button btnFeeback;
	
	private DevicePolicyManager mDPM;
	private ComponentName mDeviceAdmin;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        //检测更新管理
        MobclickAgent.update(this);
		MobclickAgent.onError(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
		
		this.setContentView(R.layout.settings);
		
		this.mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Component that the device policy checks and changes throughout this activity.
		this.mDeviceAdmin = new ComponentName(this, LockScreenAdmin.class);
		
		this.btnScreenLock = (Button)this.findViewById(R.id.btnScreenLock);
		this.btnUninstalled = (Button) this.findViewById(R.id.btnUninstalled);
		this.btnCreateShortCut = (Button)this.findViewById(R.id.btnCreateShortCut);
		this.btnFeeback = (Button)this.findViewById(R.id.btnFeeback);
		
		this.btnScreenLock.setOnClickListener(this);
		this.btnUninstalled.setOnClickListener(this);
		this.btnCreateShortCut.setOnClickListener(this);
		this.btnFeeback.setOnClickListener(this);
		
		this.initLayout();
		
		//从未创建过快捷方式
		if(!this.getCreateShortCut())
		{
			this.createShortCut();
		}
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		//初始化页面
		MobclickAgent.onResume(this);
		this.initLayout();
	}

    /** 
	* 当activity暂时被其他的activity覆盖或转向后台时会被执行 
	*/  
	@Override
	public void onPause() 
	{  
	 super.onPause();  
	 MobclickAgent.onPause(this);
	}
    
    /**
     * Sets the toggle button's label from whether the admin is active and returns that state; the
     * callers shown ignore the return value.
     */
    private boolean initLayout()
    {
    	boolean active = this.mDPM.isAdminActive(this.mDeviceAdmin);
		if(active) 
		{
			this.btnScreenLock.setText(R.string.unactive_app);
		}
		else
		{
			this.btnScreenLock.setText(R.string.active_app);
		}
		return active;
    }

	@Override
	public void onClick(View v) 
	{
		// Clicks are routed by comparing the clicked view with each stored button.
		if(this.btnScreenLock == v)
		{
			boolean active = this.mDPM.isAdminActive(this.mDeviceAdmin);
			// Deactivation happens at once; activation goes through the system confirmation
			// screen, which shows the explanation string.
			if(active) 
			{
				this.mDPM.removeActiveAdmin(this.mDeviceAdmin);
				this.initLayout();
			}
			else
			{
				// Launch the activity to have the user enable our admin.
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, this.mDeviceAdmin);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, this.getString(R.string.active_screen_lock));
	            startActivityForResult(intent, RESULT_ENABLE);
			}
			// Runs before the user answers the admin request, so after an activation request the
			// label stays the same until onResume.
			this.initLayout();
		}
		else if(this.btnUninstalled == v)
		{
			// The admin is removed first because the system does not uninstall a package while it
			// is an active device administrator.
			boolean active = this.mDPM.isAdminActive(this.mDeviceAdmin);
			if(active) 
			{
				this.mDPM.removeActiveAdmin(this.mDeviceAdmin);
			}
			this.uninstall(this.getPackageName());
		}
		else if(this.btnCreateShortCut == v)
		{
			this.createShortCut();
		}
		else if(this.btnFeeback == v)
		{
			UMFeedbackService.openUmengFeedbackSDK(this);
		}
	}
	
	/**
	 * Opens the system uninstall confirmation for the given package, named by a "package:" URI.
	 */
	private void uninstall(String packageName)
    {
    	Intent intent = new Intent(Intent.ACTION_DELETE);   
		Uri data = Uri.fromParts("package", packageName, null);   
		intent.setData(data);
		this.startActivity(intent);
    }
	
	/**
	 * 保存创建过快捷方式了。
	 */
	protected void saveCreateShortCut(boolean createShortCut)
	{
		// Written with commit, so the flag is saved synchronously before this returns.
		SharedPreferences sharedPreference = this.getSharedPreferences(SHARE_PREFERENCE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putBoolean(CREATE_SHORTCUT, createShortCut);
		editor.commit();
	}
	
	/**
	 * 判断应用是否已经创建过快捷方式。
	 */
	protected boolean getCreateShortCut()
	{
		SharedPreferences sharedPreference = this.getSharedPreferences(SHARE_PREFERENCE_INFO, Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install shows the prompt.
		return sharedPreference.getBoolean(CREATE_SHORTCUT, false);
	}
	
	/**
	 * 创建快捷方式。
	 */
	protected void createShortCut() 
	{
		// Both buttons store true, so declining also stops the prompt from coming back; only OK
		// creates the shortcut. Leaving the dialog with the back key stores nothing.
		new AlertDialog.Builder(this)
		.setTitle(R.string.create_shortcut_title)
		.setMessage(R.string.create_shortcut_message)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
		{

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// The shortcut launches LockScreenAdmin.Controller.
				createShortCut(R.drawable.ic_launcher_lock, getString(R.string.screen_lock), new Intent(LockSettings.this, LockScreenAdmin.Controller.class));
				//既然创建了快捷方式，那么以后就不需要创建了。
				saveCreateShortCut(true);
			}
			
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				//以后再也不需要创建快捷方式了。
				saveCreateShortCut(true);
			}
			
		})
		.show();
	}
	
	/**
	 * Asks the launcher by broadcast to add a shortcut with the given icon, label and target
	 * intent. Setting "duplicate" to false asks it not to add a second shortcut with the same
	 * name. The icon is passed as a resource reference in this app's package.
	 */
	protected void createShortCut(int shortCutIconId, String shortCutName, Intent intent)
	{
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		//不允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 快捷方式的标题
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
		// 快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this.getApplicationContext(), shortCutIconId);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 快捷方式的动作
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// Only launchers that handle this action receive the broadcast; nothing here learns
		// whether one did.
		sendBroadcast(shortcutintent);
	}
	
}
