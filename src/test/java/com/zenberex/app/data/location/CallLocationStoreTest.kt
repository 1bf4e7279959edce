package com.zenberex.app.data.location

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationFix
import com.zenberex.app.domain.location.UnavailableReason
import com.zenberex.app.domain.model.CallDirection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CallLocationStoreTest {
    @Test
    fun addedLocationIsReadBackByNewInstance() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val location = CallLocation(
            recordingUri = "content://media/external/audio/media/7", callStartMillis = 1_000, callEndMillis = 61_000,
            direction = CallDirection.Outgoing, number = "+15551234", contactName = null,
            start = CallPoint(LocationClass.BEFORE_CALL, LocationFix(52.5, 13.4, 900, 12.5f, "fused", lastKnown = true), offsetMs = 100),
            end = CallPoint(LocationClass.UNAVAILABLE, reason = UnavailableReason.Timeout),
        )
        CallLocationStore(context).add(location)
        assertEquals(listOf(location), CallLocationStore(context).all.value)
    }
}
