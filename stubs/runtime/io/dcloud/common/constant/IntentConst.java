// Stand-in for the web-app runtime (a host program, not rebuilt): intent argument helpers.
package io.dcloud.common.constant;

import android.content.Intent;

public class IntentConst {

	public static void removeArgs(Intent intent, String key) {
		if (intent != null) {
			intent.removeExtra(key);
		}
	}
}
