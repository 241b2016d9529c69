// Stand-in for the web-app runtime (a host program, not rebuilt): a listener of system events.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
	boolean onExecute(SysEventType type, Object arg);

	enum SysEventType {
	}
}
