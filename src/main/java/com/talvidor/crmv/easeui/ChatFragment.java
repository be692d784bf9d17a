package com.talvidor.crmv.easeui;

import com.hyphenate.easeui.ui.EaseChatFragment;

/** The chat with one person or group (arguments "userId", "chatType"), on EaseUI's chat screen. */
public class ChatFragment extends EaseChatFragment {
}
