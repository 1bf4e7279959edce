package com.zenberex.app.presentation.diagnostics

internal object DiagnosticsItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? {
        return null
    }
}
