// Stand-in for the web-app runtime (a host program, not rebuilt): a stable device id (ANDROID_ID, else a UUID kept in pdr).
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class TelephonyUtil {

	public static synchronized String getIMEI(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences("pdr", Context.MODE_PRIVATE);
		id = sp.getString("__device_id__", null);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("__device_id__", id).commit();
		}
		return id;
	}
}
