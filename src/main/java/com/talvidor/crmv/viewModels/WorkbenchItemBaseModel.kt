package com.talvidor.crmv.viewModels

/** One region of the workbench: its display style and its position in its list. */
abstract class WorkbenchItemBaseModel {
    abstract val style: WorkbenchItemStyle
    abstract val index: Int
}
