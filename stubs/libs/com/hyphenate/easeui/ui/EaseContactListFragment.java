// Stand-in for EaseUI's EaseContactListFragment: a title bar (id title_bar) over a list of the contacts
// it is given, by nick; a tap hands the contact to the item click listener.
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseTitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EaseContactListFragment extends Fragment {
    public interface EaseContactListItemClickListener {
        void onListItemClicked(EaseUser user);
    }

    protected final List<EaseUser> contacts = new ArrayList<>();
    private EaseContactListItemClickListener itemClickListener;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EaseTitleBar titleBar = new EaseTitleBar(getContext());
        titleBar.setId(com.talvidor.crmv.R.id.title_bar);
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (itemClickListener != null) itemClickListener.onListItemClicked(contacts.get(position));
        });
        root.addView(titleBar);
        root.addView(list);
        refresh();
        return root;
    }

    public void setContactsMap(Map<String, EaseUser> map) {
        contacts.clear();
        if (map != null) contacts.addAll(map.values());
        refresh();
    }

    public void setContactListItemClickListener(EaseContactListItemClickListener l) {
        itemClickListener = l;
    }

    private void refresh() {
        if (adapter == null) return;
        adapter.clear();
        for (EaseUser u : contacts) adapter.add(u.getNick());
    }
}
