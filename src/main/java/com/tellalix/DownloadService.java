/*
 * Downloads an APK from a URL given in the start intent, shows its progress in one status-bar
 * notification, then offers the file for installation. onStartCommand reads the extras, picks the
 * target file on external storage, posts the first notification and starts an updateRunnable
 * thread. That thread calls downloadUpdateFile, which rewrites the notification as bytes arrive.
 * The thread then reports the outcome to updateHandler, which builds the install prompt or the
 * retry notification on the thread that created the service. The notification objects, the target
 * file and the URL are shared between these steps through instance fields.
 */
package com.tellalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tellalix.tools.InstalledBroadcastReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载更新文件
 * service 后台更新提示
 */
public class DownloadService extends Service {

	/**
	 * Title and text last written into the notification; downloadUpdateFile overwrites them on
	 * every progress update.
	 */
	private CharSequence contentTitle, contentText;
	/**
	 * Value of the "name" extra; it names the saved file and is sent back as "name" when a failed
	 * download is retried.
	 */
	private String titleId = "";
	/**
	 * 应用程序存放临时文件夹目录
	 */
	private File updateDir = null;
	/**
	 * 下载到本地的文件
	 */
	private File updateFile = null;
	/**
	 * Empty intent wrapped for the progress notification, so tapping it during the download opens
	 * nothing specific.
	 */
	private Intent updateIntent = null;
	/**
	 * PendingIntent将Intent包装为PendingIntent 启动安装新版本
	 */
	private PendingIntent updatePendingIntent = null;
	/**
	 * APP NAME URL
	 */
	private String appName = "",appUrl = "",appPackage = "";
	/**
	 * One Notification object is reused for every state, and every notify call uses id 12345, so
	 * each update replaces the shown entry instead of adding another.
	 */
	private Notification n = null;
	private NotificationManager nm = null;
	/**
	 * 下载状态
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	
	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the service, and
	 * handleMessage runs there rather than on the download thread.
	 */
	private Handler updateHandler =
			new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            // The notification becomes auto-cancelling with a sound and points at an
	            // ACTION_VIEW of the APK with the package-archive type; the installer is then also
	            // started directly.
	            case DOWNLOAD_COMPLETE:
	            	//是否注册安装广播
	            	InstalledBroadcastReceiver.registedReceiver(getApplicationContext());
	                Uri uri = Uri.fromFile(updateFile);
	                //安装新版本
	                Intent installIntent = new Intent(Intent.ACTION_VIEW);
	                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");                    
	                updatePendingIntent = PendingIntent.getActivity(DownloadService.this, 0, installIntent, 0);
	                
