package com.talvidor.crmv.helper

/** Icons of the related items ("周边") of a record: each module's own icon. */
object PerigonHelper {
    fun getPerigonIcon(moduleId: String): Int = ModuleHelper.getModuleIcon(ModuleHelper.getUnderLineModuleId(moduleId))
}
