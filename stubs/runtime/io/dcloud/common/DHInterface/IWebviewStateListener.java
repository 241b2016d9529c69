// Stand-in for the web-app runtime (a host program, not rebuilt): a listener of web view states (3 = progress).
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
	Object onCallBack(int type, Object args);
}
