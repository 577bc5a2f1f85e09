// Stand-in for the AIR runtime's Java API (a host program that no registry serves): the
// interface the runtime loads a native extension through.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
