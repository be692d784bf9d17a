package com.talvidor.crmv.activity

/**
 * A form record stored in Realm, looked up by its "id" and copied out of the Realm.
 */
open class RealmModel
