// Stand-in for the web-app runtime (a host program, not rebuilt): what the runtime asks of the activity hosting a web app.
package io.dcloud.common.DHInterface;

public interface IActivityHandler {
	boolean isStreamAppMode();

	void updateParam(String key, Object value);
}
