package com.talvidor.crmv.helper

import android.content.Context
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.talvidor.crmv.store.AddressBookStore

/**
 * After the chat login: loads groups and conversations on success, and the address book of chat
 * users either way.
 */
internal class LoginEasemobCallback(private val context: Context) : EMCallBack {
    override fun onSuccess() {
        EMClient.getInstance().groupManager().loadAllGroups()
        EMClient.getInstance().chatManager().loadAllConversations()
        AddressBookStore().getContacts(LoginEasemobOnSuccessCallback)
    }

    override fun onError(code: Int, error: String?) {
        AddressBookStore().getContacts(LoginEasemobOnErrorCallback)
    }

    override fun onProgress(progress: Int, status: String?) {
    }
}
