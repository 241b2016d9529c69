/*
 * Exposes the stream app's side bar and back-guide resource ids from the generated R class as
 * static int fields, so other code reads them through one class. The fields are not final: each
 * holds what R held when this class was initialised and can be reassigned.
 */
package io.dcloud.appstream;

import io.dcloud.streamapp.R;

/**
 * 流应用自己的资源id（侧边栏、返回引导框），取自aapt生成的R。
 */
public class StreamR {
	/**
	 * Side bar layout, followed by the ids of its open/close toggle, its button row and the home,
	 * favorite, share, refresh and close entries.
	 */
	public static int STREAMAPP_SIDE_BAR_LAYOUT = R.layout.streamapp_side_bar;
	public static int STREAMAPP_SIDE_BAR_OPEN_CLOSE_LAYOUT_ = R.id.streamapp_side_bar_open_close_layout;
	public static int STREAMAPP_SIDE_BAR_OPEN_CLOSE_TIP_IV = R.id.streamapp_side_bar_open_close_tip_iv;
	public static int STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV = R.id.streamapp_side_bar_open_close_iv;
	public static int STREAMAPP_SIDE_BAR_BUTTONS_LAYOUT = R.id.streamapp_side_bar_buttons_layout;
	public static int STREAMAPP_SIDE_BAR_HOME_LAYOUT = R.id.streamapp_side_bar_home_layout;
	public static int STREAMAPP_SIDE_BAR_FAVORITE_LAYOUT = R.id.streamapp_side_bar_favorite_layout;
	public static int STREAMAPP_SIDE_BAR_FAVORITE_ICON = R.id.streamapp_side_bar_favorite_icon;
	public static int STREAMAPP_SIDE_BAR_SHARE_LAYOUT = R.id.streamapp_side_bar_share_layout;
	public static int STREAMAPP_SIDE_BAR_REFRESH_LAYOUT = R.id.streamapp_side_bar_refresh_layout;
	public static int STREAMAPP_SIDE_BAR_CLOSE_LAYOUT = R.id.streamapp_side_bar_close_layout;
	/**
	 * Drawables for the toggle's open and close states, the shortcut icon and the custom menu item
	 * background, selected state and divider line.
	 */
	public static int STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV_OPEN = R.drawable.streamapp_side_bar_open;
	public static int STREAMAPP_SIDE_BAR_OPEN_CLOSE_IV_CLOSE = R.drawable.streamapp_side_bar_close;
	public static int STREAMAPP_SIDE_BAR_SHORT_CUT = R.drawable.streamapp_side_bar_short_cut;
	public static int STREAMAPP_SIDE_BAR_CUSTOM_MENU_ITEM_BG = R.drawable.streamapp_custom_menu_item_bg;
	public static int STREAMAPP_SIDE_BAR_CUSTOM_MENU_ITEM_SELECTED = R.drawable.streamapp_custom_menu_item_selected;
	public static int STREAMAPP_SIDE_BAR_CUSTOM_MENU_ITEM_LINE = R.drawable.streamapp_custom_menu_item_line;

	/**
	 * Back-guide layout and its title, checkbox, confirm and cancel views.
	 */
	public static int STREAMAPP_BACK_GUIDE = R.layout.streamapp_back_guide;
	public static int STREAMAPP_BACK_GUIDE_TITLE = R.id.streamapp_back_guide_title;
	public static int STREAMAPP_BACK_GUIDE_CHECKBOX = R.id.streamapp_back_guide_checkbox;
	public static int STREAMAPP_BACK_GUIDE_SURE = R.id.streamapp_back_guide_sure;
	public static int STREAMAPP_BACK_GUIDE_CANCEL = R.id.streamapp_back_guide_cancel;
}
