package com.zenberex.app.presentation.diagnostics

internal class DiagnosticsItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any {
        return contentType(items[index])
    }
}
