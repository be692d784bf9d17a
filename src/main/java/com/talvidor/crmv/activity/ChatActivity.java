/*
 * Opens a chat with one contact or group. The target comes from the intent extras "userId" and
 * "chatType", and these are passed on unchanged as arguments to a ChatFragment added into
 * chat_layout. A static reference points to the activity most recently created, and it is cleared
 * on destroy only if it still points to this one. getResources forces a default configuration so
 * that text size ignores the system font setting.
 */
package com.talvidor.crmv.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.easeui.ChatFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 跟某个人或者群聊的页面
 */
@ContentView(R.layout.activity_chat)
public class ChatActivity extends FragmentActivity {
    private static ChatActivity instance;
    private String TAG = "ChatActivity";

    @ViewInject(R.id.chat_layout)
    RelativeLayout mainLayout;

    private EaseTitleBar titleBar;
    private String userName;
    private int chatType;
    private EaseChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before injection, so getInstance sees this activity for the rest of its life.
        instance = this;
        x.view().inject(this);

        Global.initSystemBar(this);

        // On API 19 and later, a 19 dp top padding is added to the root layout above the chat
        // content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mainLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);

        userName = getIntent().getStringExtra("userId");
        // chatType is 0 when the extra is missing; ContactListActivity sends 1.
        chatType = getIntent().getIntExtra("chatType", 0);
        Bundle args = new Bundle();
        args.putInt("chatType", chatType);
        args.putString("userId", userName);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().add(R.id.chat_layout, fragment).commit();

        getActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if a newer ChatActivity has not already replaced it, so
        // a late onDestroy cannot null out the live instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }


    public static ChatActivity getInstance() {
        return instance;
    }

    /**
     * 使用默认配置，不受系统字体大小设置影响
     *
     * @return the fact resources
     */
    @Override
    public Resources getResources() {
        // Runs on every call: the returned Resources object itself is reset to default
        // configuration values before it is handed back.
        Resources res = super.getResources();

        Configuration configuration = new Configuration();
        configuration.setToDefaults();

        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

}
