package com.talvidor.crmv.activity

import com.talvidor.crmv.viewModels.FormFieldViewModel

/**
 * A returned field value waiting for the user's answer: the confirm listeners apply fieldValue to
 * fieldViewModel.
 */
internal class FormActivityOnActivityResult5(
    val activity: FormActivity,
    val fieldViewModel: FormFieldViewModel,
    val fieldValue: Any?)
