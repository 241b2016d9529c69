// Stand-in for the web-app runtime (a host program, not rebuilt): phone brand names the runtime tells apart.
package io.dcloud.common.adapter.util;

public class MobilePhoneModel {
	public static String HUAWEI = "HUAWEI";
	public static String MEIZU = "Meizu";
}
