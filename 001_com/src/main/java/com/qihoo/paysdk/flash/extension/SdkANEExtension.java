/*
 * Extension entry point for the AIR runtime. Initialize and dispose do nothing, and each context
 * request gets a new SdkANEContext.
 */
package com.qihoo.paysdk.flash.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class SdkANEExtension implements FREExtension {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREExtension#initialize()
	 */
	@Override
	public void initialize() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREExtension#createContext(java.lang.String)
	 */
	@Override
	public FREContext createContext(String contextType) {
		// contextType is ignored, so every type yields the same kind of context.
		return new SdkANEContext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREExtension#dispose()
	 */
	@Override
	public void dispose() {
	}
}
