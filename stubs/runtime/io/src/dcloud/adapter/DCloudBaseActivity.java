// Stand-in for the web-app runtime (a host program, not rebuilt): base activity; `that` is the activity, onNewIntent goes to onNewIntentImpl.
package io.src.dcloud.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DCloudBaseActivity extends Activity {
	public Activity that = this;
	private boolean mCreated = false;

	public DCloudBaseActivity() {
	}

	/** Subclasses call super.onCreate twice (onCreate and onCreate_StreamApp); only the first reaches Activity. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mCreated) {
			return;
		}
		mCreated = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onNewIntentImpl(intent);
	}

	public void onNewIntentImpl(Intent intent) {
	}
}
