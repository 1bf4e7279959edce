/*
 * Lists the theme choices; parse matches names exactly, case-sensitively, and returns EmeraldDark
 * for null or any unmatched text.
 */
package com.zenberex.app.domain.settings

enum class ThemeMode {
    NeonBlue,
    EmeraldDark,
    SystemDynamic,
    Light;
    companion object {
        fun parse(raw: String?): ThemeMode =
            entries.firstOrNull { it.name == raw } ?: EmeraldDark
    }
}
