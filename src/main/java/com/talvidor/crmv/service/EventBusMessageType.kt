package com.talvidor.crmv.service

enum class EventBusMessageType {
    /** content: {"fieldName", "fieldValue"} for the open form. */
    UPDATE_FIELD_VALUE,
    /** content: the values of the main form, for its sub-forms. */
    UPDATE_MAIN_FORM_VALUES,
    /** content: the location, with "address". */
    UPDATE_LOCATION,
    NET_STATUS_CHANGE
}
