package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * A company of user/users ({userId, name}) or, with isLanguage, a language of login/check
 * ({name, text}); title is the text shown.
 */
class LoginCompanyListItemModel(val data: JSONObject, val isLanguage: Boolean = false) {
    val userId: String = data.parseString("userId")
    val title: String = if (isLanguage) data.parseString("text") else data.parseString("name").ifEmpty { userId }
}
