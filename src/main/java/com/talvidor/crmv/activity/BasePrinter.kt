package com.talvidor.crmv.activity

/**
 * The printer controller handed over when the printer service connects.
 */
interface BasePrinter
