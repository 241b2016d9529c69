// Stand-in for the web-app runtime (a host program, not rebuilt): the smart updater of a running web app.
package io.dcloud.common.DHInterface;

import io.dcloud.appstream.SmartUpdateCallbackParams;

public interface ISmartUpdate {
	void checkUpdate();

	void reload();

	void update(SmartUpdateCallbackParams params);
}
