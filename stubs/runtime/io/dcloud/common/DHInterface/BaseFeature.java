// Stand-in for the web-app runtime (a host program, not rebuilt): base of JS features and their modules.
package io.dcloud.common.DHInterface;

public class BaseFeature {

	/** A module the host hands to a feature (see StandardFeature.sModules). */
	public static class BaseModule {
	}
}
