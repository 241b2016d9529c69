// Stand-in for the web-app runtime (a host program, not rebuilt): base activity; `that` is the activity, onNewIntent goes to onNewIntentImpl.
package io.src.dcloud.adapter;

import android.app.Activity;
import android.content.Intent;

public class DCloudBaseActivity extends Activity {
	public Activity that = this;

	public DCloudBaseActivity() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onNewIntentImpl(intent);
	}

	public void onNewIntentImpl(Intent intent) {
	}
}
