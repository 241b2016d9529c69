/*
 * Works out which stream app an incoming intent asks for, then either starts it, applies a pending
 * update first, or binds the download service and shows a splash while it downloads.
 * onCreate_StreamApp sets up paths, logging and the image loader, lets checkOtherSubentry rewrite
 * the intent's extras, then calls initAppId; onNewIntent_StreamApp runs initAppId again without
 * the creation steps. initAppId goes through checkStreamApp, which may show a release/test switch
 * or test-warning dialog, or goes straight to initMainActivity, which leads to
 * checkApplicationUpdataAndStart or startApplicationUnStoreup. These calls share mServiceOperator
 * (created lazily in several places), mStreamAppManager, bHasAppList, three scheme flags and
 * per-appid keys in the "pdr" bundle.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenStreamAppActivity  extends
                                    StreamAppMainActivity
                                    implements
                                    StreamAppManager.StreamAppManagerCallBack
                                     {
    /**
     * The tag is built from the superclass's simple name, not from this class.
     */
    public static final String TAG = StreamAppMainActivity.class
            .getSimpleName();

    public static boolean isMyListRuning = false;

    /**
     * The three scheme flags are reset to false in onCreate and onDestroy. showTestDialog's
     * buttons read them and clear each one once it has been acted on.
     */
    public boolean isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
    public boolean isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme =false;
    public boolean isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;

    public ArrayList<String> mDwIconUrl = null;


    /**
     * tryDownloadApp dismisses and nulls this alert before it retries, so a retry never leaves an
     * old error dialog on screen.
     */
    public AlertDialog mErrorAlert = null;

    private HashMap<String, Integer> mDownloadErrorDialogStatus = new HashMap<String, Integer>();

    public int mDiscoveryDataCurrentPage = -1;
    public int mDiscoveryDataLastPage = -1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Set in initImageLoader only after both ImageLoaderUtil setups have run.
     */
    private ImageLoader mImageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are cleared before super.onCreate, so a recreated activity does not carry a
        // pending choice from an earlier instance.
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate_Super(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate_StreamApp(Bundle savedInstanceState) {
        Log.i("Main_Tag","onCreate_StreamApp");
        PermissionUtil.usePermission(this, false, "STORAGE", new PermissionUtil.Request(){
            @Override
            public void onDenied(String permissionType){
                finish();
            }

            @Override
            public void onGranted(String permissionType){
                DeviceInfo.initPath(that);
                Logger.initLogger(that);
            }
        });


        StreamAppUtil.printTimeLine("OnCreate");
        AndroidResources.initAndroidResources(that);
        BaseInfo.parseControl(null, null);
        Log.i("version",BaseInfo.sBaseVersion);
        DeviceInfo.initPath(that);
        Logger.initLogger(that);


        // Kept so the static closeSplashPage can reach the live activity.
        mInstance = this;
        Intent intent = that.getIntent();

        that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Calls the helper's "create" entry with this Context through InvokeExecutorHelper rather
        // than a direct call.
        InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{
                Context.class
        }, that);
        that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate_Super(savedInstanceState);
        initImageLoader();


        // Must run before initAppId, because it writes the "appid" or shortcut extras that
        // initAppId reads from the same intent.
        checkOtherSubentry();
        initAppId(intent, true);
    }

    /**
     * Takes the app id from one of two sources. A handoff JSON file on external storage wins, is
     * used once and becomes a plain "appid" extra. Otherwise the manifest value "Subentry_appid"
     * becomes shortcut extras, but only when the running component is the package's ".Subentry"
     * class. Any exception (missing metadata, unreadable file, malformed JSON, missing "appid"
     * key) is printed and leaves the intent's extras as they were.
     */
    private void checkOtherSubentry(){
        try {
            String appid = AndroidResources.getMetaValue("Subentry_appid");
            File appidFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
            if(appidFile.exists()){
                FileInputStream fis = new FileInputStream(appidFile);
                // available() gives the byte count still readable from the local file, so the
                // whole file is read into one buffer in a single call.
                byte[] buff = new byte[fis.available()];
                fis.read(buff);
                String text = new String(buff,"UTF-8");
                fis.close();
                JSONObject json = new JSONObject(text);
                // If the file holds an empty "appid", this overwrites the manifest value with an
                // empty string, so the Subentry check below is skipped as well.
                appid = json.getString("appid");
                if(!TextUtils.isEmpty(appid)){
                    // Deleting the file makes the handoff one-shot: the next launch falls back to
                    // the manifest value.
                    appidFile.delete();
                    // any app may write this file on shared storage: its id starts through checkStreamApp, never as a shortcut start
                    that.getIntent().putExtra("appid",appid);
                    return;
                }
            }
            // Example: with metadata "A1" and component "<package>.Subentry", the intent gets
            // from_short_cut_start=true and short_cut_appid="A1"; any other component class gets
            // nothing.
            if(!TextUtils.isEmpty(appid) && that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")){
                that.getIntent().putExtra("from_short_cut_start",true);
                that.getIntent().putExtra("short_cut_appid",appid);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Finishes the current instance only when it has no app list; does nothing if no instance has
     * been created yet.
     */
    public static void closeSplashPage(boolean isFinish) {
        if (mInstance != null && !mInstance.bHasAppList) {
            mInstance.finish();
        }
    }

    private void initImageLoader() {
    	ImageLoaderUtil.initImageLoader(that);
    	ImageLoaderUtil.initImageLoaderL(that);
        mImageLoader=ImageLoader.getInstance();
    }

    @Override
    protected void onNewIntent_Super(Intent intent) {
    }

    @Override
    protected void onNewIntent_StreamApp(Intent intent) {
        StreamAppUtil.printTimeLine("onNewIntent-- ");
        // The intent is replaced before initAppId because later steps read getIntent() again: the
        // rules_msg check in initMainActivity and the statistics thread.
        setIntent(intent);
        // isCreate=false keeps the existing manager and bHasAppList, and makes a scheme launch be
        // recorded as a special app.
        initAppId(intent, false);
    }

    @Override
    public void onNewIntentImpl(Intent intent) {
        super.onNewIntentImpl(intent);
    }

    @Override
    void Stream_start_statistic(final Context context, final String appid) {
        new Thread() {
            public void run() {
                Intent intent = getIntent();
                String mStreamOpenFrom = DataInterface.getStreamappFrom(intent);
                String urlBaseData = DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(intent), mStreamOpenFrom);
                String strCommitData = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=0&" + urlBaseData;
                try {
                    NetTool.httpGet(strCommitData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All key handling goes through onKeyDown_StreamAppT below.
        return onKeyDown_StreamAppT(keyCode, event);
    }

    @Override
    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private boolean onKeyDown_StreamAppT(int keyCode, KeyEvent event) {
        boolean bKeydown = false;
        switch (keyCode) {
            // Back is passed to onBackPressed and always reported as handled, so the superclass
            // never sees it.
            case KeyEvent.KEYCODE_BACK: {
                bKeydown = true;
                onBackPressed();
            }
                break;
            default: {
                if (!bKeydown) {
                    // Other keys go to the superclass's onKeyDown, which is also what
                    // onKeyDown_Super reaches.
                    return super.onKeyDown(keyCode, event);
                }
            }
                break;
        }
        return true;
    }
    
    public void removeFirstStartFromSchemeUnInitedCommonData(){
    	
    }

    
    public void removeNotFirstStartFromSchemeUnInitedCommonData(String appid){
    	
    }

    public void handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(String appid){

    }

    public void handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(String appid){

    }

    public void handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(String appid){

    }
    
    @Override
       public void showTestDialog(final String appid, final Intent intent, final boolean isStart) {
        AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
        final AlertDialog alertDialog = builder.create();
        // Touching outside cannot close the dialog, so the launch always goes through one of the
        // two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        final CheckBox checkBox = new CheckBox(that);
        checkBox.setText("信任此应用，不再提示");
        checkBox.setTextColor(Color.RED);
        alertDialog.setMessage("当前应用为开发者测试版本，未经审核，可能存在安全隐患");
        // 20 is converted to device pixels and used as the checkbox's left padding inside the
        // dialog.
        final int pediding = StreamAppUtil.getDeivceSuitablePixel(that, 20);
        alertDialog.setView(checkBox, pediding, 0, 0, 0);
        DialogInterface.OnClickListener alertDialogBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // cancel and dismiss are both called, so any cancel listener runs and the
                    // window also closes.
                    alertDialog.cancel();
                    alertDialog.dismiss();
                    StreamAppManager.removeAllRecordSpecialApp();
                    if(isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme){
                    	isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                    	removeFirstStartFromSchemeUnInitedCommonData();
                    }
                    if(isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme){
                    	isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme= false;
                    	removeNotFirstStartFromSchemeUnInitedCommonData(appid);
                    }
                    // This flag is cleared without a hook, unlike the two above.
                    isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;

                    if(intent != null){
                        finish();
                    }
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                } else if (which == DialogInterface.BUTTON_POSITIVE) {

                    if(isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme){
                        handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(appid);
                        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                    }

                    if(isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme){
                        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                        handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(appid);
                    }

                    if(isCommonDataIsInitStreamBaseNotStartStartAppFromScheme){
                        handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(appid);
                        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                    }

                    // "popped" marks the warning as seen. A checked box then overwrites it with
                    // "__am=t", so at most one of the two values is stored.
                    PlatformUtil.setBundleData("pdr", "test_runing" + appid, "popped");
                    if (checkBox.isChecked()) {
                        PlatformUtil.setBundleData("pdr", "test_runing" + appid, "__am=t");
                    }
                    // Example: a launch from initAppId (isStart true, intent present) continues in
                    // initMainActivity. A call from startApplicationUnStoreup(appID, isTest)
                    // passes a null intent and continues in startApplicationUnStoreup(appid,
                    // null).
                    if(isStart && intent != null){
                        initMainActivity(intent, appid, false);
                    }else{
                        startApplicationUnStoreup(appid, intent);
                    }
                    alertDialog.dismiss();
                }
            }
        };

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(android.R.string.cancel), alertDialogBtnListener);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), alertDialogBtnListener);
        alertDialog.show();
    }
    
	@Override
	public boolean checkStreamApp(final boolean isTest,final String appid, final Intent intent, final boolean isStart) {
		boolean ret=true;
		String name="";
        boolean isInstall = StreamAppUtil.checkAppisInstalledByID(appid);
		if(isInstall){
			AppInfoNode appNode = mStreamAppManager.getAppAllByAppid(appid);
			if(appNode!=null){
				name=appNode.sAppName;
			}
	        final boolean isInstallTest= BaseInfo.checkAppIsTest(appid);
	        // The installed variant differs from the one asked for: an installed test build with a
	        // release request, or the reverse. The seen-warning key is removed first, so the
	        // record is rebuilt by whichever button is pressed.
	        if((isInstallTest && !isTest) || (!isInstallTest && isTest)){ //已安装版本与请求版本不一致，询问是否切换
	    		PlatformUtil.removeBundleData("pdr", "test_runing"+appid);
	    		
	            final String appName=name;

	        	String msg = "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？";
	        	if(isInstallTest){
	        		msg = "当前使用测试版，是否切换到正式版？";
	        	}
		    		AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
		    		builder.setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog,int which){
		                	// Confirming deletes the installed package and its test mark before
		                	// starting. Passing true to initMainActivity hands isStartDelete to
		                	// the download service operator.
		                	AppStreamUtils.deleteAppStream(mInstance, mInstance.that, mStreamAppManager, appid, appName, true);
		            		BaseInfo.sAppIsTests.remove(appid);
		            		PlatformUtil.setBundleData("pdr", "test_runing"+appid, "popped");
		            		if(isTest){//切换到测试版
			            		BaseInfo.createAppTestFile(appid);
								BaseInfo.sAppIsTests.put(appid, "__am=t");
			            	}
			            	if(isStart && intent!=null){
			            		initMainActivity(intent, appid, true);
			            	}else{
			            		startApplicationUnStoreup(appid, intent);
			            	}
			            	return;
		                }
		            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog,int which){
			            	PlatformUtil.setBundleData("pdr", "test_runing"+appid, "popped");
			            	// Cancelling keeps the installed variant, so the test mark is written
			            	// again only if the installed build was the test one; the launch goes
			            	// on with isStartDelete false.
			            	if(isInstallTest){//取消切换，保持测试版
			            		BaseInfo.createAppTestFile(appid);
								BaseInfo.sAppIsTests.put(appid, "__am=t");
			            	}
			            	if(isStart && intent!=null){
			            		initMainActivity(intent, appid, false);
			            	}else{
			            		startApplicationUnStoreup(appid, intent);
			            	}
		                }
		            });
		    		
		    		Dialog alertDialog = builder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
		            return false;
	        }
		}
		// A test launch always marks the app as test. The warning dialog appears only when no seen
		// record exists and the app is not installed. Example: the first launch of an uninstalled
		// test app shows the dialog and returns false.
		if(isTest){//启动测试版本
        	BaseInfo.createAppTestFile(appid);
            BaseInfo.sAppIsTests.put(appid, "__am=t");
            if(TextUtils.isEmpty(PlatformUtil.getBundleData("pdr", "test_runing"+appid)) && !isInstall){
            	showTestDialog(appid, intent, isStart);
            	return false;
            }
		}
		if(isStart && intent!=null){
            initMainActivity(intent, appid, false);
        }
		
		return ret;
	}

    /*
     * 检查应用是否需要更新，需要时先执行更新再启动应用；仅在新建下载服务时返回true
     */
    @SuppressWarnings("deprecation")
    private boolean checkApplicationUpdataAndStart(String mCurrentStartAppid, boolean startFirstWeb, String firstWeburl){
        // isService is true whenever a download was started or restarted here; it makes the
        // non-first-web path show the splash instead of starting the app. isStart is the return
        // value and is set only where a new operator is created.
        boolean isService=false;
    	boolean isStart = false;

        AppInfoNode appNode = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);

        // Example: appid "A1" reads key "A1_smart_update_need_update" from the "pdr" bundle; its
        // package-ready partner below is "A1_smart_update_packge_success".
        StringBuffer sb = new StringBuffer();
        SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
        sb.append(mCurrentStartAppid);
        sb.append("_smart_update_need_update");
        String value = sp.getString(sb.toString(), null);
        // 检查更新
        if (!TextUtils.isEmpty(value)) {

            StringBuffer sbs = new StringBuffer();
            sbs.append(mCurrentStartAppid);
            sbs.append("_smart_update_packge_success");
            boolean packgeSuccess = sp.getBoolean(sbs.toString(), false);
            // The update package is ready: it is applied, then both keys are removed so the next
            // start takes the plain branch. The app starts and its run count goes up.
            if(packgeSuccess){
                Logger.i("update", "存在需要更新状态标记 更新包下载完成");
                AppStreamUpdateManager.implementUpdate(mCurrentStartAppid);

                PlatformUtil.removeBundleData("pdr", mCurrentStartAppid + "_smart_update_need_update");
                PlatformUtil.removeBundleData("pdr", mCurrentStartAppid + "_smart_update_packge_success");
                if (startFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid, firstWeburl);
                }else{
                    mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
                }
                if(null != appNode){
                    appNode.lAppRunTimes++;
                }
            }else{
            	Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
                // Acted on once: the app is downloaded anew, not again on every start.
                PlatformUtil.removeBundleData("pdr", mCurrentStartAppid + "_smart_update_need_update");
                // With no operator yet, a new one is bound for this app with isStartDelete true,
                // and the method will return true.
                if(mServiceOperator == null){
                    mServiceOperator = new StreamApp_ServiceOperator();
                    if(mCurrentStartAppid != null){
                        StreamAppManager.mCurrentStartAppid=(mCurrentStartAppid);
                        mServiceOperator.msSingleAppID = mCurrentStartAppid;
                        mServiceOperator.isStartDelete = true;
                    }
                    Intent mService = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(mService);
                    bindService(mService, mServiceOperator, 0);
                    mServiceOperator.regServiceOperator(this);
                    isService=true;
                    isStart = true;
                }else if((AppStreamUtils.checkAppStatus(mCurrentStartAppid))!=AppStreamUtils.CONTRACT_STATUS_SUCCESS){//下载未完成
                	Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
                	mServiceOperator.removeDownloadAppTaskByID(mCurrentStartAppid);
                	
                	if(appNode!=null){
                		appNode.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
                	}
                	AppStreamUtils.removeInstalledApplication(mStreamAppManager.renameInstalledApplication(mCurrentStartAppid));//下载未完成，删除应用
                	mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
                    isService=true;
                }
                

                // A first-web request always opens the first web app at once. Otherwise the splash
                // is shown only when a download was started, and the app starts directly when the
                // existing operator found it complete.
                if (startFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid,firstWeburl);
                }else{
                	 if(isService){
                     	showSplashPage(mCurrentStartAppid);
                     }else{
                         mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
                     }
                }
            }
        } else {
            // No pending update: start at once and count the run.
            if (startFirstWeb) {
        		mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid,firstWeburl);
            } else {
                mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
            }
          if(null != appNode){
        	  appNode.lAppRunTimes++;
          }
        }

        return isStart;
    }
    
    public void requestDiscoveryDataFail(){
    }
    
    public void showDiscoveryRequestWaiting(){
    	
    }

    private void showDiscoveryRequestErrorDialog(){
    	
    }

    @Override
    public void onInstalledAppStart(AppInfoNode appInfo) {

    }

    @Override
    public void onAppInstalled(AppInfoNode appInfo) {

    }

    @Override
    public void onNotInstalledAppStart(String appID) {

    }
    @Override
    public void installedFresh(JSONArray mArray) {
    }

    public void applist_fresh() { }

    boolean isStart = false;
    @Override
    protected void initDaemonService(){}

    @Override
    protected void initMainActivity(Intent intent, String mCurrentStartAppid, boolean isStartDelete) {
        // Both extras default to "not first web" when absent.
        boolean mStartFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
        String mFirstWebUrl = intent.getStringExtra("__first_web_url__");
        // For an installed app this method ends here: either a rules start, or an update check
        // after which the activity finishes unless a new service binding was made. An uninstalled
        // app with an app list goes to startApplicationUnStoreup. Everything else, including a
        // null or empty id, falls through to the service binding and splash below.
        if(!PdrUtil.isEmpty(mCurrentStartAppid)) {
            pointStreamApp(mCurrentStartAppid);
            if(StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid)) {
            	
            	if(getIntent().hasExtra("rules_msg")){//规则启动应用
            		StartRulesUrlWebapp(mCurrentStartAppid);
            		return;
            	}
            	
                boolean isStart = checkApplicationUpdataAndStart(mCurrentStartAppid,mStartFirstWeb,mFirstWebUrl);
                StreamAppUtil.printTimeLine("no applist StartApp By ID:"+mCurrentStartAppid);
                // Example: an installed app with no pending update starts at once,
                // checkApplicationUpdataAndStart returns false and this activity finishes.
                if (!isStart){
            		finish();
            	}else{
            		// When the launch extra "__start_from__" equals 6, the task moves to the back
            		// with no transition animation instead of staying in front.
            		if(6 == intent.getIntExtra("__start_from__",-1)){
    					moveTaskToBack(false);
    					overridePendingTransition(0,0);
                	}
            	}
                return;
            }else{
                InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", mCurrentStartAppid);
            }

            if (bHasAppList){
                // The operator is created and bound only if it does not exist yet, so
                // startApplicationUnStoreup below has one to queue the download on.
                if (mServiceOperator == null){
                    mServiceOperator = new StreamApp_ServiceOperator();
                    if (mCurrentStartAppid != null){
                        StreamAppManager.mCurrentStartAppid = (mCurrentStartAppid);
                        mServiceOperator.msSingleAppID = mCurrentStartAppid;
                        mServiceOperator.isStartDelete = isStartDelete;
                    }
                    Intent mService = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(mService);
                    bindService(mService, mServiceOperator, 0);
                    mServiceOperator.regServiceOperator(this);
                }
                startApplicationUnStoreup(mCurrentStartAppid);
                return;
            }
        }

        // Without an app list the old operator is always unregistered and replaced, so
        // msSingleAppID and isStartDelete reflect this launch. With an app list an existing
        // operator is reused as it is.
        if(!bHasAppList){
            //后台服务绑定
            if (mServiceOperator != null) {
                mServiceOperator.unregServiceOperator();
            }
            mServiceOperator = new StreamApp_ServiceOperator();
            if (mCurrentStartAppid != null) {
                StreamAppManager.mCurrentStartAppid = (mCurrentStartAppid);
                mServiceOperator.msSingleAppID = mCurrentStartAppid;
                mServiceOperator.isStartDelete = isStartDelete;
            }
            Intent mService = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(mService);
            bindService(mService, mServiceOperator, 0);
            mServiceOperator.regServiceOperator(this);
        }else {
            if (mServiceOperator == null) {
                mServiceOperator = new StreamApp_ServiceOperator();
                Intent mService = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                startService(mService);
                bindService(mService, mServiceOperator, 0);
                mServiceOperator.regServiceOperator(this);
            }
        }
        
        // Skipped when an app list exists. With rules_msg present, StartRulesUrlWebapp is tried
        // first and the splash or first web app is shown only if it returns false; without
        // rules_msg they are shown directly.
        if(!bHasAppList && (!getIntent().hasExtra("rules_msg") || !StartRulesUrlWebapp(mCurrentStartAppid)))//规则启动应用
        {
        	if (mStartFirstWeb) {
        		mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid,mFirstWebUrl);
        	}else {
        		showSplashPage(mCurrentStartAppid);
        	}
        }
    }

    /**
     * Picks the app id in this order: short_cut_appid when from_short_cut_start is set (this
     * replaces any "appid" extra), then "appid", then the id parsed from the intent's data URI.
     * Shortcut launches are tagged with "__start_from__"=2. Only on creation is the manager
     * singleton made or reused and this activity registered as its callback.
     */
    protected void initAppId(Intent intent, boolean isCreate){
        boolean fromShortCut = intent.getBooleanExtra("from_short_cut_start", false);
        String dstappid = intent.getStringExtra("appid");
        //从快捷方式进入,需要将start From 设置为2
        if (fromShortCut){
            dstappid = intent.getStringExtra("short_cut_appid");
            intent.putExtra("__start_from__", 2);
        }
        //如果从其它应用启动，则获取对应的Appid
        if (dstappid == null && intent.getData() != null){
            dstappid = StreamAppUtil.getAppidFromScheme(intent);
            // Only a scheme launch on a new intent is recorded as a special app; the first scheme
            // launch at creation is not.
            if ( ! isCreate && !TextUtils.isEmpty(dstappid)){
                StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_SCHEME, dstappid);
            }
        }
        if (isCreate){
            if (StreamAppManager.getInstance() == null){
                mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
            } else {
                mStreamAppManager = StreamAppManager.getInstance();
                mStreamAppManager.setCurrentContext(this);
            }
            mStreamAppManager.registerStreamAppManagerCallBack(this);
        }
        // A launch for a specific app at creation turns off app-list mode. A later new intent
        // keeps whatever mode was set.
        if (isCreate && !TextUtils.isEmpty(dstappid)){
            bHasAppList = false;
        }
        //start app需要统计
        if (!TextUtils.isEmpty(dstappid)) {
            Stream_start_statistic(that, dstappid);
        }

        if(fromShortCut == false && !TextUtils.isEmpty(dstappid)){
            // The test flag comes from the "__am" extra, and BaseInfo.checkTestOpenFile() supplies
            // it when the extra is absent. Shortcut launches skip checkStreamApp and its dialogs.
            checkStreamApp(intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile()), dstappid, intent, true);
        }else if(fromShortCut == true && !TextUtils.isEmpty(dstappid)){
            if (BaseInfo.checkAppIsTest(dstappid)) {
                BaseInfo.sAppIsTests.put(dstappid, "__am=t");
            }
            initMainActivity(intent, dstappid, false);
        }else{
            // Reached with a null or empty id too; initMainActivity then only binds the service
            // and shows the splash.
            initMainActivity(intent, dstappid, false);
        }
    }


    private void showSplashPage(String appid) {
        boolean isHasAppList = bHasAppList;
        // The current bHasAppList value is passed to the manager's splash start.
        mStreamAppManager.startStreamappSplash(appid, null, null, isHasAppList);
        StreamAppUtil.printTimeLine("showSplashPage By Appid"+appid);

    }

    @Override
    public void pointStreamApp(String appid){
        if (!BaseInfo.useStreamAppStatistic(that)){
            return;
        }
        if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT) == false){
            TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
        }
        if (!TestUtil.PointTime.hasStreamAppStatus(that, appid, "download_completed")){
            if (TestUtil.PointTime.hasPointTime("stream_app_cache_pages") == false){
                TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
            }
            TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());
            if (TestUtil.PointTime.hasPointTime("stream_app_start_times_activate") == false){
                TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
            }
            TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());
            if (TestUtil.PointTime.hasPointTime("stream_app_completed") == false){
                TestUtil.PointTime.createPointTime("stream_app_completed", 3);
            }
            TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());

            String data = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
            int startTimes = 1;
            if (TextUtils.isEmpty(data) == false){
                try{
                    startTimes = Integer.parseInt(data);
                    ++startTimes;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", ""+startTimes);
        }else{
            String data = TestUtil.PointTime.getData(that, appid,"stream_app_start_times");
            int startTimes = 1;
            if (TextUtils.isEmpty(data) == false){
                try{
                    startTimes = Integer.parseInt(data);
                    ++startTimes;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", startTimes+"");
        }

    }

    @Override
    public void onDestroy() {
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        try {
            if (mServiceOperator != null) {
                mServiceOperator.unregServiceOperator();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onDestroy_Super() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void startApplicationUnStoreup(String mCurrentStartAppid) {
        Stream_start_statistic(that, mCurrentStartAppid);

        if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
            BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
        }

        boolean isInstall=StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
        StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
        AppInfoNode appNode = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
        if(isInstall && appNode==null){
            // Example: a base root of "/x/" gives "/x/apps/" as the folder to rescan.
            String mCacheAppRootDir = DeviceInfo.sBaseFsRootPath+"apps/" ;
            mStreamAppManager.checkSDStreamapps(mCacheAppRootDir);
            mStreamAppManager.startStreamApp(mCurrentStartAppid,false);
        }else{
            if (appNode == null){
                showSplashPage(mCurrentStartAppid);
                if (mServiceOperator != null ){
                    mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
                }
            }else{
                appNode.startTime = System.currentTimeMillis();
                pointStreamApp(mCurrentStartAppid);
                if (!isInstall){
                    Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid="+mCurrentStartAppid);
                    TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
                    showSplashPage(mCurrentStartAppid);
                    appNode.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
                    mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
                } else {
                    appNode.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
                    checkApplicationUpdataAndStart(mCurrentStartAppid, false, null);
                }
            }
        }
    }

    @Override
    public void startApplicationUnStoreup(String mCurrentStartAppid, Intent intent) {
        if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
            BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
        }

        boolean mStartFirstWeb = false;
        String mFirstWebUrl = null;
        if (intent != null) {
            mStartFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
            mFirstWebUrl = intent.getStringExtra("__first_web_url__");
        }
        StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
        boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
        AppInfoNode appNode = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
        if (appNode == null){
            if (mStartFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid, mFirstWebUrl);
            } else {
                showSplashPage(mCurrentStartAppid);
            }
            mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
        }else{
            appNode.startTime = System.currentTimeMillis();
            pointStreamApp(mCurrentStartAppid);
            // Both the node's state and the files must say installed before the update check runs;
            // if either one disagrees, the app is downloaded again.
            if (appNode.nInstallState == AppInfoNode.APPINSTALLSTATE_INSTALLED && isInstall) {
                checkApplicationUpdataAndStart(mCurrentStartAppid, mStartFirstWeb, mFirstWebUrl);
            } else {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid="+mCurrentStartAppid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
                if (mStartFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid, mFirstWebUrl);
                } else {
                    showSplashPage(mCurrentStartAppid);
                }
                appNode.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
                mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
            }
        }
    }

    @Override
    public void startApplicationUnStoreup(String appID, boolean isTest) {
        if(checkStreamApp(isTest, appID, null, true)){
            startApplicationUnStoreup(appID);
        }
    }

    /**
     * Manual retry: closes any error alert, records the retry in statistics when enabled, then
     * queues the download again on the existing operator.
     */
    public void tryDownloadApp(String mStartAppID) {
    	if(mErrorAlert != null){
    		mErrorAlert.dismiss();
    		mErrorAlert = null;
    	}

        if (BaseInfo.useStreamAppStatistic(that)) {
            // The retry point is created with one slot when missing, and slot 0 is stamped on
            // every retry.
            if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }
            if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
        }

        mServiceOperator.startDownloadAppTaskByID(mStartAppID);
    }

	@Override
	public void removeDownloadAppTaskByID(String appid) {
		if(mServiceOperator != null){
			mServiceOperator.removeDownloadAppTaskByID(appid);
		}
	}
	
    /**
     * Returns the first non-empty id from "appid", then short_cut_appid (only when
     * from_short_cut_start is true), then StreamAppUtil.getAppidFromIntenData. It returns null for
     * a null intent or when none of them is set. This order differs from initAppId, where the
     * shortcut id wins over "appid".
     */
    public String getAppId4IntentF(Intent intent){
        String appID=null;
        if(intent != null){
            boolean isShortCut = false;
            if(intent.hasExtra("appid")){
                appID = intent.getStringExtra("appid");
            }
            if (!TextUtils.isEmpty(appID)) {
                return appID;
            }
            if(intent.hasExtra("from_short_cut_start")){
                isShortCut = intent.getBooleanExtra("from_short_cut_start", false);
            }

            if (isShortCut) {
                if (intent.hasExtra("short_cut_appid")) {
                    appID = intent.getStringExtra("short_cut_appid");
                }
                if(!TextUtils.isEmpty(appID)){
                    return appID;
                }
            }
            if(intent.getData() != null){
                appID = StreamAppUtil.getAppidFromIntenData(intent);
            }
            if(!TextUtils.isEmpty(appID)){
                return appID;
            }
        }
        return null;
    }
}
