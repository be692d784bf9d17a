package com.talvidor.crmv.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.MainActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.x;

/**
 * Hosts the work and chart child fragments in one container and switches between them with a radio
 * group.
 */
@ContentView(R.layout.fragment_main_work)
public class MainFragmentH extends Fragment implements RadioGroup.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = x.view().inject(this, inflater, container);

        // The work fragment is added once here under tag "work". onCheckedChanged relies on
        // finding it by that tag.
        WorkFragment workFragment = new WorkFragment();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment, workFragment, "work");
        transaction.commit();
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fragment_main_radio);
        radioGroup.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the unread count each time the page becomes visible. The host activity must be
        // MainActivity.
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).refreshUnreadNum();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        Fragment workF = getChildFragmentManager().findFragmentByTag("work");
        Fragment chartF = getChildFragmentManager().findFragmentByTag("chart");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        switch (checkedId) {
            case R.id.fragment_main_chart:
                if (workF != null) {
                    transaction.hide(workF);
                }
                // The chart fragment is created on first selection and afterwards only shown and
                // hidden, so its state survives switching.
                if (chartF == null) {
                    chartF = new ChartFragment();
                    transaction.add(R.id.fragment, chartF, "chart");
                } else {
                    transaction.show(chartF);
                }
                break;

            case R.id.fragment_main_work:
                transaction.show(workF);
                if (chartF != null) {
                    transaction.hide(chartF);
                }
                break;
        }
        transaction.commit();
    }

}
