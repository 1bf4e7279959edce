/*
 * Direction choices for filtering recordings; All turns off the direction check.
 */
package com.zenberex.app.domain.usecase

enum class DirectionFilter { All, Incoming, Outgoing }
