package com.talvidor.crmv.viewModels

/** A file saved on the device (a printed template), as kept in the local my-file table. */
class MyFileRecordModel(val id: Long, val name: String, val time: String) {
    var isCheck: Boolean = false
    var isSelected: Boolean = false
}