	                n.flags = Notification.FLAG_AUTO_CANCEL;
	                n.defaults = Notification.DEFAULT_SOUND;
	                n.setLatestEventInfo(DownloadService.this, appName, "下载完成,点击安装。", updatePendingIntent);
	                nm.notify(12345, n);
	                // The remaining steps of this case still run after stopSelf, so the installer
	                // below is still launched.
	                stopSelf();
	                //以下为自动安装
	                boolean isCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	                if (isCardExist) {
	                    Log.d("debug", "SDCard is exist.....");
	                } else {
	                    Log.e("debug", "SDCard is not exist.....");
	                }
	                Intent instaIntent = new Intent();
	                // Required because the activity is started from a service context, which has
	                // no task of its own.
	                instaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                instaIntent.setAction(Intent.ACTION_VIEW);
	                instaIntent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
	                startActivity(instaIntent);
	                break;
	            // The retry intent targets this service with the same three extras, so tapping the
	            // notification runs onStartCommand again and downloads the file again from the
	            // first byte.
	            case DOWNLOAD_FAIL:
	            	//重新下载 获取点击通知的intent
	                Intent newdownIntent = new Intent(DownloadService.this, DownloadService.class);
	                Bundle b1 = new Bundle();
	        		b1.putString("name", titleId);
	        		b1.putString("url", appUrl);
	                b1.putString("appPackage", appPackage);
	        		newdownIntent.putExtras(b1);
	                updatePendingIntent = PendingIntent.getService(DownloadService.this, 0, newdownIntent, 0);
	                n.contentIntent = updatePendingIntent;
	                n.setLatestEventInfo(DownloadService.this, appName, "下载中断,点击继续下载", updatePendingIntent);
	                nm.notify(12345, n);
	                break;
	            // Any other message code only stops the service.
	            default:
	            	stopSelf();
	                break;
	        };
    	}
	};

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent nothing is set up or downloaded; only the superclass result is
		// returned.
		if (intent != null) {
			titleId = intent.getExtras().getString("name");
			// Title and file name both come from the same "name" extra.
			appName = intent.getExtras().getString("name");
			appUrl = intent.getExtras().getString("url");
            appPackage = intent.getExtras().getString("appPackage");
            DB_Adapter.appPackageName = appPackage;
            Log.d("debug", "appPackage:" + appPackage);
			// The target is only chosen when external storage is mounted; otherwise updateDir and
			// updateFile keep their earlier values.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				updateDir = new File(Environment.getExternalStorageDirectory(), "app/download/");
				// Only the last path segment of the name is used, so a name of "x/y" is saved as
				// app/download/y.apk.
				updateFile = new File(updateDir.getPath(), new File(titleId).getName() + ".apk");
			}
	        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			n = new Notification(android.R.drawable.stat_sys_download, appName, System.currentTimeMillis());
	        contentTitle = appName;
			contentText = "正在下载:0%";
	        n.contentIntent=PendingIntent.getActivity(this, 0, null, 0);
			// Notification的PendingIntent指向updateIntent
			updateIntent = new Intent();
			updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
			n.setLatestEventInfo(this, contentTitle, contentText, updatePendingIntent);
			nm.notify(12345, n);
			// The download runs on its own thread because downloadUpdateFile blocks on the
			// network.
			new Thread(new updateRunnable()).start(); // 这个是下载的重要代码
			// stopSelf is requested right after the thread starts; the thread and updateHandler
			// keep working with the fields set above.
			stopSelf();
	    }
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


	/**
	 * Streams the response at downloadUrl into saveFile, overwriting it, and returns the number of
	 * bytes written. It throws on a 404 response, or when fewer bytes arrive than the
	 * Content-Length header announced. Progress is written into the shared notification.
	 */
	public long downloadUpdateFile(String downloadUrl,File saveFile) throws Exception {
		// Last percentage step already shown; it rises by 4 with each progress update.
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			httpConnection.setConnectTimeout(5000);
			httpConnection.setReadTimeout(20000);
			// Expected byte count from the Content-Length header; both the loop and the final
			// check compare against it.
			updateTotalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// Reaching the announced length shows the completed percentage and stops reading,
				// even if the stream has more.
				if (totalSize == updateTotalSize) {
					contentTitle = appName ;
					contentText = "下载完成:"+(int)(totalSize*100/updateTotalSize)+"%";
					updatePendingIntent = PendingIntent.getActivity(DownloadService.this, 0, updateIntent, 0);
			        n.setLatestEventInfo(DownloadService.this, contentTitle, contentText, updatePendingIntent);
			        nm.notify(12345, n);
					break;
				}else if (((int) (totalSize * 100 / updateTotalSize) - downloadCount) > 4){
					downloadCount += 4;
					contentTitle = appName ;
					contentText = "正在下载"+(int)(totalSize*100/updateTotalSize)+"%";
					updatePendingIntent = PendingIntent.getActivity(DownloadService.this, 0, updateIntent, 0);
			        n.setLatestEventInfo(DownloadService.this, contentTitle, contentText, updatePendingIntent);
			        nm.notify(12345, n);
				}
			}
			if (totalSize < updateTotalSize) {
				throw new Exception("fail!");
			}
		}finally{
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return totalSize;
	}
	
	/**
	 * Runs on the thread started by onStartCommand and sends at most one message to updateHandler.
	 * It sends success when bytes were written and failure when anything threw; a download that
	 * returns 0 bytes sends nothing.
	 */
	class updateRunnable implements Runnable{
	/**
	 * Taken from the handler when the runnable is constructed; its what code is set before it is
	 * sent.
	 */
	Message message = updateHandler.obtainMessage();
	// 更新
	@Override
	public void run() {
		message.what = DOWNLOAD_COMPLETE;
	        try {
		        // 增加权限<uses-permission
		        // android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
		        if (!updateDir.exists()) {
		            updateDir.mkdirs();
		        }
		        if (!updateFile.exists()) {
		            updateFile.createNewFile();
		        }
		        // 下载函数
		        long downloadSize = downloadUpdateFile(appUrl, updateFile);
		        if (downloadSize > 0) {
		            // 下载成功
		            updateHandler.sendMessage(message);
		        }
	        } catch (Exception ex) {
	            // Any exception from directory creation, file creation or the download becomes
	            // DOWNLOAD_FAIL.
	            ex.printStackTrace();
	            // 下载失败
	        	message.what = DOWNLOAD_FAIL;
	            updateHandler.sendMessage(message);
	        }   
	}
	}

}
