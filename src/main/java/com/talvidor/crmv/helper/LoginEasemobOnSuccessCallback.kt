/*
 * Singleton contact callback that copies whatever contact map arrives, null included, straight
 * into Global.USER.
 */
package com.talvidor.crmv.helper

import com.hyphenate.easeui.domain.EaseUser
import com.talvidor.crmv.Global
import com.talvidor.crmv.store.AddressBookStore

object LoginEasemobOnSuccessCallback: AddressBookStore.OnContactCallback{
    override fun callback(map: MutableMap<String, EaseUser>?) {
        Global.USER = map
    }
}
