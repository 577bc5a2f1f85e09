// Stand-in for the game SDK (a sign-in and billing service that is not rebuilt): the callback
// that carries an SDK answer back to the caller.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
