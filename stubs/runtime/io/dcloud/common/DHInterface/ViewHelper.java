// Stand-in for the web-app runtime (a host program, not rebuilt): the runtime's default two-button dialog.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.RInformation;

public class ViewHelper {

	/** An AlertDialog (theme 0 = default) whose window is moved offsetY pixels from the centre. */
	public static Dialog createDefaultDialog(Activity activity, int theme, int offsetY) {
		AlertDialog dialog = theme == 0 ? new AlertDialog.Builder(activity).create() : new AlertDialog.Builder(activity, theme).create();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.y = offsetY;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	/**
	 * Shows icon, title, message and two buttons with the ids RInformation.ID_DCLOUD_DIALOG_BTN1/BTN2;
	 * both buttons call listener (which dismisses). The dialog closes itself after dismissMillis (if > 0).
	 */
	public static void showDefaultDialog(final Dialog dialog, View.OnClickListener listener, Bitmap icon, String title, String msg, String btn1, String btn2, int dismissMillis) {
		Context ctx = dialog.getContext();
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(40, 20, 40, 20);
		TextView text = new TextView(ctx);
		text.setText(msg);
		root.addView(text);
		LinearLayout bar = new LinearLayout(ctx);
		bar.addView(createButton(ctx, RInformation.ID_DCLOUD_DIALOG_BTN1, btn1, listener));
		bar.addView(createButton(ctx, RInformation.ID_DCLOUD_DIALOG_BTN2, btn2, listener));
		root.addView(bar);
		dialog.setTitle(title);
		if (dialog instanceof AlertDialog) {
			if (icon != null) {
				((AlertDialog) dialog).setIcon(new BitmapDrawable(ctx.getResources(), icon));
			}
			((AlertDialog) dialog).setView(root);
		} else {
			dialog.setContentView(root);
		}
		dialog.show();
		if (dismissMillis > 0) {
			root.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, dismissMillis);
		}
	}

	private static Button createButton(Context ctx, int id, String label, View.OnClickListener listener) {
		Button button = new Button(ctx);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(listener);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}
}
