/*
 * Shows a 140dp-wide dropdown list of MenuBean entries, each with a title and an optional icon,
 * near the top end of the window. The constructor inflates the popup layout, binds the inner
 * adapter over the caller's list and forwards taps to each bean's listener. The popup dismisses
 * after a tap only when that entry has a listener. It takes focus and closes on outside touches.
 */
package com.talvidor.crmv.widget.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;

import java.util.ArrayList;

public class PopupMenu extends PopupWindow {
    private Context context;
    /**
     * Kept by reference; the adapter and the click listener both index into it by position.
     */
    private ArrayList<MenuBean> menuItem;
    private ListView listView;
    private View popView;

    public PopupMenu(final Context context, final ArrayList<MenuBean> menuItem) {
        super(context);
        this.context = context;
        this.menuItem = menuItem;

        popView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                .popup_menu, null);
        listView = (ListView) popView.findViewById(R.id.pop_list);
        ListAdapter listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuBean menuBean = menuItem.get(position);
                // Entries without a listener leave the popup open, so tapping them does nothing.
                if(menuBean.getOnItemClickListener() !=null){
                    menuBean.getOnItemClickListener().onItemClick();
                    dismiss();
                }
            }
        });
        setContentView(popView);
        setWidth(Global.dip2px(context, 140));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        // Outside touches dismiss the popup; a background drawable, here transparent, is set
        // because older platform versions only handle outside touches and back presses when one is
        // present.
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
    }


    public void showLocation(View view){
        // Places the popup at the top end corner of the anchor's window, offset 10 raw pixels
        // across and 69dp (converted to pixels) down.
        showAtLocation(view, Gravity.END|Gravity.TOP,10, Global.dip2px(context,69));
    }

    class ListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null list gives an empty menu rather than an exception.
            return menuItem == null ? 0:menuItem.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView.
            View view = LayoutInflater.from(context).inflate(R.layout.list_popupmenu, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.menu_img);
            TextView menuTitle = (TextView) view.findViewById(R.id.menu_title);

            MenuBean menuBean = menuItem.get(position);

            menuTitle.setText(menuBean.getTitle());

            // Icon resource 0 means no icon, so the row keeps whatever image its layout defines.
            if(menuBean.getIconRes() != 0){
                imageView.setImageResource(menuBean.getIconRes());
            }

            return view;
        }
    }
}
