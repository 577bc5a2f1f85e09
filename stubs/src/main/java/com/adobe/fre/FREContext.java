// Stand-in for the AIR runtime's Java API: an extension context. The host hands it the
// Activity, and reads the status events it dispatches from statusEvents, as {code, level}.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

	public final List<String[]> statusEvents = Collections.synchronizedList(new ArrayList<String[]>());

	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** The host's part: the Activity the AIR application runs in. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(new String[] { code, level });
	}
}
