/*
 * Three-valued restricted-settings status, keeping Unknown distinct from both Allowed and
 * Restricted.
 */
package com.zenberex.app.domain.setup

enum class RestrictedSettingsState { Allowed, Restricted, Unknown }
