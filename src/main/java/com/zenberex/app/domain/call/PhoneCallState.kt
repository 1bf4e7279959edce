package com.zenberex.app.domain.call

/** The telephony call state as PHONE_STATE and the call-state listeners report it. */
enum class PhoneCallState { Idle, Ringing, OffHook }
