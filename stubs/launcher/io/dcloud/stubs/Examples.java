// Launcher support, not part of the module: the calls that the web-app runtime, a push or another app would make
// into the module (README "Examples"), each doing the host's part and no more. Run with @example=<name>.
package io.dcloud.stubs;

public class Examples {
}
