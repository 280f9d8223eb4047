/*
 * Shows a short toast with a custom layout. The flag picks one of two styles: true gives a white
 * background with purple text, false gives a purple background with white text.
 */
package com.galsalio.indonesia.app.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalio.indonesia.app.R;

public class ShowToastMessage {

	public static void createToast(Context context, String text_to_show,boolean color) {
		
		// A null parent is passed because a toast view has no container to attach to.
		View convertView = LayoutInflater.from(context).inflate(R.layout.general_toast, null);
		
		LinearLayout gt_ll_mainbg = (LinearLayout) convertView.findViewById(R.id.gt_ll_mainbg);
		TextView gt_tv_message = (TextView) convertView.findViewById(R.id.gt_tv_message);
		
		if (color) {
			gt_ll_mainbg.setBackgroundResource(R.drawable.bg_toast_white);
			gt_tv_message.setTextColor(context.getResources().getColor(R.color.app_purple));
		} else {
			gt_ll_mainbg.setBackgroundResource(R.drawable.bg_toast_purple);
			gt_tv_message.setTextColor(context.getResources().getColor(R.color.app_white));
		}
		
		gt_tv_message.setText(text_to_show);
		
		// A Toast built with its constructor plus setView is needed for a custom layout, since
		// makeText uses only the standard look.
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(convertView);
		toast.show();
	}

}
