package app.sync

/** Whether the invoice actions are offered; DelayedActionTask switches them off after a delay. */
class InvoiceActions {
    @Volatile
    var isEnabled: Boolean = true
}
