/*
 * Builds and drives a bottom-anchored sidebar that slides in from the left edge of an Activity's
 * content view, with buttons for home, favorite, share, refresh and close, plus an optional
 * script-defined menu with a popup list. The layout is inflated once in the constructor, and
 * addSideBarButtons then parks it mostly off-screen. Clicks go through onClick or the favorite
 * touch handler. Each action first asks the optional SideBarCallBack, then falls back to a
 * built-in behavior that uses the IApp given through setApp. A single Handler carries the favorite
 * long-press timer and short-URL results from a worker thread back to this object. release
 * detaches everything, and the instance is finished after it.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.EntryProxy;
import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.share.ActionSheet;
import io.dcloud.appstream.share.ActionSheet.MenuItemClickListener;
import io.dcloud.appstream.share.Streamapp_Share;
import io.dcloud.appstream.share.Streamapp_Share.ShareType;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.ThreadPool;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most actions need setApp to have been called: share, refresh, close and favorite do nothing
 * without an IApp, while the open/close toggle and the custom menu work without one.
 */
public class SideBar implements OnClickListener{

	private Activity mActivity;
	private View mRootView;
	private IApp mApp;
	/**
	 * Left margin of the root view when fully open; it stays 0, so the open bar starts at the
	 * screen's left edge.
	 */
	private int mSideBarOpenLeft = 0;
	/**
	 * Negative left margin for the closed position, computed in addSideBarButtons; until that runs
	 * it is 0, the same as the open margin.
	 */
	private int mSideBarCloseLeft = 0;
	/**
	 * Flipped only when a slide animation completes, never when one is cancelled.
	 */
	private boolean mSideBarOpen = false;
	/**
	 * True while a slide runs; onClick, onBackPressed and the outside-touch handler ignore toggles
	 * while it is set.
	 */
	private boolean isSideBarAnimation = false;

	private SideBarCallBack mSideBarCallBack;

	/**
	 * Tag put on the inflated root so addSideBarButtons can spot a sidebar root already in the
	 * parent, even one from another instance.
	 */
	private String VIEW_TAG = "sideBar";

	/**
	 * Each method returns true to take over the click; false lets the sidebar run its own default
	 * for that button.
	 */
	public static interface SideBarCallBack{
		public boolean onClose();
		public boolean onClickHome();
		public boolean onClickRefresh();
		public boolean onClickShare();
		public boolean onClickFavorite();
	}

	public void setSideBarCallBack(SideBarCallBack sideBarCallBack){
		mSideBarCallBack = sideBarCallBack;
	}

	private RelativeLayout mOpenCloseLayout;
	private LinearLayout mButtonsLayout;

	private LinearLayout mHomeLayout;
	private View mFavoriteLayout;
	private LinearLayout mShareLayout;
	private LinearLayout mRefreshLayout;
	private LinearLayout mCloseLayout;
	private ImageView mOpenCloseIV;
	private ImageView mFavoriteIcon;
	private ImageView mOpenCloseTip;

	/**
	 * The handler is created before initUI. As a no-argument Handler, it delivers on the Looper of
	 * the thread that builds this object, and that is where the long-press timer and short-URL
	 * messages run.
	 */
	public SideBar(Activity activity){
		mActivity = activity;
		mHandler = new CustomHandler(SideBar.this);
		initUI();
		// In the voice framework a favorite tap creates a desktop shortcut instead of a favorite,
		// so the icon is switched to match.
		if(BaseInfo.isStreamAppFrameworkVoice(mActivity)) {
			setFavoriteIconResource(StreamR.STREAMAPP_SIDE_BAR_SHORT_CUT);
		}
	}

	/**
	 * Any exception from setting the image, such as a bad resource id, is swallowed and the old
	 * image stays.
	 */
	public void setFavoriteIconResource(int res){
		if(mFavoriteIcon != null){
			try {
				mFavoriteIcon.setImageResource(res);
			}catch(Exception exception){
			}
		}
	}

