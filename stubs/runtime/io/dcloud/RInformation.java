// Stand-in for the web-app runtime (a host program, not rebuilt): the runtime's resource ids this module uses, from R.
package io.dcloud;

import io.dcloud.streamapp.R;

public class RInformation {
	public static int ACTS_STYLE_ActionSheetStyleIOS7 = R.style.ActionSheetStyleIOS7;
	public static int ID_DCLOUD_DIALOG_BTN1 = R.id.dcloud_dialog_btn1;
	public static int ID_DCLOUD_DIALOG_BTN2 = R.id.dcloud_dialog_btn2;
	public static int DRAWABLE_SLT_ABOUT_TEXT_COLOR = R.drawable.dcloud_slt_about_text_color;
	public static int DRAWABLE_ICON = R.drawable.icon;
}
