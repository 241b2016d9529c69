// Stand-in for the web-app runtime (a host program, not rebuilt): a frame of a web app; subclasses that hold a web view override obtainWebView.
package io.dcloud.common.adapter.ui;

import io.dcloud.common.DHInterface.IWebview;

public class AdaFrameView {

	/** A bare frame holds no web view. */
	public IWebview obtainWebView() {
		return null;
	}
}
