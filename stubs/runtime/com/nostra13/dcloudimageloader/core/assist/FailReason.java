// Wrapper handing on to com.nostra13.universalimageloader: why a load failed (callers read nothing from it).
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason {
}
