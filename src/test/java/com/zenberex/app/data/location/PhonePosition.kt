package com.zenberex.app.data.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf

/** Where the phone is: a GPS fix taken now at [lat], [lng], held by the system's LocationManager. */
fun Context.setPhonePosition(lat: Double, lng: Double) =
    shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
    })
