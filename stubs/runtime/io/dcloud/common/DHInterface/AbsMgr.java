// Stand-in for the web-app runtime (a host program, not rebuilt): the feature manager; the app manager does not take over stream-app opens.
package io.dcloud.common.DHInterface;

public class AbsMgr {

	/** AppMgr event 20 (open a stream app) answers FALSE: the caller starts the activity itself. */
	public Object processEvent(IMgr.MgrType type, int event, Object[] args) {
		if (type == IMgr.MgrType.AppMgr && event == 20) {
			return Boolean.FALSE;
		}
		return null;
	}
}
