// Stand-in for the web-app runtime (a host program, not rebuilt): calls optional push and statistics plug-ins by reflection; absent here, so calls answer null.
package io.dcloud.common.adapter.util;

public class InvokeExecutorHelper {

	private static Object call(String className, String method, Class[] types, Object[] args) {
		try {
			return Class.forName(className).getMethod(method, types).invoke(null, args);
		} catch (ClassNotFoundException e) {
			Logger.d("InvokeExecutorHelper", className + " absent, " + method + " skipped");
		} catch (Exception e) {
			Logger.e("InvokeExecutorHelper", className + "." + method + ": " + e);
		}
		return null;
	}

	public static class QHPushHelper {
		private static final String CLASS = "io.dcloud.feature.QHPushHelper";

		public static void invoke(String method, Class[] types, Object... args) {
			call(CLASS, method, types, args);
		}

		public static void invoke(String method, String arg) {
			call(CLASS, method, new Class[] { String.class }, new Object[] { arg });
		}

		public static Object invoke(String method, String arg, boolean flag) {
			return call(CLASS, method, new Class[] { String.class, Boolean.TYPE }, new Object[] { arg, flag });
		}
	}

	public static class QihooInnerStatisticUtil {
		private static final String CLASS = "io.dcloud.feature.QihooInnerStatisticUtil";

		public static void invoke(String method, Class[] types, Object... args) {
			call(CLASS, method, types, args);
		}
	}
}
