/*
 * Robolectric tests for DownloadService and the install receiver. A local HTTP server serves a
 * full APK, a truncated one, and a 404 for any other path. Each download is judged by the text of
 * notification 12345 and by which activity or service intent the app then starts. The checks cover
 * the saved file and installer intent on success, the restart intent on failure, and that the
 * receiver opens only the awaited package, once.
 */
package com.tellalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tellalix.tools.InstalledBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private static final String APP_PACKAGE = "com.example.updated";

	/**
	 * Filled with one constant byte, so the saved copy can be compared byte for byte.
	 */
	private final byte[] apk = new byte[10000];
	private HttpServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(apk, (byte) 7);
		// Port 0 lets the system pick a free port, which downloadIntent reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk);
			}
		});
		// Announces 10000 bytes but writes only 4000 before closing, so the client gets a short
		// body.
		server.createContext("/cut.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk, 0, 4000);
			exchange.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// The tests read the saved file from external storage, which is marked mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent downloadIntent(String path) {
		return new Intent(app, DownloadService.class)
				.putExtra("name", "update")
				.putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + path)
				.putExtra("appPackage", APP_PACKAGE);
	}

	/** Starts the service and runs the main looper until notification 12345 shows the given text. */
	private Notification download(String path, String finalText) throws Exception {
		// One start command with start id 1. The loop below idles the main looper and sleeps 50 ms
		// per round, for up to 400 rounds (about 20 s), until the notification shows the expected
		// text.
		Robolectric.buildService(DownloadService.class, downloadIntent(path)).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Notification n = shadowOf(nm).getNotification(12345);
			// String.valueOf turns missing text into "null", so the check keeps failing until the
			// real text appears.
			if (finalText.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return n;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("notification never said " + finalText);
	}

	private void packageAdded(String packageName) {
		// Same shape as the system broadcast: the package-added action plus a package: URI
		// carrying the name.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
		// Idling delivers the broadcast to registered receivers before the caller checks started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The updated app, as the package manager knows it once installed: its launcher activity. */
	private ComponentName installUpdatedApp() {
		ComponentName main = new ComponentName(APP_PACKAGE, APP_PACKAGE + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Without a launcher activity, getLaunchIntentForPackage returns null and the receiver
		// would start nothing.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	@Test
	public void downloadSavesTheApkAndStartsTheInstaller() throws Exception {
		download("/app.apk", "下载完成,点击安装。");

		// The file is expected at app/download/<name>.apk under external storage, where name comes
		// from the "name" extra.
		File saved = new File(Environment.getExternalStorageDirectory(), "app/download/update.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// the install receiver is listening: installing the package opens it
		ComponentName main = installUpdatedApp();
		packageAdded(APP_PACKAGE);
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void failedDownloadOffersToRestartTheSameDownload() throws Exception {
		Notification n = download("/missing.apk", "下载中断,点击继续下载");

		// The notification's tap intent must restart the same service with all three original
		// extras.
		Intent restart = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, DownloadService.class), restart.getComponent());
		Intent asked = downloadIntent("/missing.apk");
		for (String extra : new String[] {"name", "url", "appPackage"}) {
			assertEquals(asked.getStringExtra(extra), restart.getStringExtra(extra));
		}
		assertTrue(shadowOf(n.contentIntent).isService());
		// A failed download must not start the installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cutOffDownloadIsOfferedAgainNotInstalled() throws Exception {
		// The server promised 10000 bytes and sent 4000. The partial file must be offered for
		// download again, not installed.
		download("/cut.apk", "下载中断,点击继续下载");

		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void installReceiverOpensOnlyTheDownloadedAppThenStopsListening() throws Exception {
		ComponentName main = installUpdatedApp();
		// Sets the awaited package directly, with no download involved.
		DB_Adapter.appPackageName = APP_PACKAGE;
		InstalledBroadcastReceiver.registedReceiver(app);
		// The second call must do nothing; a second registered instance would leave an extra
		// started activity for the null check below.
		InstalledBroadcastReceiver.registedReceiver(app);

		// A different package opens nothing and keeps the receiver listening.
		packageAdded("com.example.other");
		assertNull(shadowOf(app).getNextStartedActivity());
		packageAdded(APP_PACKAGE);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(main, opened.getComponent());
		assertNull(shadowOf(app).getNextStartedActivity());
		// After the matching install the receiver is unregistered, so a repeat broadcast opens
		// nothing.
		packageAdded(APP_PACKAGE);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
