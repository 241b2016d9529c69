// Stand-in for the web-app runtime (a host program, not rebuilt): posts a notification through NotificationManager.
package io.dcloud.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationUtil {

	private static final String CHANNEL_ID = "streamapp";

	public static void createCustomNotification(Context context, String ticker, Bitmap largeIcon, String title, String content, int id, PendingIntent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "streamapp", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download_done)
				.setContentTitle(title).setContentText(content).setContentIntent(intent).setAutoCancel(true);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (ticker != null && ticker.length() > 0) {
			builder.setTicker(ticker);
		}
		nm.notify(id, builder.build());
	}
}
