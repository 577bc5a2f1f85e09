/*
 * Tests UpdateManager's app store paths under Robolectric. With the store installed, doPatchUpdate
 * opens it on this app's market page and starts no service. Without the store, an empty store URL
 * starts nothing and returns false. A non-empty URL starts a download of the store APK that is set
 * to install and then open the store. startAppStoreToUpdate is checked for bad arguments (-1), a
 * missing store and a store that opens.
 */
package com.qihoo.appstore.updatelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the AppInfo the way a server reply would: this app, versionCode 2, marked as new.
	 * Only the store URL changes between tests.
	 */
	private AppInfo update(String appStoreUrl) throws Exception {
		return new AppInfo(new JSONObject().put("packageName", app.getPackageName()).put("versionCode", 2)
				.put("isNewVersion", true).put("appStoreDownloadUrl", appStoreUrl));
	}

	/** The app store app, with a page that opens market links, installed through Robolectric's package manager. */
	static void installAppStore(Application app) {
		PackageInfo appStore = new PackageInfo();
		appStore.packageName = Utils.APPSTORE_PACKAGE;
		// Installing the package alone makes isPackageInstalled return true but resolves no
		// activity. The filtered activity added next is what lets the market intent resolve.
		shadowOf(app.getPackageManager()).installPackage(appStore);
		ComponentName page = new ComponentName(Utils.APPSTORE_PACKAGE, Utils.APPSTORE_PACKAGE + ".AppPage");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, filter);
	}

	@Test
	public void anInstalledAppStoreIsOpenedToUpdateThePackage() throws Exception {
		installAppStore(app);
		assertTrue(UpdateManager.isAppStoreInstalled(app));
		// With the store present, the store URL is not used, so null is passed.
		assertTrue(UpdateManager.doPatchUpdate(app, update(null)));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Utils.APPSTORE_PACKAGE, open.getPackage());
		assertEquals("market://details?id=" + app.getPackageName(), open.getDataString());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutTheAppStoreItsApkDownloadsOrNothingStarts() throws Exception {
		assertFalse(UpdateManager.isAppStoreInstalled(app));
		assertFalse(UpdateManager.doPatchUpdate(app, update("")));
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(UpdateManager.doPatchUpdate(app, update("http://127.0.0.1:18089/com.qihoo.appstore-3-3.0.apk")));
		DownloadInfo info = shadowOf(app).getNextStartedService().getParcelableExtra(UpdateManager.KEY_DOWNLOAD_INFO);
		assertEquals("http://127.0.0.1:18089/com.qihoo.appstore-3-3.0.apk", info.url);
		// The title comes from the appstore_title string resource, not from the package label.
		assertEquals("360手机助手", info.title);
		assertTrue(info.autoInstallAndOpen);
		// Only the install-then-open flag is set on this download.
		assertFalse(info.autoInstall);
	}

	@Test
	public void startAppStoreToUpdateChecksItsArguments() {
		// A null context or an empty package name returns -1 before any resolution is tried.
		assertEquals(-1, UpdateManager.startAppStoreToUpdate(null, "a.b", true));
		assertEquals(-1, UpdateManager.startAppStoreToUpdate(app, "", true));
		// Before installAppStore runs, nothing resolves the market intent.
		assertEquals(Utils.APPSTORE_NOT_FOUND, UpdateManager.startAppStoreToUpdate(app, "a.b", true));
		installAppStore(app);
		assertEquals(Utils.APPSTORE_OPENED, UpdateManager.startAppStoreToUpdate(app, "a.b", true));
		assertEquals("market://details?id=a.b", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
