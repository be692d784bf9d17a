package com.talvidor.crmv.viewModels

/** Where a row sits in its block of the Mine list, which decides its divider lines. */
enum class MineListItemSplitStyle { TOP, MIDDLE, BOTTOM, SINGLE }
