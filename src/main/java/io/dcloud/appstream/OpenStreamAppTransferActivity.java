/*
 * Launch relay: onCreate copies the incoming intent, retargets the copy at the class
 * BaseInfo.getRunningActivity names in this package, starts it and closes itself at once.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.BaseInfo;

/**
 * 中转页面：多进程应用页面中打开流应用时（plus.stream.open）先启动本页面，
 * 由本页面把收到的 intent（extras、flags、data 不变）交给 BaseInfo.getRunningActivity 指定的页面，然后关闭
 */
public class OpenStreamAppTransferActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The copy constructor leaves this activity's own intent untouched while the copy is
		// retargeted.
		Intent intent = new Intent(getIntent());
		intent.setClassName(getPackageName(), BaseInfo.getRunningActivity(this));
		startActivity(intent);
		finish();
		// Zero enter and exit animations keep the relay from showing as a visible transition.
		overridePendingTransition(0, 0);
	}
}
