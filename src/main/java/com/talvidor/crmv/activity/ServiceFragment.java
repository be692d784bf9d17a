/*
 * Builds a home screen from a layout injected by xUtils. It holds a pager of five child fragments
 * with a page indicator and four top tiles that open other screens. onCreateView injects the views
 * first, because the annotated fields are null until then, and then fills the fragment list and
 * wires the pager and tile clicks. The first and second tiles open installTask lists with
 * different search flags. The third asks MainActivity's handler to switch to messages, and the
 * fourth opens the customer appraisal list.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.fragment.MainFragmentA;
import com.talvidor.crmv.fragment.MainFragmentB;
import com.talvidor.crmv.fragment.MainFragmentC;
import com.talvidor.crmv.fragment.MainFragmentD;
import com.talvidor.crmv.fragment.MainFragmentE;
import com.talvidor.crmv.handler.MainActivityHandler;
import com.talvidor.crmv.widget.IndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout comes from this annotation, and x.view().inject in onCreateView reads it to fill the
 * fields below.
 */
@ContentView(value=R.layout.fragment_main)
public class ServiceFragment extends Fragment implements View.OnClickListener {
    @ViewInject(R.id.main_topitem_1)
    private LinearLayout main_topitem_1;
    @ViewInject(R.id.main_topitem_2)
    private LinearLayout main_topitem_2;
    @ViewInject(R.id.main_topitem_3)
    private LinearLayout main_topitem_3;
    @ViewInject(R.id.main_topitem_4)
    private LinearLayout main_topitem_4;
    @ViewInject(R.id.main_message_num)
    private TextView num_message;
    @ViewInject(R.id.main_proessed_num)
    private TextView num_processed;
    @ViewInject(R.id.main_proessing_num)
    private TextView num_proessing;
    @ViewInject(R.id.main_zan_num)
    private TextView num_zan;
    @ViewInject(R.id.main_fragment_viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.main_indicatorview)
    private IndicatorView indicatorView;
    /**
     * Page fragments in pager order; initData refills it each time the view is created.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection must run before initView, which dereferences the injected fields.
        View view = x.view().inject(this, inflater, container);
        initData();
        initView();
        return view;
    }

    private void initData() {
        // Cleared first so that recreating the view does not append a second set of five pages.
        fragments.clear();
        fragments.add(new MainFragmentA());
        fragments.add(new MainFragmentB());
        fragments.add(new MainFragmentC());
        fragments.add(new MainFragmentD());
        fragments.add(new MainFragmentE());
    }

    private void initView() {
        main_topitem_1.setOnClickListener(this);
        main_topitem_2.setOnClickListener(this);
        main_topitem_3.setOnClickListener(this);
        main_topitem_4.setOnClickListener(this);
        if(fragments.size()!=0){
            // Uses the child fragment manager because the pages are nested inside this fragment.
            viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public int getCount() {
                    return fragments.size();
                }

                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }
            });
            indicatorView.setViewPager(viewPager);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == main_topitem_1) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The "dcl" flag goes to the pending-order list as its initial search value.
                jsonObject.put("dcl", true);
                Intent intent = Global.createIntent("installTask", "installtaskmlist", ToDoOrderListActivity.class, getActivity());
                if (intent != null) {
                    intent.putExtra("initSearchValues", jsonObject.toString());
                    intent.putExtra("title", getString(R.string.mine_panding_order));
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (v == main_topitem_2) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The "myConfirm" flag goes to the processed-order list as its initial search
                // value.
                jsonObject.put("myConfirm", true);
                Intent intent = Global.createIntent("installTask", "installtaskmlist", GetOrderListActivity.class, getActivity());
                if (intent != null) {
                    intent.putExtra("initSearchValues", jsonObject.toString());
                    intent.putExtra("title", getString(R.string.mine_processed_order));
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (v == main_topitem_3) {
            Message message = new Message();
            message.what = MainActivityHandler.TO_MESSAGE;
            // The cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException.
            MainActivityHandler mainActivityHandler = ((MainActivity) getActivity()).mainActivityHandler;
            mainActivityHandler.sendMessage(message);
        } else if (v == main_topitem_4) {
            // Opens the appraisal list with no initial search values or title extra.
            Intent intent = Global.createIntent("customerAppraise", "customerappraisemlist", ListActivity.class, getActivity());
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
}