	/**
	 * The null check on mRootView means the views and listeners are set up only once per instance.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initUI(){
		if(mRootView == null){
			mRootView = LayoutInflater.from(mActivity).inflate(StreamR.STREAMAPP_SIDE_BAR_LAYOUT, null);
			mRootView.setTag(VIEW_TAG);

			mOpenCloseLayout = (RelativeLayout) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_OPEN_CLOSE_LAYOUT_);
			mOpenCloseTip = (ImageView) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_OPEN_CLOSE_TIP_IV);
			mOpenCloseIV = (ImageView) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV);
			mButtonsLayout = (LinearLayout) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_BUTTONS_LAYOUT);

			mHomeLayout = (LinearLayout) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_HOME_LAYOUT);
			mFavoriteLayout = mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_FAVORITE_LAYOUT);
			mShareLayout = (LinearLayout) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_SHARE_LAYOUT);
			mRefreshLayout = (LinearLayout)  mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_REFRESH_LAYOUT);
			mCloseLayout = (LinearLayout) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_CLOSE_LAYOUT);

			mFavoriteIcon = (ImageView) mRootView.findViewById(StreamR.STREAMAPP_SIDE_BAR_FAVORITE_ICON);

			mOpenCloseLayout.setOnClickListener(this);
			mHomeLayout.setOnClickListener(this);
			// Favorite uses a raw touch listener instead of a click listener so that it can tell a
			// tap from a five-second hold; the listener returns true, so this view consumes the
			// whole gesture itself.
			mFavoriteLayout.setClickable(true);
			mFavoriteLayout.setLongClickable(true);
			mFavoriteLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if(view == mFavoriteLayout){
						handleFavoriteTouch(motionEvent);
						return true;
					}else{
						return false;
					}
				}
			});
			mShareLayout.setOnClickListener(this);
			mRefreshLayout.setOnClickListener(this);
			mCloseLayout.setOnClickListener(this);

			mOpenCloseIV.setImageResource(StreamR.STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV_OPEN);


			// Enlarges the toggle's hit area once the view has real bounds. The listener is only
			// removed on API 16 and up; on older versions it stays attached and re-posts the
			// expansion on every layout pass.
			mOpenCloseLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mOpenCloseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					// The argument order is top, bottom, left, right, so the tappable area grows
					// 15dp up, down and to the right but not to the left.
					expandViewTouchDelegate(mOpenCloseLayout, pxFromDp(15), pxFromDp(15), pxFromDp(0), pxFromDp(15));
				}
			});
			initCustomMenu();
		}
	}

	/**
	 * A null parent falls back to the Activity's android.R.id.content view. The method returns
	 * early if this root is already a child, or if any child carries the sidebar tag, so calling
	 * it twice adds nothing.
	 */
	public void addSideBarButtons(FrameLayout parentLayout){
		if(null == parentLayout){
			parentLayout = (FrameLayout) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		}
		if(parentLayout == null || -1 != parentLayout.indexOfChild(mRootView)){
			return;
		}
		//判断是否已经添加进入了
		for(int i=0;i<parentLayout.getChildCount();i++){
			View view = parentLayout.getChildAt(i);
			if(view != null && view.getTag() != null){
				String tag = view.getTag().toString();
				if(VIEW_TAG.equals(tag)){
					return;
				}
			}
		}

		// The bar is as wide as the screen and sits 47dp above the bottom. When closed, it is
		// shifted left so only 10dp + 30dp stay on screen. Example: a 1080px screen at density 3
		// gives 30 + 90 = 120px visible, a display width of 1080 - 120 = 960, and leftMargin -960.
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(metrics.widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.BOTTOM;
		int openDisplayBarWidth = pxFromDp(10);
		int closeDisplayBarWidth = pxFromDp(30);
		int displayBlockLayoutWidth = metrics.widthPixels - openDisplayBarWidth - closeDisplayBarWidth;
		lParams.bottomMargin = pxFromDp(47);
		lParams.leftMargin = -(displayBlockLayoutWidth);
		// Recorded here so that both slide animations run between this value and mSideBarOpenLeft.
		mSideBarCloseLeft = lParams.leftMargin;
		parentLayout.addView(mRootView, lParams);
	}

	/**
	 * Always animates from the closed margin to the open margin, whatever the bar's current
	 * position; onClick reaches this only when mSideBarOpen is false and no slide is running.
	 */
	private void openSideBar(){
		mOpenCloseAnimator = getAnimator(mRootView, mSideBarCloseLeft, mSideBarOpenLeft);
		mOpenCloseAnimator.start();
	}

	/**
	 * Public and unguarded, so it restarts a slide from the open margin to the closed margin even
	 * if one is already running; the replaced animator is simply overwritten.
	 */
	public void closeSideBar(){
		mOpenCloseAnimator = getAnimator(mRootView, mSideBarOpenLeft, mSideBarCloseLeft);
		mOpenCloseAnimator.start();
	}

	/**
	 * The running slide, or null; both end and cancel callbacks clear it, and release uses it to
	 * cancel a slide in progress.
	 */
	private ValueAnimator mOpenCloseAnimator = null;
	/**
	 * Returns null only for a null view. Otherwise it returns an unstarted 300ms animator that
	 * writes each interpolated int into the view's left margin.
	 */
	private ValueAnimator getAnimator(final android.view.View view, int... values)
	{
		ValueAnimator animator = null;
		if(view == null){
			return null;
		}else{
			animator = ValueAnimator.ofInt(values);
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int leftMargin = (Integer)animation.getAnimatedValue();
					// Only margin-based layout params can be moved; for any other params type, the
					// updates are ignored and the bar does not move.
					if(view.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams){
						((android.view.ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = leftMargin;
						view.requestLayout();
					}
				}
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					isSideBarAnimation = true;
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					isSideBarAnimation = false;
					// The flag is inverted rather than set from the animation's direction, so it
					// matches the bar's position only when each slide starts from the state the
					// flag names.
					mSideBarOpen = !mSideBarOpen;
					if(mSideBarOpen){
						mOpenCloseIV.setImageResource(StreamR.STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV_CLOSE);
					}else{
						mOpenCloseIV.setImageResource(StreamR.STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV_OPEN);
					}
					mOpenCloseAnimator = null;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					// A cancelled slide leaves mSideBarOpen and the toggle icon unchanged, even
					// though the margin has already moved part of the way.
					isSideBarAnimation = false;
					mOpenCloseAnimator = null;
				}
			});
			return animator;
		}
	}

	@Override
	public void onClick(View view) {
		// Tapping the toggle always hides the custom-menu hint dot, even when a running slide
		// makes the tap otherwise ignored.
		if(view == mOpenCloseLayout){
			mOpenCloseTip.setVisibility(View.INVISIBLE);
			if(!isSideBarAnimation){
				if(mSideBarOpen){
					closeSideBar();
				}else{
					openSideBar();
				}
			}
		}else{
			// Home is the only button that returns before the shared closeSideBar below, and only
			// when not intercepted; an intercepted home tap still reaches that closing call.
			if(view == mHomeLayout){
				boolean isIntercept = false;
				if(mSideBarCallBack != null){
					isIntercept = mSideBarCallBack.onClickHome();
				}
				if(!isIntercept) {
					// Closing happens here because the launches below return before the closeSideBar
					// at the end of onClick, failed ones too, so the bar is closed once.
					closeSideBar();
					if (BaseInfo.isStreamAppFrameworkVoice(mActivity)) {
						try {
							Intent mIntent = new Intent();
							mIntent.setClassName(mActivity, "io.dcloud.html5pframework.voice.VoiceActivity");
							mActivity.startActivity(mIntent);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							// Class.forName throws when the class is absent, so the catch falls
							// through to the next launch attempt; the null check never fails in
							// practice.
							Class<?> tClass = Class.forName("com.android.launcher3.Launcher");
							if (tClass != null) {
								Intent mIntent = new Intent();
								mIntent.setClassName(mActivity, "com.android.launcher3.Launcher");
								mActivity.startActivity(mIntent);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Last fallback; if this launch also throws, the method still returns at
						// the plain return below without closing the bar a second time.
						try {
							Intent mIntent = new Intent();
							mIntent.setClassName(mActivity, "io.dcloud.appstream.StreamAppMainActivity");
							mActivity.startActivity(mIntent);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}else if(view == mShareLayout){
				boolean isIntercept = false;
				if(mSideBarCallBack != null){
					isIntercept = mSideBarCallBack.onClickShare();
				}
				if(!isIntercept && mApp != null) {
					share();
				}
			}else if(view == mRefreshLayout){
				boolean isIntercept = false;
				if(mSideBarCallBack != null){
					isIntercept = mSideBarCallBack.onClickRefresh();
				}
				if(!isIntercept && mApp != null) {
					refreshWebView();
				}
			}else if(view == mCloseLayout){
				boolean isIntercept = false;
				if(mSideBarCallBack != null){
					isIntercept = mSideBarCallBack.onClose();
				}
				if(!isIntercept && mApp != null) {
					closeApp();
				}
			}
			closeSideBar();
		}
	}
	/**
	 * Reaches the root view's webview through reflection by class name, so it returns null when
	 * the root view is not an AdaContainerFrameItem or when the call returns something that is not
	 * an IWebview.
	 */
	private IWebview getCanRefreshWebview() {
		if(mApp != null){
			IWebAppRootView rootView = mApp.obtainWebAppRootView();
			if (rootView instanceof AdaContainerFrameItem) {
				//DHAppRootView
				Object webview = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "getCanRefreshWebView", rootView);
				if(webview != null && webview instanceof IWebview){
					return (IWebview) webview;
				}
			}
		}
		return null;
	}

	private IWebview mProgressWebview = null;
	/**
	 * Any exception in this method is swallowed, so a failed refresh leaves no trace.
	 */
	private void refreshWebView(){
			try {
				IWebview webview = getCanRefreshWebview();
				if (null != webview) {
					// If the page has registered a pull-down-refresh handler, the page's own
					// refresh is started instead of a native reload.
					if (webview.hasWebViewEvent("pull_down_refresh")) {
						webview.setWebViewEvent("pull_down_refresh_begin", null);
					} else {
						if (null != mActivity && !(mActivity instanceof WebAppActivity)) {
							return;
						}
						final WebAppActivity webAppActivity = (WebAppActivity) mActivity;
						// The native reload path needs a WebAppActivity that allows sidebar
						// refresh; it attaches that activity's progress view to the webview before
						// reloading.
						if (webAppActivity.isSideBarCanRefresh()) {
							webAppActivity.setProgressView();
							webview.setProgressView(webAppActivity.getProgressView());
							// one progress listener per webview: it stays for the later reloads
							if (webview != mProgressWebview) {
								mProgressWebview = webview;
								webview.addStateListener(new IWebviewStateListener() {
									@Override
									public Object onCallBack(int pType, Object pArgs) {
										// 3: progress update
										if (pType == 3) {
											IActivityHandler mActivityHandler = DCloudAdapterUtil.getIActivityHandler(webAppActivity);
											if (null != mActivityHandler)
												mActivityHandler.updateParam("progress", pArgs);
										}
										return null;
									}
								});
							}
							// Runs on every allowed refresh; only the listener registration is
							// limited to the first refresh of each new webview.
							webview.reload();
						}
					}
				}
			} catch (Exception e) {
			}
	}

	/**
	 * Passes the app id with WindowMgr event code 20 to the core handler. Nothing happens when no
	 * app is set.
	 */
	private void closeApp(){
		if(mApp != null) {
			EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, mApp.obtainAppId());
		}
	}

	/**
	 * Set when the five-second timer fires, and read on ACTION_UP so that a finished long press
	 * does not also count as a tap.
	 */
	private boolean isFavoriteLongClick = false;
	private static final int FAVORITE_LONG_CLICK_TIMER_DELAYED = 5000;
	private static final int HANDLER_WHAT_FAVORITE_LONG_CLICK_TIMER = 1;

	/**
	 * The only effect of a long press is for wap2app app ids: the current page URL, prefixed with
	 * the app id and a semicolon, goes to the clipboard. Example: app id A and URL u become "A;u".
	 * For other apps, or when there is no URL, it only sets the flag.
	 */
	public void handleFavoriteLongClick(){
		isFavoriteLongClick = true;
		//wap2app应用复制当前页面链接
		if(mApp != null && BaseInfo.isWap2AppAppid(mApp.obtainAppId())){
			IWebAppRootView rootView = mApp.obtainWebAppRootView();
			if(rootView != null) {
				Object favoriteData = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "getFavoriteWebViewData", rootView);
				if (favoriteData != null && favoriteData instanceof HashMap) {
					HashMap<String, String> data = (HashMap<String, String>) favoriteData;
					if (data.containsKey("url")) {
						String url = data.get("url");
						if(!TextUtils.isEmpty(url)) {
							// The bar closes only when something was actually copied.
							url = mApp.obtainAppId() + ";" + url;
							ClipboardManager cbm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
							cbm.setText(url);
							closeSideBar();
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the SideBar through a SoftReference and checks it on every message, so a pending timer
	 * or share result is dropped if the SideBar has already been collected.
	 */
	@SuppressLint("HandlerLeak")
	static class CustomHandler extends Handler{

		private SoftReference<SideBar> mSideBar = null;

		public CustomHandler(SideBar sideBar){
			mSideBar = new SoftReference<SideBar>(sideBar);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 1 is the favorite long-press timer; what 0 carries the shortened share URL from
			// ShareWebUrlLong2Short.
			switch (msg.what){
				case HANDLER_WHAT_FAVORITE_LONG_CLICK_TIMER:
					if(mSideBar != null && mSideBar.get() != null){
						mSideBar.get().handleFavoriteLongClick();
					}
					break;
				case 0:
					if(mSideBar != null && mSideBar.get() != null && msg.obj instanceof String){
						mSideBar.get().changeShareMsgUrl((String) msg.obj);
					}
					break;
				default:break;
			}
		}
	}

	/**
	 * ACTION_DOWN arms the 5-second timer and ACTION_UP or ACTION_CANCEL cancels it. An UP before
	 * the timer fires counts as a tap. The flag is reset on every edge.
	 */
	private void handleFavoriteTouch(MotionEvent event){
		// ACTION_MOVE falls to default, so dragging a finger off the button neither cancels the
		// timer nor stops the tap on release.
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				isFavoriteLongClick = false;
				mHandler.sendEmptyMessageDelayed(HANDLER_WHAT_FAVORITE_LONG_CLICK_TIMER, FAVORITE_LONG_CLICK_TIMER_DELAYED);
				break;
			case MotionEvent.ACTION_UP:
				mHandler.removeMessages(HANDLER_WHAT_FAVORITE_LONG_CLICK_TIMER);
				if(!isFavoriteLongClick){
					handleFavoriteClick();
				}
				isFavoriteLongClick = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mHandler.removeMessages(HANDLER_WHAT_FAVORITE_LONG_CLICK_TIMER);
				isFavoriteLongClick = false;
				break;
			default:
				break;
		}
	}

	/**
	 * The bar closes after a favorite tap whether or not the callback intercepted it.
	 */
	private void handleFavoriteClick(){
		boolean isIntercept = false;
		if(mSideBarCallBack != null){
			isIntercept = mSideBarCallBack.onClickFavorite();
		}
		if(!isIntercept && mApp != null) {
			if (BaseInfo.isStreamAppFrameworkVoice(mActivity)) {
				createShortCut();
			} else {
				favorite();
			}
		}
		closeSideBar();
	}

	/**
	 * Does nothing if a shortcut with the app's name already exists. Otherwise it loads the app
	 * icon, sized by screen width in pixels, and only creates the shortcut once a bitmap arrives.
	 */
	private void createShortCut(){
		if(mApp != null) {
			boolean isExistShortCut = ShortCutUtil.hasShortcut(mActivity, mApp.obtainAppName());
			if (!isExistShortCut) {
				DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
				final String url = DataInterface.getIconImageUrl(mApp.obtainAppId(), dm.widthPixels+"");
				ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Retries on an alternate host with this same listener, so each failure
						// whose URI can still change host triggers another load; if it cannot
						// change host, no shortcut is made.
						if (StringConst.canChangeHost(imageUri)) {
							String changeUrl = StringConst.changeHost(imageUri);
							ImageLoader.getInstance().loadImage(changeUrl, this);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
						// Runs in the image loader's completion callback, so the shortcut appears
						// after the tap has already closed the bar.
						ShortCutUtil.createShortcutToDeskTop(mActivity, mApp.obtainAppId(), mApp.obtainAppName(), loadedImage, "io.dcloud.appstream.StreamAppMainActivity", null, true);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			}
		}
	}

	/**
	 * Sends an in-package broadcast that describes the favorite, then shows a toast. The toast is
	 * shown whether or not anything receives the broadcast.
	 */
	private void favorite(){
		if(mApp != null) {
			IWebAppRootView rootView = mApp.obtainWebAppRootView();

			// These defaults describe the whole app, Type 1, and are used when no page data is
			// available.
			Intent intent = new Intent();
			intent.putExtra("AppId",mApp.obtainAppId());
			intent.putExtra("Name",mApp.obtainAppName());
			intent.putExtra("Data",mApp.obtainAppId());
			intent.putExtra("Type",1);

			// When the root view returns a page map, the extras switch to a page favorite, Type 2:
			// title as Name, URL as Data, and the icon if present. Missing keys become null
			// extras.
			if (rootView instanceof AdaContainerFrameItem) {
				Object favoriteData = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "getFavoriteWebViewData", rootView);
				if(favoriteData != null && favoriteData instanceof HashMap){
					HashMap<String,String> data = (HashMap<String, String>) favoriteData;
					intent.putExtra("Name",data.get("title"));
					intent.putExtra("Data",data.get("url"));
					if(data.containsKey("icon")){
						intent.putExtra("icon",data.get("icon"));
					}
					intent.putExtra("Type",2);
				}
			}
			intent.setAction("SIDE_BAR_FAVORITE_BROAD_CAST");
			// Setting the package limits delivery to receivers in this app.
			intent.setPackage(mActivity.getPackageName());
			mActivity.sendBroadcast(intent);
			Toast.makeText(mActivity, "已添加至流应用收藏夹", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the current page's share map, read through reflection on the root view; null when
	 * the root view is not an AdaContainerFrameItem or the result is not a HashMap.
	 */
	private HashMap<String,String> getShareWebViewUrl(){
		if(mApp != null){
			IWebAppRootView rootView = mApp.obtainWebAppRootView();
			if (rootView instanceof AdaContainerFrameItem) {
				Object shareData = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "getShareWebViewUrl", rootView);
				if(shareData != null && shareData instanceof HashMap){
					return (HashMap<String, String>) shareData;
				}
			}
		}
		return null;
	}
	/**
	 * The latest shortening task; share stops the previous one before starting another, so only
	 * the newest result updates mShareMsg.
	 */
	private ShareWebUrlLong2Short mShareWebUrlLong2Short = null;
	/**
	 * Share payload built by share() and read by the action sheet. Its href starts as the long
	 * page URL and may be replaced by the short one; it is nulled once a share is sent.
	 */
	private JSONObject mShareMsg = null;
	private Handler mHandler = null;
	/**
	 * Background task that posts the app id, device id and page URL and, on a reply whose ret is
	 * "0", sends the surl value to the handler as a what 0 message.
	 */
	static class ShareWebUrlLong2Short implements Runnable{

		/**
		 * A SoftReference to the handler, so a queued task neither keeps the handler alive nor
		 * sends when the handler is gone.
		 */
		private SoftReference<Handler> mHandler = null;

		public ShareWebUrlLong2Short(Handler handler, String appId, String deviceId, String wapUrl, String streamUrl){
			mHandler = new SoftReference<Handler>(handler);
			mAppId = appId;
			mDeviceId = deviceId;
			mWap = wapUrl;
			mStream = streamUrl;
		}

		private String mAppId = "";
		private String mDeviceId = "";
		private String mWap = "";
		private String mStream = "";
		/**
		 * Volatile because share() and release() set it on the UI thread while run() reads it on a
		 * pool thread.
		 */
		private volatile boolean isStop = false;
		@Override
		public void run() {
			String httpUrl = "";
			if(mHandler == null || mHandler.get() == null){
				return;
			}
			// Form-encoded body built by plain concatenation, so every value must already be
			// URL-safe.
			StringBuffer params =new StringBuffer();
			params.append("appid="+mAppId+"&");
		    params.append("deviceId="+mDeviceId+"&");
		    params.append("wap="+mWap+"&");
		    // The wap and stream values arrive already URL-encoded from share().
		    params.append("stream="+mStream);
			byte[] resultByte = NetTool.httpPost(httpUrl, params.toString(), null);
			// A null or empty reply, a non-JSON reply or a ret other than "0" ends the task
			// without a message, and href keeps the long URL.
			if (resultByte != null && resultByte.length > 0) {
				String result = new String(resultByte);
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject != null && jsonObject.has("ret")){
						if("0".equals(jsonObject.getString("ret"))) {
							//返回成功
							if(!isStop){
								Message msg = Message.obtain();
								msg.what = 0;
								msg.obj = jsonObject.getString("surl");
								mHandler.get().sendMessage(msg);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Stopping does not interrupt the request; it only stops the result from being posted.
		 */
		public void setStop(boolean stop){
			isStop = stop;
		}
	}

	/**
	 * With no page data, the whole app is shared through Streamapp_Share's app-level path.
	 * Otherwise a short-URL lookup starts in the background while an action sheet lists the
	 * available share targets.
	 */
	private void share(){
		if(mApp != null) {
			Streamapp_Share share = new Streamapp_Share(null);
			HashMap<String,String> shareMsg = getShareWebViewUrl();
			if(shareMsg == null) {
				share.sendShare(mActivity, mApp.obtainAppId(), mApp.obtainAppName());
			}else{
				try {
					if(mShareWebUrlLong2Short != null){
						mShareWebUrlLong2Short.setStop(true);
					}
					// The page URL is encoded once and sent both as wap and inside stream as
					// "url=" plus the encoded URL. A missing url makes encode throw, which the
					// catch absorbs, and no shortening task is started.
					String encodedUrl = URLEncoder.encode(shareMsg.get("url"),"utf-8");
					mShareWebUrlLong2Short = new ShareWebUrlLong2Short(mHandler, mApp.obtainAppId(), TelephonyUtil.getIMEI(mActivity.getApplicationContext()), encodedUrl, "url="+encodedUrl);
					ThreadPool.self().addThreadTask(mShareWebUrlLong2Short);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Built right after the lookup is queued; the lookup's result can land only after
				// this, through changeShareMsgUrl on the handler thread.
				mShareMsg = new JSONObject();
				try {
					mShareMsg.put("title",shareMsg.get("title"));
					// The page title is used both as the title and as the content.
					mShareMsg.put("content",shareMsg.get("title"));
					mShareMsg.put("href",shareMsg.get("url"));
					String icon = shareMsg.get("icon");
					if(!TextUtils.isEmpty(icon)){
						// Prefers the icon's disc-cache file path and falls back to the stored app
						// icon path when the icon is missing or has no cached path.
						String cachePath = ImageLoader.getInstance().getDiscCache().get(icon).getPath();
						if(!TextUtils.isEmpty(cachePath)){
							mShareMsg.put("thumbs",cachePath);
						}else{
							mShareMsg.put("thumbs", StorageUtils.getAppIconPath(mActivity, mApp.obtainAppId()));
						}
					}else{
						mShareMsg.put("thumbs", StorageUtils.getAppIconPath(mActivity, mApp.obtainAppId()));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// No sheet is shown when there are no share targets.
				final ArrayList<ShareType> shareList = share.getShareList();
				if (shareList != null && shareList.size()!= 0) {
					// The theme is changed on the Activity before the sheet is built; before
					// Lollipop, the sheet instead gets an explicit light, no-title theme.
					mActivity.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);
					ActionSheet actionSheetMenu = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						actionSheetMenu = new ActionSheet(mActivity);
					} else{
						actionSheetMenu = new ActionSheet(mActivity,android.R.style.Theme_Light_NoTitleBar);
					}
					if (null != actionSheetMenu) {
						actionSheetMenu.setCancelButtonTitle("取消");
						actionSheetMenu.setActionTitle("分享");
						actionSheetMenu.addItems(share.getShareArrayJson());
						actionSheetMenu.setItemClickListener(new MenuItemClickListener() {
							@Override
							public void onItemClick(int which) {
								// Sheet positions start at 1 for the first target, so which maps
								// to shareList index which - 1; which 0 or less sends nothing.
								if(which > 0) {
									ShareType sType = shareList.get(which - 1);
									try {
										// flag is 1 only for the WEIXIN_QUAN target and 0 for
										// every other target.
										mShareMsg.put("flag",sType == ShareType.WEIXIN_QUAN ? 1 : 0);
										share.sendShare(sType, mActivity, mShareMsg);
										// Clearing the payload after sending makes a late
										// short-URL result a no-op in changeShareMsgUrl.
										mShareMsg = null;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
						actionSheetMenu.setCancelableOnTouchMenuOutside(true);
						actionSheetMenu.showMenu();
					}
				}
			}
		}
	}

	/**
	 * Must be called before the share, refresh, close and favorite defaults can act; it can be
	 * replaced at any time.
	 */
	public void setApp(IApp app){
		mApp = app;
	}

	private LinearLayout mCustomMenuLayout;
	private LinearLayout mCustomMenuPopupView;
	private PopupWindow mCustomMenuPopup;
	private int mMenuItemViewWidth;
	private int mCustomMenuPopupViewWidth;
	private int mMenuItemViewHeight;
	private TextView mCustomMenuTV;
	private View mCustomMenuPoint;
	private JSONObject mCurrentMenuStyles;

	/**
	 * Converts dp to pixels for the current display and truncates toward zero. Example: 15dp at
	 * density 2.75 is 41.25, which becomes 41px.
	 */
	private int pxFromDp(float dp){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mActivity.getResources().getDisplayMetrics());
	}

	/**
	 * Fixes the item sizes the menu code uses later: a 62dp minimum item width, a 123.5dp popup
	 * width and a 37dp item height. It builds the label area, which showMenu attaches later.
	 */
	private void initCustomMenu(){
		mMenuItemViewWidth = pxFromDp(62);
		mCustomMenuPopupViewWidth = pxFromDp(123.5f);
		mMenuItemViewHeight = pxFromDp(37);
		mCustomMenuLayout = new LinearLayout(mActivity);
		mCustomMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
		mCustomMenuLayout.setGravity(Gravity.CENTER);
		// Stays hidden until showMenu gets a non-empty title.
		mCustomMenuLayout.setVisibility(View.GONE);
		mCustomMenuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showCustomMenuPopup();
			}
		});
		LinearLayout customMenuTVLayout = new LinearLayout(mActivity);
		customMenuTVLayout.setOrientation(LinearLayout.HORIZONTAL);
		customMenuTVLayout.setGravity(Gravity.CENTER);
		mCustomMenuTV = new TextView(mActivity);
		mCustomMenuTV.setText("");
		mCustomMenuTV.setEnabled(false);
		mCustomMenuTV.setClickable(false);
		mCustomMenuTV.setSingleLine(true);
		mCustomMenuTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mCustomMenuTV.setTextColor(Color.parseColor("#1c9e22"));
		customMenuTVLayout.addView(mCustomMenuTV);
		// A 5dp badge dot next to the title; showMenu shows it only when the menu is clickable and
		// the styles ask for a badge.
		mCustomMenuPoint = new View(mActivity);
		mCustomMenuPoint.setVisibility(View.INVISIBLE);
		mCustomMenuPoint.setBackgroundResource(RInformation.DRAWABLE_SLT_ABOUT_TEXT_COLOR);
		LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(pxFromDp(5), pxFromDp(5));
		tempParams.gravity = Gravity.TOP;
		customMenuTVLayout.addView(mCustomMenuPoint, tempParams);
		LinearLayout.LayoutParams customMenuTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		customMenuTVParams.leftMargin = pxFromDp(10);
		customMenuTVParams.rightMargin = pxFromDp(10);
		mCustomMenuLayout.addView(customMenuTVLayout, customMenuTVParams);
	}

	/**
	 * Styles arrive as JSON text. A parse failure or missing view is caught and printed, leaving
	 * the menu as it was. An empty or blank menuStyles hides the label, a missing title key also
	 * hides it, and a present but empty title changes nothing.
	 */
	public void showMenu(String menuStyles, final String menuItemStyles, final IWebview pWebview, final String menuCallbackId){
		try{
			// The label is attached to the buttons row on the first call only; later calls reuse
			// it.
			if(-1 == mButtonsLayout.indexOfChild(mCustomMenuLayout)){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				mButtonsLayout.addView(mCustomMenuLayout, params);
			}
			// The hint dot on the toggle shows only while the bar is closed, pointing the user to
			// the new menu.
			if(!isOpen()){
				mOpenCloseTip.setVisibility(View.VISIBLE);
			}else{
				mOpenCloseTip.setVisibility(View.INVISIBLE);
			}
			if(isEmpty(menuStyles)){
				mCustomMenuLayout.setVisibility(View.GONE);
			}else{
				final JSONObject menuStylesObject = new JSONObject(menuStyles);
				if(menuStylesObject != null && menuStylesObject.has("title")){
					mCurrentMenuStyles = menuStylesObject;
					String title = menuStylesObject.getString("title");
					if(!isEmpty(title)){
						if(mCustomMenuPopup != null)
						mCustomMenuPopup.dismiss();
						mCustomMenuLayout.setVisibility(View.VISIBLE);
						mCustomMenuTV.setText(title);
						// The label is clickable only when the webview still has an app and a
						// native webview; otherwise the title turns gray and taps are disabled.
						final boolean customMenuClick = pWebview != null && pWebview.obtainApp() != null && pWebview.obtainWebview() != null;
						mCustomMenuTV.setTextColor(customMenuClick ? Color.parseColor("#139B19") : Color.GRAY);
						mCustomMenuLayout.setEnabled(customMenuClick);
						mCustomMenuLayout.setClickable(customMenuClick);
						mCustomMenuPoint.setVisibility(View.INVISIBLE);
						if(customMenuClick && menuStylesObject.has("badge")){
							mCustomMenuPoint.setVisibility(menuStylesObject.getBoolean("badge") ? View.VISIBLE : View.INVISIBLE);
						}
						// This listener replaces the one set in initCustomMenu. It rebuilds the
						// popup from menuItemStyles on every tap, so item changes passed to the
						// latest showMenu take effect.
						mCustomMenuLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								mCustomMenuPoint.setVisibility(View.INVISIBLE);
								try{
									// The badge is cleared in the stored styles as well as on
									// screen, but showMenu reads the badge from menuStylesObject,
									// so the next call shows whatever that call's JSON says.
									if(mCurrentMenuStyles != null){
										mCurrentMenuStyles.put("badge", false);
									}
									// The label-tap callback fires before the popup opens, and
									// only when the styles carry a non-empty
									// __plus__onclickCallbackId.
									if(pWebview != null && pWebview.obtainWebview() != null && menuStylesObject.has("__plus__onclickCallbackId")) {
										String menuOnclickCallbackId = menuStylesObject.getString("__plus__onclickCallbackId");
										if(!isEmpty(menuOnclickCallbackId)) {
											JSUtil.execCallback(pWebview, menuStylesObject.getString("__plus__onclickCallbackId"), null,
													JSUtil.OK, true, true);
										}
									}
								}catch (Exception e){
									e.printStackTrace();
								}
								getCustomMenuPopup(menuItemStyles, pWebview, menuCallbackId);
								showCustomMenuPopup();
							}
						});
					}
				}else {
					mCustomMenuLayout.setVisibility(View.GONE);
				}
			}
		}catch (Exception exception){
			exception.printStackTrace();
		}
	}

	/**
	 * Holds the last non-empty parsed item array; only the rebuild writes it.
	 */
	private JSONArray mCurrentMenuItemStyles;
	/**
	 * Rebuilds the popup's content in place, reusing the same container view so an existing
	 * PopupWindow shows the new items. An empty or blank string changes nothing; an empty array
	 * clears and dismisses.
	 */
	private void getCustomMenuPopup(String menuItemStyles, final IWebview pWebview, final String menuCallbackId){
		try{
		if(!isEmpty(menuItemStyles)){
			final JSONArray itemsJsonArray = new JSONArray(menuItemStyles);
			if(itemsJsonArray != null && itemsJsonArray.length() > 0){
				mCurrentMenuItemStyles = itemsJsonArray;
				if(mCustomMenuPopupView == null){
					mCustomMenuPopupView = new LinearLayout(mActivity);
					mCustomMenuPopupView.setBackgroundResource(StreamR.STREAMAPP_SIDE_BAR_CUSTOM_MENU_ITEM_BG);
				}else{
					mCustomMenuPopupView.removeAllViews();
				}
				// More than 8 items caps the list at 7.6 item heights inside a scroll view.
				// Example: a 37dp item at density 2 is 74px, times 7.6 is 562.4, which gives
				// 562px.
				ScrollView scrollView = new ScrollView(mActivity);
				LinearLayout.LayoutParams scrollViewLayoutParams;
				mMenuItemCount = itemsJsonArray.length();
				if(mMenuItemCount > 8){
					scrollViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(mMenuItemViewHeight * 7.6f));
				}else{
					scrollViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				LinearLayout menuItemLayout = new LinearLayout(mActivity);
				menuItemLayout.setOrientation(LinearLayout.VERTICAL);
				// Entries without a title, or with a blank one, are skipped, but the callback
				// index and the separator rule use the JSON position, so indexes can have gaps.
				for(int i=0; i<itemsJsonArray.length(); i++){
					JSONObject itemStyles = itemsJsonArray.getJSONObject(i);
					if(itemStyles.has("title")){
						final int index = i;
						final String title = itemStyles.getString("title");
						if(!isEmpty(title)){
							// A separator is drawn under every entry except the last JSON
							// position, even if that last entry was skipped.
							menuItemLayout.addView(createCustomMenuItem(title, itemStyles.has("icon") ? itemStyles.getString("icon") : null, itemStyles.has("checked") ? itemStyles.getBoolean("checked") : false, i != itemsJsonArray.length() - 1, new OnClickListener() {
								@Override
								public void onClick(View view) {
									// A tap dismisses the popup and closes the bar before the
									// callback runs; the callback gets a payload such as
									// {index:2}, using the item's JSON position.
									mCustomMenuPopup.dismiss();
									closeSideBar();
									if(!TextUtils.isEmpty(menuCallbackId))
									JSUtil.execCallback(pWebview, menuCallbackId, String.format("{index:%d}",index), JSUtil.OK, true, true);
								}
							}));
						}
					}
				}
				scrollView.addView(menuItemLayout);
				mCustomMenuPopupView.addView(scrollView, scrollViewLayoutParams);
			}else{
				if(mCustomMenuPopupView != null){
					mCustomMenuPopupView.removeAllViews();
				}
				if(mCustomMenuPopup != null){
					mCustomMenuPopup.dismiss();
				}
			}
		}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The PopupWindow is created once and then reused, since later rebuilds refill the same view;
	 * nothing happens when no popup view exists yet or when the popup is already showing.
	 */
	private void  showCustomMenuPopup(){
		if(mCustomMenuPopup == null && mCustomMenuPopupView != null){
			mCustomMenuPopup = new PopupWindow(mCustomMenuPopupView, mCustomMenuPopupViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT, true);
			mCustomMenuPopup.setTouchable(true);
			// An empty drawable background lets the focusable popup close when touched outside or
			// on back.
			mCustomMenuPopup.setBackgroundDrawable(new BitmapDrawable());
		}
		if(mCustomMenuPopup != null && !mCustomMenuPopup.isShowing()){
			int[] location = new int[2];
			mCustomMenuLayout.getLocationOnScreen(location);
			// This works out to the label's center minus half the screen width, with integer
			// division. Example: screen 1080, popup 247, label at x 700 and 100 wide gives 750 -
			// 416 - 123 = 211.
			int xoff = location[0] + mCustomMenuLayout.getWidth() / 2 - (mActivity.getResources().getDisplayMetrics().widthPixels - mCustomMenuPopupViewWidth) / 2 - mCustomMenuPopupViewWidth / 2;
			// The stored count is clamped to 7.6 to match the scroll height, and it stays clamped
			// until the next rebuild or hideMenu.
			if(mMenuItemCount > 8){
				mMenuItemCount = 7.6f;
			}
			// Lifts the popup above the label by the list height plus 27dp. Example: 3 items of
			// 74px at density 2 gives location[1] - 222 - 54.
			int yoff = location[1] - (int)(mMenuItemCount * mMenuItemViewHeight) - pxFromDp(27);
			mCustomMenuPopup.showAtLocation((View) mActivity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, xoff, yoff);
		}
	}

	/**
	 * The number of JSON items in the current popup, or 7.6 once clamped; -1 means no menu.
	 */
	private float mMenuItemCount = -1;
	/**
	 * Builds one row. Its width fits up to the first six characters of the title plus 11dp on each
	 * side, with the 62dp minimum. mMenuItemViewWidth is a field that only grows, so a wide title
	 * widens every later row and later menus too.
	 */
	private RelativeLayout createCustomMenuItem(final String title, String icon, final boolean isChecked, boolean notLast, OnClickListener onClickListener){
		RelativeLayout customMenuItemLayout = new RelativeLayout(mActivity);
		customMenuItemLayout.setOnClickListener(onClickListener);
		customMenuItemLayout.setLayoutParams(new LinearLayout.LayoutParams(mMenuItemViewWidth, mMenuItemViewHeight));
		LinearLayout menuItemLayout = new LinearLayout(mActivity);
		menuItemLayout.setGravity(Gravity.CENTER_VERTICAL);
		menuItemLayout.setOrientation(LinearLayout.HORIZONTAL);
		menuItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ImageView selectICon = new ImageView(mActivity);
		selectICon.setEnabled(false);
		selectICon.setClickable(false);
		LinearLayout.LayoutParams selectIConParams = new LinearLayout.LayoutParams(pxFromDp(8), pxFromDp(7));
		selectIConParams.setMargins(pxFromDp(5), 0, 0, 0);
		menuItemLayout.addView(selectICon, selectIConParams);
		selectICon.setImageResource(StreamR.STREAMAPP_SIDE_BAR_CUSTOM_MENU_ITEM_SELECTED);
		selectICon.setVisibility(View.INVISIBLE);
		if(!isEmpty(icon)) {
			ImageLoader.getInstance().displayImage(icon, selectICon, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String s, View view) {

				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					if(view instanceof ImageView){
						((ImageView) view).setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String s, View view) {

				}
			});
		}else{
			selectICon.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		}
		//选中图标始终隐藏
		selectICon.setVisibility(View.GONE);
		Paint paint = new Paint();
		paint.setTextSize(pxFromDp(11));
		String itemText;
		if(title.length() <= 6){
			itemText = title;
		}else{
			itemText = title.substring(0, 6);
		}
		final float titleWidth = paint.measureText(itemText);
		// Example: if the six characters measure 120px and 11dp is 22px, the row needs 164px; this
		// widens it only if the current width is smaller.
		if(mMenuItemViewWidth < titleWidth + pxFromDp(11) * 2){
			mMenuItemViewWidth = (int) (titleWidth + pxFromDp(11) * 2);
			customMenuItemLayout.setLayoutParams(new LinearLayout.LayoutParams(mMenuItemViewWidth, mMenuItemViewHeight));
		}
		// The row's TextView gets the full title; only the width measurement uses the
		// six-character cut, and the view ellipsizes anything that does not fit.
		TextView itemTv = createItemTextView(title, isChecked);
		LinearLayout.LayoutParams itemTvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemTvParams.setMargins(pxFromDp(11), 0, pxFromDp(11), 0);
		menuItemLayout.addView(itemTv, itemTvParams);
		RelativeLayout.LayoutParams customMenuItemLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		customMenuItemLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		customMenuItemLayout.addView(menuItemLayout, customMenuItemLayoutParams);

		// The separator's RelativeLayout params pinned to the bottom replace the LinearLayout
		// params createItemLine sets.
		if(notLast){
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lineParams.leftMargin = pxFromDp(5);
			lineParams.rightMargin = pxFromDp(5);
			lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lineParams.addRule(RelativeLayout.CENTER_VERTICAL);
			customMenuItemLayout.addView(createItemLine(), lineParams);
		}
		return customMenuItemLayout;
	}

	/**
	 * Checked items are green and others dark gray. Being disabled and not clickable, the text
	 * leaves taps to the row.
	 */
	private TextView createItemTextView(String text, boolean isChecked){
		LinearLayout.LayoutParams itemTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView itemTextView = new TextView(mActivity);
		itemTextView.setLayoutParams(itemTextParams);
		itemTextView.setTextSize(11);
		itemTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		if(isChecked){
			itemTextView.setTextColor(Color.parseColor("#1c9e22"));
		}else{
			itemTextView.setTextColor(Color.parseColor("#404040"));
		}
		itemTextView.setText(text);
		itemTextView.setEnabled(false);
		itemTextView.setClickable(false);
		itemTextView.setSingleLine(true);
		itemTextView.setEllipsize(TextUtils.TruncateAt.END);
		itemTextView.setMaxLines(1);
		return itemTextView;
	}

	/**
	 * Builds the separator image between popup rows.
	 */
	private View createItemLine(){
		ImageView customItemLine = new ImageView(mActivity);
		LinearLayout.LayoutParams customItemLineLayoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		customItemLineLayoutParams.leftMargin = pxFromDp(5);
		customItemLineLayoutParams.rightMargin = pxFromDp(5);
		customItemLineLayoutParams.gravity = Gravity.BOTTOM;
		customItemLine.setLayoutParams(customItemLineLayoutParams);
		customItemLine.setBackgroundResource(StreamR.STREAMAPP_SIDE_BAR_CUSTOM_MENU_ITEM_LINE);
		return customItemLine;
	}

	/**
	 * Unlike TextUtils.isEmpty, this treats whitespace-only text as empty as well as null.
	 */
	private boolean isEmpty(String str){
		return (str == null || "".equals(str.trim())) ? true : false;
	}

	/**
	 * Hides the label, hint dot and popup and resets the item count; the built popup content stays
	 * until the next rebuild or release.
	 */
	public void hideMenu() {
		mMenuItemCount = -1;
		if(mOpenCloseTip != null) {
			mOpenCloseTip.setVisibility(View.INVISIBLE);
		}
		if(mCustomMenuLayout != null)
			mCustomMenuLayout.setVisibility(View.GONE);

		if(mCustomMenuPopup != null){
			mCustomMenuPopup.dismiss();
		}
	}

	/**
	 * 手机设备的返回键调用
	 */
	public void onBackPressed(){
		// Does nothing while a slide runs or when closed, and does not report whether the press
		// was used.
		if(mSideBarOpen && !isSideBarAnimation){
			closeSideBar();
		}
	}
	/**
	 * 是否为打开状态
	 * @return
	 */
	public boolean isOpen(){
		return mSideBarOpen;
	}
	/**
	 * 当前点中的位置不为侧边时调用此方法
	 * @param event
	 */
	public void handleTouchEventNotContainsSideBar(MotionEvent event){
		// The open bar has a zero left margin and the full screen width, so in practice only
		// touches above or below its band close it.
		if(mSideBarOpen && !isSideBarAnimation){
			int[] location = new int[2];
			mRootView.getLocationOnScreen(location);
			Rect sideBarRect = new Rect();
			sideBarRect.left = location[0];
			sideBarRect.top = location[1];
			sideBarRect.right = location[0] + mRootView.getWidth();
			sideBarRect.bottom = location[1] + mRootView.getHeight();
			// Uses raw screen coordinates because the bar's rectangle comes from
			// getLocationOnScreen.
			boolean contains = sideBarRect.contains((int)event.getRawX(), (int)event.getRawY());
			if(!contains){
				closeSideBar();
			}
		}
	}
	/**
	 * 设置侧边栏展示消失
	 * @param visibility
	 */
	public void setVisibility(int visibility){
		// Any value other than the three standard visibility constants is ignored.
		switch (visibility){
			case View.INVISIBLE :
			case View.VISIBLE :
			case View.GONE :
				mRootView.setVisibility(visibility);
				break;
		}
	}
	/**
	 * 扩大view的可点击区域
	 * @param view
	 * @param top
	 * @param bottom
	 * @param left
	 * @param right
	 */
	public static void expandViewTouchDelegate(final View view, final int top,
											   final int bottom, final int left, final int right) {

		((View) view.getParent()).post(new Runnable() {
			@Override
			public void run() {
				// Runs posted to the parent so the hit rect reflects a finished layout; the parent
				// holds one TouchDelegate, so a later call replaces this one.
				Rect bounds = new Rect();
				view.setEnabled(true);
				view.getHitRect(bounds);
				bounds.top -= top;
				bounds.bottom += bottom;
				bounds.left -= left;
				bounds.right += right;
				// The expanded rectangle is in the parent's coordinates, matching getHitRect.
				TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
				if (View.class.isInstance(view.getParent())) {
					((View) view.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});
	}

	/**
	 * 释放连接
	 */
	public void release(){
		// After this, methods that use mActivity or mRootView would fail, so the instance is not
		// used again.
		mActivity = null;
		mRootView = null;
		mApp = null;
		mSideBarCallBack = null;

		mCurrentMenuItemStyles = null;
		mCurrentMenuItemStyles = null;
		// Cancelling runs onAnimationCancel, which clears the animation flag and the animator
		// reference.
		if(mOpenCloseAnimator != null && mOpenCloseAnimator.isRunning()){
			mOpenCloseAnimator.cancel();
		}
		mOpenCloseAnimator = null;
		//分享可点功能
		mShareMsg = null;
		// The shortening task is stopped before the handler is dropped, so a request still in
		// flight posts nothing afterward.
		if(mShareWebUrlLong2Short != null){
			mShareWebUrlLong2Short.setStop(true);
		}
		mShareWebUrlLong2Short = null;
		// Also drops a pending favorite long-press timer.
		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);

		mHandler = null;

		//custom menu
		if(mCustomMenuPopup != null){
			mCustomMenuPopup.dismiss();
		}
		mCustomMenuPopup = null;

		// Drawable callbacks are detached so backgrounds no longer refer back to these views.
		if(mCustomMenuLayout != null){
			mCustomMenuLayout.removeAllViews();
			if(mCustomMenuLayout.getBackground() != null)
				mCustomMenuLayout.getBackground().setCallback(null);
		}
		mCustomMenuLayout = null;

		if(mCustomMenuTV != null && mCustomMenuTV.getBackground() != null){
			mCustomMenuTV.getBackground().setCallback(null);
		}
		mCustomMenuTV = null;

		if(mCustomMenuPoint != null && mCustomMenuPoint.getBackground() != null){
			mCustomMenuPoint.getBackground().setCallback(null);
		}
		mCustomMenuPoint = null;

		if(mCustomMenuPopupView != null){
			mCustomMenuPopupView.removeAllViews();
			if(mCustomMenuPopupView.getBackground() != null)
				mCustomMenuPopupView.getBackground().setCallback(null);
		}
		mCustomMenuPopupView = null;

	}

	/**
	 * Called on the handler thread with the short URL; it is ignored when empty or when the share
	 * was already sent and mShareMsg cleared.
	 */
	public void changeShareMsgUrl(String url){
		if(!TextUtils.isEmpty(url) && mShareMsg != null) {
			try {
				mShareMsg.put("href",url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
