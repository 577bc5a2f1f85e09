/*
 * Walks the library through one session and prints what it sees, not asserting. The folder holds
 * versions 1 and 2 of this app, an update log for version 2 and an app store APK. The test serves
 * it on the port named by the manifest's update_server meta-data. It checks through a listener,
 * then checks with no listener so CheckUpdateAcitivty and its dialog open. It then downloads
 * version 2 and reads the install intent. Finally it installs the app store and presses the
 * dialog's positive button. runService and nextActivity do the host work each step needs, since
 * Robolectric does not run started services or activities by itself.
 */
package com.qihoo.appstore.updatelib;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import updateserver.UpdateServer;

/**
 * Uses the update library as an app would, under Robolectric as the Android host (which runs the
 * services and activities the library starts), against the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerExample {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		File folder = Files.createTempDirectory("updates").toFile();
		byte[] installed = new byte[64 * 1024];
		new Random(1).nextBytes(installed);
		// Version 2 is version 1 plus 8 KiB of trailing zeros, with bytes 20000 to 23999 set to 7.
		// The common beginning therefore ends near byte 20000, and the reported patch size is
		// close to 73728 − 20000 = 53728.
		byte[] newer = Arrays.copyOf(installed, installed.length + 8 * 1024);
		Arrays.fill(newer, 20000, 24000, (byte) 7);
		Files.write(new File(folder, "com.qihoo.appstore.updatelib-1-1.0.apk").toPath(), installed);
		Files.write(new File(folder, "com.qihoo.appstore.updatelib-2-1.1.apk").toPath(), newer);
		Files.write(new File(folder, "com.qihoo.appstore.updatelib-2-1.1.txt").toPath(), "Faster start-up".getBytes(StandardCharsets.UTF_8));
		// With an app store APK in the folder, every check answer also carries
		// appStoreDownloadUrl.
		Files.write(new File(folder, "com.qihoo.appstore-300-3.0.apk").toPath(), installed);
		// The server listens on the port of the same manifest address that the library's checks go
		// to, so the two agree.
		String address = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("update_server");
		UpdateServer server = new UpdateServer(folder, Uri.parse(address).getPort());
		try {
			final BlockingQueue<Bundle> results = new LinkedBlockingQueue<Bundle>();
			UpdateManager.checkUpdate(app, new UpdateManager.CheckUpdateListener() {

				@Override
				public void onResult(boolean result, Bundle resultData) {
					System.out.println("check: " + result);
					results.add(resultData);
				}
			});
			runService();
			AppInfo info = results.poll(20, TimeUnit.SECONDS).getParcelable(UpdateManager.KEY_UPDATE_INFO);
			System.out.println("  " + info.packageName + " " + info.versioName + " (" + info.versionCode + "), new: " + info.isNewVersion
					+ ", size " + info.size + ", patch " + info.isPatchUpdate + " " + info.patchUpdateSize + ", " + info.downloadUrl);

			// Without a listener the check is expected to open the update screen, which
			// nextActivity then picks up.
			UpdateManager.checkUpdate(app);
			runService();
			Robolectric.buildActivity(CheckUpdateAcitivty.class, nextActivity()).setup();
			// This is the dialog that the activity showed while it was being set up.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");

			final BlockingQueue<Boolean> done = new LinkedBlockingQueue<Boolean>();
			// info comes from the first check, so it names version 2 and its download URL.
			UpdateManager.doUpdate(app, info, true, true, new UpdateManager.DownloadListener() {

				@Override
				public void onDownloadStart(AppInfo updateInfo) {
					System.out.println("download: start " + updateInfo.downloadUrl);
				}

				@Override
				public void onDownloadProgress(AppInfo updateInfo, long progress, long max) {
					System.out.println("  " + progress + "/" + max);
				}

				@Override
				public void onDownloadCompleted(AppInfo updateInfo, boolean success, Bundle resultData) {
					System.out.println("  success: " + success);
					done.add(success);
				}
			});
			runService();
			// The outcome is only waited for, not checked; the printed events show it.
			done.poll(20, TimeUnit.SECONDS);
			Intent install = nextActivity();
			System.out.println("  install: " + install.getAction() + " " + install.getType() + " " + install.getData());

			AppStoreTest.installAppStore(app);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// idle runs the main-looper work posted by the click before the button text and the
			// next activity are read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("app store installed, [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] opens: " + nextActivity().getData());
		} finally {
			server.stop();
		}
	}

	/** The host's part: runs the service the library started. */
	private void runService() {
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(CheckUpdateService.class, intent).create().startCommand(0, 1);
	}

	/** The host's part: the activity the library started, once it has. */
	private Intent nextActivity() throws InterruptedException {
		// Polls for up to 20 seconds (200 × 100 ms), since the activity may be started after the
		// triggering call returns; null means it never was.
		for (int i = 0; i < 200; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(100);
		}
		return null;
	}
}
