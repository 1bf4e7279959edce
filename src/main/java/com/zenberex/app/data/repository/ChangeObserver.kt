/*
 * Turns content change callbacks, delivered on the given handler, into Unit signals on a shared
 * flow.
 */
package com.zenberex.app.data.repository

import android.database.ContentObserver
import android.os.Handler
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ChangeObserver(
  private val changes: MutableSharedFlow<Unit>,
  handler: Handler,
) : ContentObserver(handler) {
  override fun onChange(selfChange: Boolean) {
    changes.tryEmit(Unit)
  }
}
