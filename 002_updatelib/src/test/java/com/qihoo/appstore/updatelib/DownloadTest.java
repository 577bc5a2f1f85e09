/*
 * Tests the APK download that UpdateManager.doUpdate hands to CheckUpdateService. setUp serves a
 * seeded random 40000-byte file as version 2 on port 18089, and update builds an AppInfo pointing
 * at a chosen URL. download runs the service and joins the listener's events into one
 * space-separated string, stopping at a "done" event or after 20 quiet seconds. The tests check
 * the event order, the saved file, resuming a partial file and the install screen. The last test
 * drives the service directly, to see that a check finishing during a download does not stop the
 * service too early.
 */
package com.qihoo.appstore.updatelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final byte[] apk = new byte[40000];
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		File folder = Files.createTempDirectory("updates").toFile();
		// Seed 2 gives the same varied bytes on every run, so a byte-for-byte compare shows which
		// part of the saved file came from where.
		new Random(2).nextBytes(apk);
		Files.write(new File(folder, "com.qihoo.appstore.updatelib-2-2.0.apk").toPath(), apk);
		server = new UpdateServer(folder, 18089);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AppInfo update(String url) throws Exception {
		// Only the fields a download needs are set; versionCode 2 is what file() puts in the saved
		// name.
		return new AppInfo(new JSONObject().put("packageName", app.getPackageName()).put("versionCode", 2)
				.put("isNewVersion", true).put("downloadUrl", url));
	}

	private String download(AppInfo info) throws Exception {
		assertTrue(UpdateManager.doUpdate(app, info, true, false, new UpdateManager.DownloadListener() {
			@Override
			public void onDownloadStart(AppInfo updateInfo) {
				events.add("start");
			}

			@Override
			public void onDownloadProgress(AppInfo updateInfo, long progress, long max) {
				events.add(progress + "/" + max);
			}

			@Override
			public void onDownloadCompleted(AppInfo updateInfo, boolean success, Bundle resultData) {
				events.add("done " + success);
			}
		}));
		Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		StringBuilder seen = new StringBuilder();
		// A null from poll after 20 quiet seconds ends the loop with whatever was seen, so a stall
		// shows up in the assertion message and does not block the test.
		for (String e; (e = events.poll(20, TimeUnit.SECONDS)) != null;) {
			seen.append(e).append(' ');
			if (e.startsWith("done"))
				break;
		}
		return seen.toString();
	}

	private File file() {
		// The finished APK is expected at <external files dir>/<package>_2.apk, where 2 is the
		// versionCode.
		return new File(app.getExternalFilesDir(null), app.getPackageName() + "_2.apk");
	}

	@Test
	public void completesAndInstalls() throws Exception {
		String seen = download(update("http://127.0.0.1:18089/com.qihoo.appstore.updatelib-2-2.0.apk"));
		// The first progress event is expected as 0/100, and the last as 40000/40000 directly
		// before done true.
		assertTrue(seen, seen.startsWith("start 0/100 "));
		assertTrue(seen, seen.endsWith("40000/40000 done true "));
		assertArrayEquals(apk, Files.readAllBytes(file().toPath()));
		Intent install = null;
		// The install screen may be started after the done event, so poll for it for up to 5
		// seconds (100 × 50 ms).
		for (int i = 0; install == null && i < 100; i++) {
			Thread.sleep(50);
			install = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file().getPath(), install.getData().getPath());
	}

	@Test
	public void resumesAPartialFile() throws Exception {
		File part = new File(file().getPath() + ".part");
		part.getParentFile().mkdirs();
		// 10000 zero bytes sit in the .part file, as an earlier download would leave them; the
		// client is expected to ask for the rest from offset 10000.
		Files.write(part.toPath(), new byte[10000]);
		String seen = download(update("http://127.0.0.1:18089/com.qihoo.appstore.updatelib-2-2.0.apk"));
		// Progress counts the kept bytes, so it is expected to pass 10000/40000.
		assertTrue(seen, seen.contains(" 10000/40000 "));
		byte[] expected = apk.clone();
		// The first 10000 bytes stay zero, which shows the kept part was not fetched again and the
		// rest came from offset 10000.
		Arrays.fill(expected, 0, 10000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file().toPath()));
	}

	@Test
	public void aMissingFileFails() throws Exception {
		// No version 9 file exists, so the server answers 404; the download must end with done
		// false, leave no finished APK and start no install.
		String seen = download(update("http://127.0.0.1:18089/com.qihoo.appstore.updatelib-9-9.0.apk"));
		assertTrue(seen, seen.endsWith("done false "));
		assertFalse(file().exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aCheckFinishingFirstLeavesTheServiceRunningForTheDownload() throws Exception {
		ShadowService service;
		// A bare socket on port 18090 with a backlog of 1 accepts the download connection but
		// never answers, so the download stays open as long as the test wants.
		try (ServerSocket slow = new ServerSocket(18090, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(UpdateManager.doUpdate(app, update("http://127.0.0.1:18090/slow.apk"), false, false, null));
			// The first start command, id 1, begins the download; accept returns once it has
			// connected.
			ServiceController<CheckUpdateService> controller = Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			Socket download = slow.accept();
			CheckUpdateService.checkUpdate(app, app.getPackageName(), false, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					events.add("checked");
				}
			}, false);
			// The check's intent goes in as a second start command with id 2 while the download is
			// still open.
			controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			assertEquals("checked", events.poll(20, TimeUnit.SECONDS));
			service = shadowOf(controller.get());
			// After the check answers, wait up to one second to see that the service has not
			// stopped itself mid-download.
			for (int i = 0; i < 20 && !service.isStoppedBySelf(); i++) {
				Thread.sleep(50);
			}
			assertFalse(service.isStoppedBySelf());
			// Closing the socket ends the download in failure.
			download.close();
		}
		for (int i = 0; i < 400 && !service.isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		// Within 20 seconds the service must stop itself using the latest start id, 2; with id 1
		// the framework would ignore the stop as stale.
		assertEquals(2, service.getStopSelfId());
	}
}
