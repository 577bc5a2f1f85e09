/*
 * Plays the runtime's part for a whole session and prints a trace instead of asserting anything.
 * The session runs init, login, two pay calls, getAppInfo codes 1 to 6, isKeyOK, bbs, setting,
 * quit, destroy, and finally extension dispose. After each call it prints the result and every
 * screen, status event and toast that the call produced.
 */
package com.qihoo.paysdk.flash.extension;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Does the AIR runtime's part under Robolectric: loads the extension, hands its context the
 * Activity, calls functions by name and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkANEExtensionExample {

	private Activity activity;
	private FREContext context;
	private Map<String, FREFunction> functions;
	/**
	 * These count the events and toasts already printed, so each call prints only what it added.
	 * The two loops in call advance them.
	 */
	private int events;
	private int toasts;

	@Test
	public void run() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREExtension extension = new SdkANEExtension();
		// Unlike SdkANEContextTest, this also runs the extension's initialize before createContext
		// and dispose at the end.
		extension.initialize();
		context = extension.createContext(null);
		context.setActivity(activity);
		functions = context.getFunctions();

		call("init");
		call("login", FREObject.newObject(true), FREObject.newObject(false), FREObject.newObject(1));
		// Two boolean flags followed by thirteen strings fill all fifteen slots. The two trailing
		// extension fields are sent as empty strings, not left null.
		FREObject[] order = new FREObject[15];
		String[] values = { "token-1", "user-1", "600", "10", "gems", "gem-60", "http://127.0.0.1/notify",
				"A360", "player", "app-user-1", "order-1", "", "" };
		order[0] = FREObject.newObject(false);
		order[1] = FREObject.newObject(false);
		for (int i = 0; i < values.length; i++) {
			order[i + 2] = FREObject.newObject(values[i]);
		}
		call("pay", order);
		// The second pay reuses the same order with only the token emptied, so the trace shows how
		// that one difference changes the outcome.
		order[2] = FREObject.newObject("");
		call("pay", order);
		for (int code = 1; code <= 6; code++) {
			call("getAppInfo", FREObject.newObject(code));
		}
		call("isKeyOK");
		call("bbs", FREObject.newObject(true));
		call("setting", FREObject.newObject(true), FREObject.newObject("user-1"), FREObject.newObject("token-1"));
		call("quit", FREObject.newObject(true));
		call("destroy");
		extension.dispose();
	}

	private void call(String name, FREObject... args) {
		FREObject result = functions.get(name).call(context, args);
		System.out.println(name + " -> " + result);
		// Drains every activity started by the call, not just the first one.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("  screen: function_code " + intent.getIntExtra("function_code", 0));
		}
		for (; events < context.statusEvents.size(); events++) {
			String[] event = context.statusEvents.get(events);
			System.out.println("  event: " + event[0] + " " + event[1]);
		}
		// Only the latest toast text can be read, so if one call shows several toasts, that same
		// text prints for each of them.
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
