/*
 * Shows the contact list using a ContactListFragment declared in the layout. The code titles and
 * wires the fragment's own title bar, then loads contacts asynchronously from AddressBookStore and
 * removes the signed-in user's qxUid from the result before handing it to the fragment. Tapping a
 * contact opens ChatActivity with chatType 1 and the contact's username as "userId". getResources
 * forces a default configuration, as in ChatActivity.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.easeui.ContactListFragment;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.store.AddressBookStore;

import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 联系人页面
 */
@ContentView(R.layout.activity_contactlist)
public class ContactListActivity extends FragmentActivity {
    private ContactListFragment contactListFragment;
    private EaseTitleBar titleBar;
    private String TAG = "ContactListActivity";

    @ViewInject(R.id.main_container)
    RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection sets the @ContentView layout. This must happen first, because the contacts
        // fragment and its title bar only exist once the layout has been inflated.
        x.view().inject(this);

        Global.initSystemBar(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mainLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);

        contactListFragment = (ContactListFragment)getSupportFragmentManager().findFragmentById(R.id.contacts_fragment);
        // The title bar is looked up inside the fragment's view, not the activity's layout, so the
        // fragment's view must already exist at this point.
        titleBar = (EaseTitleBar)contactListFragment.getView().findViewById(R.id.title_bar);
        titleBar.setTitle(LanguagesHelper.INSTANCE.getUiMessageContacts());
        // The left area of the title bar closes the screen.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getActionBar().hide();
        // Results arrive in the callback, possibly after the click listener below has been set.
        // The map is edited in place before it is passed to the fragment.
        new AddressBookStore().getContacts(new AddressBookStore.OnContactCallback() {
            @Override
            public void callback(Map<String, EaseUser> contacts) {
                String qxUid = LoginHelper.INSTANCE.getAccountModel().getQxUid();

                // 不在列表中显示当前用户自己
                if (contacts.containsKey(qxUid)) {
                    // Example: if the map holds the keys {u1, u2, me} and qxUid is "me", the
                    // fragment receives {u1, u2}.
                    contacts.remove(qxUid);
                }
                contactListFragment.setContactsMap(contacts);
            }
        });

        contactListFragment.setContactListItemClickListener(new EaseContactListFragment.EaseContactListItemClickListener() {
            @Override
            public void onListItemClicked(EaseUser user) {
                Intent nIntent = new Intent(getApplicationContext(), ChatActivity.class);
                // chatType 1 is used for one-to-one chats opened from this list; the username
                // becomes ChatActivity's "userId".
                nIntent.putExtra("chatType", 1);
                nIntent.putExtra("userId", user.getUsername());
                startActivity(nIntent);
            }
        });
    }

    /**
     * 使用默认配置，不受系统字体大小设置影响
     *
     * @return the fact resources
     */
    @Override
    public Resources getResources() {
        // Resets the configuration to defaults on each call, so system font scaling is ignored
        // here as well.
        Resources res = super.getResources();

        Configuration configuration = new Configuration();
        configuration.setToDefaults();

        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }



}
