package com.zenberex.app.domain.texts

import org.junit.Assert.assertEquals
import org.junit.Test

class MultipartJoinerTest {
    @Test fun joinsPartsPerSenderInOrderKeepingEarliestTime() =
        assertEquals(
            listOf(SmsPart("A", "Hello", 10), SmsPart("B", "Yo", 15)),
            MultipartJoiner.join(listOf(SmsPart("A", "Hel", 20), SmsPart("B", "Yo", 15), SmsPart("A", "lo", 10))),
        )
}
