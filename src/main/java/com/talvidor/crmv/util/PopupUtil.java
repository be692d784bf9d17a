/*
 * Builds two kinds of full-width bottom popups: a list of option buttons that reports the tapped
 * index, and a confirm popup whose cancel button dismisses it while the OK button runs the
 * caller's listener. Each popup is pushed onto a static stack, btnsPops or viewPops, so other code
 * can reach it after it is created. The popups are returned unshown; the caller decides where to
 * display them.
 */
package com.talvidor.crmv.util;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;

import java.util.Stack;

public class PopupUtil {

	public static Stack<PopupWindow> submitPops = new Stack<PopupWindow>();
	public static Stack<PopupWindow> btnsPops = new Stack<PopupWindow>();
	public static Stack<PopupWindow> viewPops = new Stack<PopupWindow>();

	/**
	 * The third PopupWindow argument makes the popup focusable. A tap calls onSelected with the
	 * button's index and then dismisses the popup.
	 */
	public static PopupWindow createSelectionPopup(Context context, String[] selections,
			OnSelectionPopListener onSelected) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.widget_btnsgrid, null);
		final PopupWindow pop = new PopupWindow(view, MATCH_PARENT, WRAP_CONTENT, true);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.selectpop_layout);
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is read back from the tag set in the loop. With three selections,
				// tapping the third button reports 2.
				int i = (Integer) v.getTag();
				onSelected.onSelected(i);
				pop.dismiss();
			}
		};
		int i = 0;
		for (String selection : selections) {
			// A 1dp divider goes before every button except the first. Three selections give
			// button, divider, button, divider, button.
			if (layout.getChildCount() > 0) {
				View border = new View(context);
				border.setBackgroundResource(R.color.common_border);
				LayoutParams blp = new LayoutParams(MATCH_PARENT, Global.dip2px(context, 1.0F));
				border.setLayoutParams(blp);
				layout.addView(border);
			}
			Button btn = new Button(context);
			btn.setBackgroundResource(R.drawable.text_btn);
			btn.setText(selection);
			btn.setTag(i++);
			btn.setOnClickListener(listener);
			LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			btn.setLayoutParams(lp);
			layout.addView(btn);
		}
		pop.setAnimationStyle(R.style.anim_btnspopup);
		pop.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
		btnsPops.push(pop);
		return pop;
	}

	public static PopupWindow createViewPopup(Context context, String content, OnClickListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.widget_submitpopup, null);
		final PopupWindow pop = new PopupWindow(view, MATCH_PARENT, WRAP_CONTENT, true);
		Button btn = (Button) view.findViewById(R.id.submitpopup_canelbtn);
		if (btn != null) {
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					pop.dismiss();
				}
			});
		}
		btn = (Button) view.findViewById(R.id.submitpopup_okbtn);
		if (btn != null) {
			// The OK button gets the caller's listener and the "view" label, and does not dismiss
			// the popup by itself.
			btn.setOnClickListener(listener);
			btn.setText(context.getString(R.string.view));
		}
		TextView message = (TextView) view.findViewById(R.id.submitpopup_content);
		message.setText(content);
		pop.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
		viewPops.push(pop);
		return pop;
	}

	public interface OnSelectionPopListener {
		public void onSelected(int index);
	}
}
