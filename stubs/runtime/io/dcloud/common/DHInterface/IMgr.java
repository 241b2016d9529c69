// Stand-in for the web-app runtime (a host program, not rebuilt): the runtime's managers.
package io.dcloud.common.DHInterface;

public interface IMgr {
	enum MgrType {
		AppMgr, FeatureMgr, WindowMgr
	}
}
