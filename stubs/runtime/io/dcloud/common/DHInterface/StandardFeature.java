// Stand-in for the web-app runtime (a host program, not rebuilt): base of JS features; the host hands in the modules.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import io.dcloud.common.adapter.util.Logger;

import java.util.ArrayList;

public class StandardFeature {
	/** Modules the host hands to every feature (the web-app activity adds them before features start). */
	public static final ArrayList<BaseFeature.BaseModule> sModules = new ArrayList<BaseFeature.BaseModule>();

	public AbsMgr mFeatureMgr = new AbsMgr();

	public StandardFeature() {
	}

	public void onStart(Context context, Bundle icicle, String[] pluginIds) {
		Logger.d("StandardFeature", getClass().getName() + " started");
	}

	public ArrayList<BaseFeature.BaseModule> loadModules() {
		return sModules;
	}
}
