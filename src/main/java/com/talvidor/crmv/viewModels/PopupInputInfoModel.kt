package com.talvidor.crmv.viewModels

/** The content of a popup input form: its title and the fields to fill in. */
class PopupInputInfoModel(val title: String, val itemArray: List<PopupInputInfoItemModel>)
