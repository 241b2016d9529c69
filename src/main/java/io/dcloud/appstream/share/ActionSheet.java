/*
 * Builds a bottom action sheet entirely in code: callers set the title, cancel text, items and
 * listener, then showMenu lays out one vertical column of TextViews and shows the dialog pinned to
 * the bottom of the window. Each tappable row reports its number to the listener before the dialog
 * closes.
 */
package io.dcloud.appstream.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 底部弹出的操作菜单：标题、菜单项（JSONArray 中的 {title}）、取消按钮。
 * 点击序号：取消按钮为 0，菜单项依次为 1..n。点击菜单项后菜单关闭（dismiss），点击取消按钮后菜单取消（cancel）。
 */
public class ActionSheet extends Dialog {

	public interface MenuItemClickListener {
		void onItemClick(int which);
	}

	private String mTitle;
	private String mCancelTitle = "取消";
	private ArrayList<String> mItems = new ArrayList<String>();
	private MenuItemClickListener mItemClickListener;

	public ActionSheet(Activity activity) {
		this(activity, 0);
	}

	public ActionSheet(Activity activity, int theme) {
		super(activity, theme);
		// requestWindowFeature must run before any content is set, so it sits in the constructor
		// rather than in showMenu.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setActionTitle(String title) {
		mTitle = title;
	}

	public void setCancelButtonTitle(String title) {
		mCancelTitle = title;
	}

	/**
	 * Appends: repeated calls add to the items already held.
	 */
	public void addItems(JSONArray items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// A non-object entry still adds an empty row, so array position i keeps reporting i +
			// 1.
			mItems.add(item != null ? item.optString("title") : "");
		}
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
	}

	public void showMenu() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xffdddddd);
		if (!TextUtils.isEmpty(mTitle)) {
			// The title row is passed -1, so it gets the smaller text size and no click listener.
			layout.addView(createItem(mTitle, 0xff888888, -1), createParams(0));
		}
		for (int i = 0; i < mItems.size(); i++) {
			// Rows after the first get a 1 px top margin, letting the grey background show through
			// as a divider line.
			layout.addView(createItem(mItems.get(i), Color.BLACK, i + 1), createParams(layout.getChildCount() > 0 ? 1 : 0));
		}
		// The cancel row sits 6 dp below the rest and reports 0.
		layout.addView(createItem(mCancelTitle, Color.BLACK, 0), createParams(dp2px(6)));
		setContentView(layout);
		Window window = getWindow();
		// A transparent background, bottom gravity and full width make the column sit flush with
		// the bottom of the screen.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		show();
	}

	private LinearLayout.LayoutParams createParams(int topMargin) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = topMargin;
		return lp;
	}

	private TextView createItem(String text, int color, final int which) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(which < 0 ? 14 : 17);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(Color.WHITE);
		int pad = dp2px(12);
		tv.setPadding(pad, pad, pad, pad);
		if (which >= 0) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(which);
					}
					// cancel() also fires any cancel listener before dismissing; menu items only
					// dismiss.
					if (which == 0) {
						cancel();
					} else {
						dismiss();
					}
				}
			});
		}
		return tv;
	}

	private int dp2px(int dp) {
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}
}
