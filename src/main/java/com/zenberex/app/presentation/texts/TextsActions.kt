package com.zenberex.app.presentation.texts

/**
 * Bundle of callbacks for the Texts tab.
 */
class TextsActions(
    val onQuery: (String) -> Unit = {},
    val onContact: (String?) -> Unit = {},
    val onFocus: (String?) -> Unit = {},
    val onToggle: (String) -> Unit = {},
    val onSelectAll: () -> Unit = {},
    val onClearSelection: () -> Unit = {},
    val onDeleteSelected: () -> Unit = {},
    val onShareSelected: () -> Unit = {},
    val onEnable: () -> Unit = {},
    val onTextLocation: (Boolean) -> Unit = {},
)
