package com.talvidor.crmv.viewModels

enum class FilterItemDataType { TEXT, NUM, CHOOSE, MULTI_CHOOSE, TOGGLE, MARK, DATE_RANGE }
