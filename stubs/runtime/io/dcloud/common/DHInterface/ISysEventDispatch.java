// Stand-in for the web-app runtime (a host program, not rebuilt): marks activities that dispatch system events.
package io.dcloud.common.DHInterface;

public interface ISysEventDispatch {
}
