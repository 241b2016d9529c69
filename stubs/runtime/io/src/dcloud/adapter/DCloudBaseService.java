// Stand-in for the web-app runtime (a host program, not rebuilt): base service handing the lifecycle to the *Impl methods.
package io.src.dcloud.adapter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class DCloudBaseService extends Service {
	public Context that = this;

	public DCloudBaseService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		onCreateImpl();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return onBindImpl(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return onStartCommandImpl(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		onDestroyImpl();
		super.onDestroy();
	}

	public void onCreateImpl() {
	}

	public IBinder onBindImpl(Intent intent) {
		return null;
	}

	public int onStartCommandImpl(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	public void onDestroyImpl() {
	}
}
