/*
 * Does nothing when invoked, for places that need a () -> Unit but have no work to do.
 */
package com.talvidor.crmv.activity

internal object OnRequestPermissionsResultAction : () -> Unit {
    override fun invoke() {
        //nothing
    }
}
