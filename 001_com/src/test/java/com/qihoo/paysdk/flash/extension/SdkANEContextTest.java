/*
 * Calls each function the extension context registers, by name through its function map, as the
 * runtime would, with a Robolectric Activity attached. Every test starts after a successful init.
 * Each call is judged by four things: the screen it starts (ContainerActivity with a
 * function_code), that intent's extras, the status event it appends to context.statusEvents, and
 * any toast shown for bad arguments. The helpers remove what they check, so every assertion starts
 * from an empty state.
 */
package com.qihoo.paysdk.flash.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoopay.insdk.activity.ContainerActivity;

/** The extension's functions, called by name through SdkANEContext as the AIR runtime calls them. */
@RunWith(RobolectricTestRunner.class)
public class SdkANEContextTest {

	private Activity activity;
	private FREContext context;
	private Map<String, FREFunction> functions;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// setActivity must run before getFunctions and before any call, because the functions
		// start their screens from this Activity.
		context = new SdkANEExtension().createContext(null);
		context.setActivity(activity);
		functions = context.getFunctions();
		// Every test depends on this init. destroyEndsTheSdkSessionUntilInitAgain shows that
		// without it, screens still open but answer "not initialized".
		call("init");
		assertEvent("status_init", "{\"error_code\":0,\"error_msg\":\"initialized\"}");
	}

	private FREObject call(String name, Object... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// A value of any other type, null included, leaves its slot null; that is how a test
			// passes a missing argument at a given position. The array length follows args, so
			// passing fewer values drops trailing arguments.
			if (args[i] instanceof String)
				objects[i] = FREObject.newObject((String) args[i]);
			else if (args[i] instanceof Integer)
				objects[i] = FREObject.newObject((Integer) args[i]);
			else if (args[i] instanceof Boolean)
				objects[i] = FREObject.newObject((Boolean) args[i]);
		}
		// An unknown name has no map entry, which fails here with a NullPointerException.
		return functions.get(name).call(context, objects);
	}

	private Intent screen(int functionCode) {
		// Consumes the next started activity, so checking the same screen twice fails. The default
		// 0 for a missing extra matches none of the codes the tests expect.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(functionCode, intent.getIntExtra("function_code", 0));
		return intent;
	}

	private void assertEvent(String code, String data) {
		// Removes the newest event, so after a check the list is back to what it held before the
		// call. assertNothingStarted relies on the list then being empty.
		assertArrayEquals(new String[] { code, data }, context.statusEvents.remove(context.statusEvents.size() - 1));
	}

	private static String answer(int functionCode, String message) {
		// Builds the JSON the screens answer with. For example, answer(9, "closed") gives
		// {"function_code":9,"error_code":1,"error_msg":"closed"}.
		return "{\"function_code\":" + functionCode + ",\"error_code\":1,\"error_msg\":\"" + message + "\"}";
	}

	private void assertNothingStarted(int toasts, String toast) {
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(context.statusEvents.isEmpty());
		// ShadowToast counts keep growing within a test, so callers pass the running total, not
		// the count for one call.
		assertEquals(toasts, ShadowToast.shownToastCount());
		if (toast != null)
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginOpensLoginOrSwitchByType() {
		// The arguments are orientation, transparent background, then a type. Type 1 opens login
		// (code 1), type 2 opens account switching (code 14), and type 3 or a missing type opens
		// nothing.
		call("login", true, false, 1);
		Intent login = screen(1);
		assertTrue(login.getBooleanExtra("screen_orientation", false));
		assertFalse(login.getBooleanExtra("login_bg_transparent", true));
		assertEquals("code", login.getStringExtra("response_type"));
		assertEvent("status_login", answer(1, "not signed in"));

		call("login", false, true, 2);
		assertTrue(screen(14).getBooleanExtra("login_bg_transparent", false));
		assertEvent("status_switchAccount", answer(14, "not signed in"));

		call("login", true, true, 3);
		call("login", true, true);
		assertNothingStarted(0, null);
	}

	@Test
	public void payOpensThePaymentScreenWithTheOrder() {
		// Fifteen arguments: two display flags, then the token, the user id, the amount and the
		// rest of the order fields. The last one lands in app_ext_2.
		call("pay", true, true, "token", "user", "600", "10", "gems", "gem-60", "http://127.0.0.1/notify",
				"A360", "player", "app-user", "order-1", "ext-1", "ext-2");
		Intent pay = screen(2);
		assertTrue(pay.getBooleanExtra("login_bg_transparent", false));
		assertTrue(pay.getBooleanExtra("screen_orientation", false));
		assertEquals("token", pay.getStringExtra("access_token"));
		assertEquals("user", pay.getStringExtra("qihoo_user_id"));
		assertEquals("600", pay.getStringExtra("amount"));
		assertEquals("gem-60", pay.getStringExtra("product_id"));
		assertEquals("order-1", pay.getStringExtra("app_order_id"));
		assertEquals("ext-2", pay.getStringExtra("app_ext_2"));
		assertEvent("status_pay", answer(2, "unpaid"));
	}

	@Test
	public void otherScreensCarryTheirExtrasAndAnswer() {
		// Each screen here answers "closed", except bbs and bbsPost, which leave no status event.
		// setting and antiAddictionQuery post their events without starting any activity, which
		// the final null check confirms.
		call("quit", true);
		assertTrue(screen(9).getBooleanExtra("screen_orientation", false));
		assertEvent("status_quit", answer(9, "closed"));

		call("realNameRegister", false, true, "user");
		assertEquals("user", screen(10).getStringExtra("qihoo_user_id"));
		assertEvent("status_realNameRegister", answer(10, "closed"));

		call("bindPhoneNumber", true, "token", "user");
		assertTrue(screen(21).getBooleanExtra("screen_orientation", false));
		assertEvent("status_bindPhoneNumber", answer(21, "closed"));

		call("bbs", true);
		assertTrue(screen(8).getBooleanExtra("screen_orientation", false));
		call("bbsPost", false, "/sdcard/shot.png");
		assertEquals("/sdcard/shot.png", screen(23).getStringExtra("snap_path"));
		assertTrue(context.statusEvents.isEmpty());

		call("setting", true, "user", "token");
		assertEvent("status_setting", answer(20, "closed"));
		call("antiAddictionQuery", "token", "user");
		assertEvent("status_antiAddictionQuery", answer(11, "closed"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void missingOrEmptyArgumentsShowAToastAndNoScreen() {
		// A null or empty token or user id shows the login toast. Too few arguments shows no toast
		// at all, so the total stays at 2.
		call("pay", false, false, null, "user");
		assertNothingStarted(1, "请先登录");
		call("pay", false, false, "token", "");
		assertNothingStarted(2, "请先登录");
		call("pay", false, false, "token", "user", "600");
		assertNothingStarted(2, null);

		call("realNameRegister", false, false, null);
		assertNothingStarted(3, "请先登录");
		call("realNameRegister", false, false, "");
		assertNothingStarted(4, "请先登录");
		call("realNameRegister", false, false);
		assertNothingStarted(4, null);

		call("setting", false, "user", null);
		assertNothingStarted(5, "请先登录");
		call("setting", false, "", "token");
		assertNothingStarted(6, "请先登录");

		// These two functions also refuse a null or empty id with a toast, but the toast text is
		// empty.
		call("antiAddictionQuery", null, "user");
		assertNothingStarted(7, "");
		call("antiAddictionQuery", "token", "");
		assertNothingStarted(8, "");

		call("bindPhoneNumber", false, "token", null);
		assertNothingStarted(9, "");
		call("bindPhoneNumber", false, "", "user");
		assertNothingStarted(10, "");
	}

	@Test
	public void getAppInfoAnswersEachCode() {
		// Codes 1 to 6 each return one configured value, and code 4 returns an int. Code 7, or a
		// string argument in place of an int, returns null.
		assertEquals("app-id-placeholder", call("getAppInfo", 1).getAsString());
		assertEquals("app-key-placeholder", call("getAppInfo", 2).getAsString());
		assertEquals("private-key-placeholder", call("getAppInfo", 3).getAsString());
		assertEquals(1, call("getAppInfo", 4).getAsInt());
		assertEquals("1.0-stand-in", call("getAppInfo", 5).getAsString());
		assertEquals("default", call("getAppInfo", 6).getAsString());
		assertNull(call("getAppInfo", 7));
		assertNull(call("getAppInfo", "1"));
	}

	@Test
	public void isKeyOKNeverAnswersTrueWithTheKeyHidden() {
		FREObject result = call("isKeyOK");
		// The check passes for either a null result or false.
		assertTrue(result == null || !result.getAsBool());
	}

	@Test
	public void destroyEndsTheSdkSessionUntilInitAgain() {
		// After destroy the functions can still be called: quit still opens its screen, but it
		// reports "not initialized" until init runs again.
		call("destroy");
		call("quit", false);
		screen(9);
		assertEvent("status_quit", answer(9, "not initialized"));

		call("init");
		assertEvent("status_init", "{\"error_code\":0,\"error_msg\":\"initialized\"}");
		call("quit", false);
		screen(9);
		assertEvent("status_quit", answer(9, "closed"));
	}
}
