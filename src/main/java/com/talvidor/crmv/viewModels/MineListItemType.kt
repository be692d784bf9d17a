/*
 * Lists the kinds of rows, from EMPTY through LOGOUT, as named constants.
 */
package com.talvidor.crmv.viewModels

enum class MineListItemType {
    EMPTY,
    MINE_INFO,
    MY_FILE,
    SECURE_CENTER,
    ABOUT_US,
    FEEDBACK,
    SYSTEM_SETTING,
    VERSION_INFO,
    OFFLINEDOWN,
    OFFLINEUP,
    LOGOUT
}
