package com.talvidor.crmv.viewModels

/** One row of the Mine tab; icon 0 and an empty title make a spacer row (EMPTY). */
class MineListItemModel(val title: String, val icon: Int, val splitStyle: MineListItemSplitStyle, val itemType: MineListItemType)
