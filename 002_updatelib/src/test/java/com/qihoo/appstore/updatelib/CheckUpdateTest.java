/*
 * Tests the update check end to end. Each test names APK files for a local UpdateServer on port
 * 18089 and calls UpdateManager.checkUpdate with a listener that queues its (result, Bundle) pair.
 * The test then runs the started CheckUpdateService through Robolectric and reads the queued pair.
 * The shared results queue carries the answer from the listener back to the assertions. tearDown
 * stops the server only when a test started one, so serverDownFails runs with nothing listening on
 * the port.
 */
package com.qihoo.appstore.updatelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	private UpdateServer server;

	private void serve(String... apks) throws Exception {
		File folder = Files.createTempDirectory("updates").toFile();
		for (String apk : apks)
			Files.write(new File(folder, apk).toPath(), new byte[6000]);
		server = new UpdateServer(folder, 18089);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private Object[] check() throws Exception {
		UpdateManager.checkUpdate(app, new UpdateManager.CheckUpdateListener() {
			@Override
			public void onResult(boolean result, Bundle resultData) {
				results.add(new Object[] { result, resultData });
			}
		});
		// checkUpdate only starts the service, so the test must build and run it from the started
		// intent or no result arrives. poll returns null after 20 seconds, and then result[0] in
		// the callers throws.
		Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return results.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void findsANewerVersion() throws Exception {
		// Only version 1 counts as not new (see theSameVersionIsNoUpdate), so the newest here, 3
		// with name 1.2, is new, and its URL is built from the request's Host header.
		serve("com.qihoo.appstore.updatelib-1-1.0.apk", "com.qihoo.appstore.updatelib-3-1.2.apk");
		Object[] result = check();
		assertTrue((Boolean) result[0]);
		AppInfo info = ((Bundle) result[1]).getParcelable(UpdateManager.KEY_UPDATE_INFO);
		assertTrue(info.isNewVersion);
		assertEquals(3, info.versionCode);
		assertEquals("1.2", info.versioName);
		assertEquals(6000, info.size);
		assertEquals("http://127.0.0.1:18089/com.qihoo.appstore.updatelib-3-1.2.apk", info.downloadUrl);
		// A check made through a listener must not open any screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theSameVersionIsNoUpdate() throws Exception {
		serve("com.qihoo.appstore.updatelib-1-1.0.apk");
		Object[] result = check();
		assertTrue((Boolean) result[0]);
		AppInfo info = ((Bundle) result[1]).getParcelable(UpdateManager.KEY_UPDATE_INFO);
		assertFalse(info.isNewVersion);
		// doUpdate refuses an update that is not new: it returns false and starts no service.
		assertFalse(UpdateManager.doUpdate(app, info, true, true, null));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void serverDownFails() throws Exception {
		// No server was started, so the connection fails and the bundle carries ERROR_FAIL and the
		// thrown exception's class name.
		Object[] result = check();
		assertFalse((Boolean) result[0]);
		Bundle data = (Bundle) result[1];
		assertEquals(UpdateManager.ERROR_FAIL, data.getInt(UpdateManager.KEY_ERROR_CODE));
		assertTrue(data.getString(UpdateManager.KEY_EXCEPTION_CLASS_NAME).contains("Exception"));
	}

	@Test
	public void aResultWithNoBundleIsAFailure() throws Exception {
		UpdateManager.checkUpdate(app, new UpdateManager.CheckUpdateListener() {
			@Override
			public void onResult(boolean result, Bundle resultData) {
				results.add(new Object[] { result, resultData });
			}
		});
		// Skips the service and sends code 0 with a null bundle straight to the ResultReceiver
		// carried in the intent's "ResultReceiver" extra. The listener must still get false with a
		// bundle holding ERROR_FAIL.
		Intent intent = shadowOf(app).getNextStartedService();
		((ResultReceiver) intent.getParcelableExtra("ResultReceiver")).send(0, null);
		Object[] result = results.poll(1, TimeUnit.SECONDS);
		assertFalse((Boolean) result[0]);
		assertEquals(UpdateManager.ERROR_FAIL, ((Bundle) result[1]).getInt(UpdateManager.KEY_ERROR_CODE));
	}
}
