// Stand-in for the web-app runtime (a host program, not rebuilt): the root view of a running web app.
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IWebAppRootView {
	boolean didCloseSplash();

	View obtainMainView();
}
