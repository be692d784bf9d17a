// Stand-in for the Easemob (Hyphenate) chat SDK's EMClient: there is no chat service here, so a login
// reports the error "no chat service here" and the client is never connected.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class EMClient {
    public static final int ERROR_NO_SERVICE = -1;
    private static final EMClient INSTANCE = new EMClient();
    private final List<EMConnectionListener> listeners = new ArrayList<>();

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void login(String user, String password, EMCallBack callback) {
        if (callback != null) callback.onError(ERROR_NO_SERVICE, "no chat service here");
    }

    public int logout(boolean unbindToken) {
        return 0;
    }

    public boolean isConnected() {
        return false;
    }

    public void addConnectionListener(EMConnectionListener l) {
        if (l != null) listeners.add(l);
    }

    public GroupManager groupManager() {
        return new GroupManager();
    }

    public ChatManager chatManager() {
        return new ChatManager();
    }

    /** No groups are stored on this machine. */
    public static class GroupManager {
        public void loadAllGroups() {
        }
    }

    /** No conversations are stored on this machine. */
    public static class ChatManager {
        public void loadAllConversations() {
        }
    }
}
