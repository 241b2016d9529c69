/*
 * Runs a web app's incremental update. checkUpdate asks AppStreamUpdateManager for update data,
 * and onCheckUpdate parses the answer and passes it to update(scp) when the app's local resources
 * are complete. update(scp) queues the package plus an optional splash, template and sitemap. When
 * the download ends, onUpdateFileDownload applies the update by the mode stored in mMode: it shows
 * a prompt dialog, reloads with a splash, or applies the manifest quietly. State is shared through
 * the "pdr" preferences bundle, under app-id keys ending in _smart_update_need_update,
 * _smart_update_need_update_icon and _smart_update_packge_success, which update(boolean) clears
 * once it has run.
 */
package io.dcloud.appstream;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.ViewHelper;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.ui.AdaFrameView;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class WebAppSmartUpdater implements ISmartUpdate, AppStreamUpdateManager.CheckUpdateCallback, AppStreamUpdateManager.UpdateFileDownloadCallback, IReflectAble {

	private static final String UPDATE_BTN_REBOOT = "确定";
	private static final String UPDATE_BTN_IGNORE = "忽略";
	private static final String UPDATE_MSG = "资源已更新，是否立即重新加载？";
	/**
	 * Passed to showDefaultDialog as the dismiss time of the prompt.
	 */
	private static final int UPDATE_QUTO_DIMMISS_TIME = 6000;

	/**
	 * Set by update(scp) from the server answer and read in onUpdateFileDownload; the default 0
	 * leads to the dialog.
	 */
	private int mMode = 0;
	
	IApp mApp = null;
	
	public WebAppSmartUpdater(IApp app){
		mApp = app;
		
	}
	
	private void showDialog(){
		// The vertical offset is minus half of mApp.getInt(1); for example, 1920 gives -960.
		int pop = -mApp.getInt(1)/2;
		final Dialog dlg = ViewHelper.createDefaultDialog(mApp.getActivity(),0,pop);
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				int id = view.getId();
				dlg.dismiss();
				// The first button applies the update with splash and full reload; the second only
				// dismisses, leaving the update pending.
				if (id == RInformation.ID_DCLOUD_DIALOG_BTN1) {
					update(true);
				} else if (id == RInformation.ID_DCLOUD_DIALOG_BTN2) {
					//忽略
				}
			}
			
		};

		Intent intent = mApp.obtainWebAppIntent();
		Bitmap bm =null;
		if(intent!=null){
			// The icon comes from the launching intent's app_icon path; without it, bm stays null.
			String path = intent.getStringExtra("app_icon");
			if(path!=null){
				bm = BitmapFactory.decodeFile(path);
			}
		}
		// The dialog appears only when the app status equals 3; otherwise nothing is shown, though
		// the success flag is already stored.
		if (mApp.obtainAppStatus() == 3) {
			ViewHelper.showDefaultDialog(dlg, listener,bm, mApp.obtainAppName(),
					UPDATE_MSG, UPDATE_BTN_REBOOT, UPDATE_BTN_IGNORE,
					UPDATE_QUTO_DIMMISS_TIME);
		}
	}
			
	/**
	 * With true, the splash is shown and the app reloads through applySmartUpdate; with false, the
	 * manifest is applied in place. In both cases the desktop icon is refreshed only if a shortcut
	 * was recorded as created and update(scp) stored a new icon url.
	 */
	private void update(boolean isNeedUpdateShortCut){
		if(isNeedUpdateShortCut){
			mApp.showSplash();
		}
		AppStreamUpdateManager.implementUpdate(mApp.obtainAppId());
		SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
		boolean isCreatedShortcut = sp.getBoolean(mApp.obtainAppId()+"_created_shortcut", false);
		if(isCreatedShortcut){
			final Intent intent = mApp.obtainWebAppIntent();
			if(null != intent) {
				String icn_url= sp.getString(mApp.obtainAppId()+"_smart_update_need_update_icon", null);
				if(!TextUtils.isEmpty(icn_url)) {
					ImageLoader.getInstance().loadImage(icn_url,new ImageLoadingListener(){

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
							// Swaps the cached file under the app's icon key for the newly loaded
							// image, so later reads of that icon uri return the new picture.
							File file = ImageLoader.getInstance().getDiscCache().get(StorageUtils.getAppIconUri(mApp.getActivity(),mApp.obtainAppId()));
							file.delete();
							ImageLoader.getInstance().getDiscCache().get(imageUri).renameTo(file);
							String clsname = intent.getStringExtra("short_cut_class_name");
							ShortCutUtil.updateShortcutFromDeskTop(mApp.getActivity(), mApp.obtainAppId(), mApp.obtainAppName(), loadedImage, clsname);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
							// Retries with a changed host, reusing this same listener, as long as
							// canChangeHost accepts the uri.
							if(StringConst.canChangeHost(imageUri)) {
								String tempUri = StringConst.changeHost(imageUri);
								ImageLoader.getInstance().loadImage(tempUri, this);
							}
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
					});
				}
			}
			
		}
		if(isNeedUpdateShortCut){
			reload();
		}else{
			mApp.applyMani();
		}
		// Removing these keys marks the pending update as consumed, so the next check starts from
		// a clean state.
		PlatformUtil.removeBundleData("pdr",mApp.obtainAppId()+"_smart_update_need_update_icon");
		PlatformUtil.removeBundleData("pdr",mApp.obtainAppId()+"_smart_update_need_update");
		PlatformUtil.removeBundleData("pdr",mApp.obtainAppId()+"_smart_update_packge_success");
	}
	
	/**
	 * For wap2app ids, it does a full reload while the splash is still open. Otherwise it applies
	 * the manifest and then either reloads with a screenshot saved as a temporary splash, or
	 * refreshes the frame views in place.
	 */
	private void updateWap2app(){
		AppStreamUpdateManager.implementUpdate(mApp.obtainAppId());
		if(!mApp.obtainWebAppRootView().didCloseSplash()){
			reload();
		}else{
			mApp.applyMani();
			if (mApp.needReload()) {
				// 保存当前画面作为重新加载时的临时启动图
				View rootView = mApp.obtainWebAppRootView().obtainMainView();
				if (rootView != null) {
					try {
						Bitmap bitmap = PlatformUtil.captureView(rootView);
						if (bitmap != null) {
							// Stored as splash_temp/<appid>.png so that the reload starts from the
							// current screen.
							PdrUtil.saveBitmapToFile(bitmap, StringConst.STREAMAPP_KEY_ROOTPATH + "splash_temp/" + mApp.obtainAppId() + ".png");
							if(bitmap!=null){
								bitmap.recycle();
							}							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				reload();
			}else{
				// Takes the webview of the root view's first child, cast to AdaFrameView, and
				// hands it to the UI feature's updateAppFrameViews call.
				IWebview webView = ((AdaFrameView)((AdaContainerFrameItem)mApp.obtainWebAppRootView()).getChilds().get(0)).obtainWebView();
				mApp.obtainMgrData(IMgr.MgrType.FeatureMgr,1, new Object[]{webView,"UI","updateAppFrameViews",null});
			}
		}
	}
	
	@Override
	public void checkUpdate() {
		// Sends the app id, URL-encoded version name, launcher data, stream origin and version
		// sitemap; the answer arrives in onCheckUpdate.
		String recovery_streamapp = DataInterface.getStreamappFrom(mApp.obtainWebAppIntent());
		String initVersionName =mApp.obtainAppVersionName();
		AppStreamUpdateManager.requestCheckUpdate(mApp.getActivity(), mApp.obtainAppId(), PdrUtil.encodeURL(initVersionName), BaseInfo.getLauncherData(mApp.obtainAppId()), this,recovery_streamapp,mApp.obtainVersionSitemap());
	}
	
	@Override
	public void onCheckUpdate(String result,String key){
		if(!TextUtils.isEmpty(result)){
			SmartUpdateCallbackParams scp = new SmartUpdateCallbackParams(result);
			Logger.d("AppMgr", "onCheckUpdate " + result);
			if(scp.needUpdate){
				// The raw result is stored first. The download starts only in stream-app mode and
				// when the app's resource directory checks complete.
				PlatformUtil.setBundleData(PlatformUtil.getOrCreateBundle("pdr"),mApp.obtainAppId()+"_smart_update_need_update", result);
				if (DCloudAdapterUtil.getIActivityHandler(mApp.getActivity()).isStreamAppMode()) {
					if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(mApp.obtainAppId()),
							mApp.obtainAppId())){
						update(scp);
					}
				}
			}
		}
		
	}
	
	@Override
	public void onUpdateFileDownload(){
		if(AppStreamUpdateManager.needImplementUpdate(mApp.obtainAppId())){
			try{
				// The success flag is committed before the mode switch, so it is kept even if
				// applying throws.
				PlatformUtil.getOrCreateBundle("pdr").edit().putBoolean(mApp.obtainAppId()+"_smart_update_packge_success", true).commit();
				// Mode 1 records only the flag. Mode 2 applies with splash and reload. Mode 3
				// applies quietly, taking the wap2app path for wap2app ids. Any other value shows
				// the dialog.
				switch (mMode) {
					case 1:
						break;
					case 2:
						update(true);
						break;
					case 3:
						if(BaseInfo.isWap2AppAppid(mApp.obtainAppId())){
							updateWap2app();
						}else{
							update(false);
						}
						break;
					default:
						showDialog();
						break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void reload() {
		Logger.d("AppMgr", "WebAppSmartUpdater reload mApp"+mApp);
		mApp.applySmartUpdate();
	}

	@Override
	public void update(SmartUpdateCallbackParams scp) {
		// downUrls and downFiles are parallel lists, so the i-th url is saved to the i-th path and
		// every add must come in a pair.
		LinkedList<String> downUrls = new LinkedList<String>();
		LinkedList<String> downFiles = new LinkedList<String>();
		String appId = mApp.obtainAppId();
		mMode = scp.mode;
		// The package url always comes first, and type chooses update.wgt or update.wgtu. For
		// example, with a splash url and a template url also set, three pairs are queued.
		downUrls.add(scp.url);
		if(scp.type==AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT){
			downFiles.add(AppidUtils.getAppFilePathByAppid(appId)+ "/update.wgt");
		}else{
			downFiles.add(AppidUtils.getAppFilePathByAppid(appId)+ "/update.wgtu");
		}
		
		if(!TextUtils.isEmpty(scp.splash_url)) {
			downUrls.add(scp.splash_url);
			downFiles.add(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appId + ".png");
		}
		
		if(!TextUtils.isEmpty(scp.wap2app_url)) {
			// When a template arrives without a package url, the need-update marker written by
			// onCheckUpdate is dropped.
			if(TextUtils.isEmpty(scp.url)){
				PlatformUtil.removeBundleData("pdr",appId+"_smart_update_need_update");
			}
			downUrls.add(scp.wap2app_url);
			downFiles.add(BaseInfo.sBaseWap2AppTemplatePath + "/wap2app__template.zip");
		}
		if(scp.sitemap != null){
			try {
				// The sitemap is written to disk at once and announced by a downloadfinish
				// broadcast flagged Sitemap instead of being queued.
				DHFile.writeFile(new ByteArrayInputStream(scp.sitemap.toString().getBytes()),AppStreamUtils.getSiteMapFilePath(appId));
				Intent intent = new Intent();
				intent.setAction(mApp.getActivity().getPackageName()+".streamdownload.downloadfinish");
				intent.putExtra("appid", appId);
				intent.putExtra("flag", "Sitemap");
				intent.putExtra("update", true);
				mApp.getActivity().sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(!TextUtils.isEmpty(scp.icon_url)) {
			// The icon url is broadcast to the host package and stored for update(boolean), which
			// loads the image after the package is applied.
			Intent intent = new Intent("BROAD_CAST_UPDATE_APP_ACTION");
			intent.putExtra("AppId", appId);
			intent.putExtra("AppIcon", scp.icon_url);
			intent.setPackage(DeviceInfo.sPackageName);
			DeviceInfo.sApplicationContext.sendBroadcast(intent);
			PlatformUtil.getOrCreateBundle("pdr").edit().putString(mApp.obtainAppId()+"_smart_update_need_update_icon", scp.icon_url).commit();
		}
		
		String urls[] = new String[downUrls.size()];
		downUrls.toArray(urls);
		String files[] = new String[downFiles.size()];
		downFiles.toArray(files);
		// When the download completes, it reports back through onUpdateFileDownload on this
		// object.
		AppStreamUpdateManager.downloadUpdateFile(mApp.getActivity(), appId, urls, files,scp.oldVersion,scp.updateVersion,scp.type, this);
		
	}
}
