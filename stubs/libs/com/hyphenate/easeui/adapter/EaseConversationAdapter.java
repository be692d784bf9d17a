// Stand-in for the (app-modified) EaseUI EaseConversationAdapter: only its two app flags are used.
package com.hyphenate.easeui.adapter;

public class EaseConversationAdapter {
    public static boolean existBulletinReaders;
    public static boolean existMyTaskWF;
}
