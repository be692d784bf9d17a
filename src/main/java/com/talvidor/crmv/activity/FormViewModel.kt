package com.talvidor.crmv.activity

/**
 * View model of the whole form as FormActivity keeps it beside its field view models.
 */
class FormViewModel
