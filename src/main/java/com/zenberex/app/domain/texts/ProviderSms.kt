package com.zenberex.app.domain.texts

/**
 * A row read from the device's own SMS provider (the pre-existing inbox), as
 * pure, platform-free data. Nullability mirrors the provider (a row may lack
 * an address or a body).
 */
data class ProviderSms(
    val address: String?,
    val body: String?,
    val date: Long,
    val type: Int,
    val subId: Int?,
)
