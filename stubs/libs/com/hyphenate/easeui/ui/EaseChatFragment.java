// Stand-in for EaseUI's EaseChatFragment: with no chat service here it shows the title bar (the
// "userId" argument) and says that chat is not available.
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.widget.EaseTitleBar;

public class EaseChatFragment extends Fragment {
    protected EaseTitleBar titleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new EaseTitleBar(getContext());
        titleBar.setId(com.talvidor.crmv.R.id.title_bar);
        titleBar.setTitle(getArguments() == null ? "" : getArguments().getString("userId"));
        titleBar.setLeftLayoutClickListener(v -> getActivity().finish());
        TextView text = new TextView(getContext());
        text.setText("no chat service here");
        root.addView(titleBar);
        root.addView(text);
        return root;
    }
}
