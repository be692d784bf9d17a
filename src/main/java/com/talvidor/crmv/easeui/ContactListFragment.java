package com.talvidor.crmv.easeui;

import com.hyphenate.easeui.ui.EaseContactListFragment;

/** The organisation's contacts, on EaseUI's contact list. */
public class ContactListFragment extends EaseContactListFragment {
}
