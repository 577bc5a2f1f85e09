/*
 * Gives the AIR runtime its table of callable functions, mapping each name the ActionScript side
 * uses to a handler object. The runtime looks handlers up in this map by name, so a name missing
 * here cannot be called. dispose has no state to release.
 */
package com.qihoo.paysdk.flash.extension;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

public class SdkANEContext extends FREContext {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREContext#getFunctions()
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map with new handler instances is built on every call. The keys, such as
		// "getAppInfo", must match exactly the strings the ActionScript side passes.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("init", new SdkInitFunction());
		functions.put("login", new SdkLoginFunction());
		functions.put("pay", new SdkPayFunction());
		functions.put("quit", new SdkQuitFunction());
		functions.put("destroy", new SdkDestroyFunction());
		functions.put("bbs", new SdkBBSFunction());
		functions.put("bbsPost", new SdkBBSPostFunction());
		functions.put("getAppInfo", new SdkGetAppInfoFunction());
		functions.put("isKeyOK", new SdkIsKeyOKFunction());
		functions.put("antiAddictionQuery", new SdkAntiAddictionQueryFunction());
		functions.put("bindPhoneNumber", new SdkBindPhoneNumberFunction());
		functions.put("realNameRegister", new SdkRealNameRegisterFunction());
		functions.put("setting", new SdkSettingFunction());
		return functions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREContext#dispose()
	 */
	@Override
	public void dispose() {
	}
}
