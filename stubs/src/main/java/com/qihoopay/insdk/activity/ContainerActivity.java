// Stand-in for the game SDK (a sign-in and billing service that is not rebuilt): the screen
// that hosts the SDK's pages. It shows nothing and closes.
package com.qihoopay.insdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class ContainerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
