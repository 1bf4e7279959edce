package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection.Incoming
import com.zenberex.app.domain.model.CallDirection.Outgoing
import com.zenberex.app.domain.model.CallDirection.Unknown
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class CallFileNameTest {
    private val t = LocalDateTime.of(2024, 1, 31, 15, 45, 1)
    private fun parse(name: String) = CallFileNameParser.parse(name)

    @Test fun incomingWithNameAndNumberBuildsAndParsesBack() {
        val file = CallFileNameBuilder.build(Incoming, "+1 555 0142", "John Doe", t, "m4a")
        assertEquals("Incoming John Doe (+1 555 0142)_20240131_154501.m4a", file)
        assertEquals(ParsedCallFileName("John Doe", "+1 555 0142", t, Incoming), parse(file))
    }

    @Test fun outgoingNumberOnlyRoundTripsToTheSecond() {
        val file = CallFileNameBuilder.build(Outgoing, "+15550142", null, t.withNano(987_000_000), "m4a")
        assertEquals(ParsedCallFileName(null, "+15550142", t, Outgoing), parse(file))
    }

    @Test fun duplicateSuffixBeforeExtensionIsIgnored() =
        assertEquals(
            ParsedCallFileName("John Doe", "+1 555 0142", t, Incoming),
            parse("Incoming John Doe (+1 555 0142)_20240131_154501 (1).m4a"),
        )

    @Test fun samsungStyleNameWithShortDateIsRead() =
        assertEquals(ParsedCallFileName("John Doe", null, t, Unknown), parse("Call recording John Doe_240131_154501.m4a"))

    @Test fun foreignNameWithoutDateIsKeptWhole() =
        assertEquals(ParsedCallFileName("Callbacks", null, null, Unknown), parse("Callbacks.mp3"))

    @Test fun illegalCharactersAndParenthesesAreCleaned() =
        assertEquals(
            "Incoming Jo hn Boss work (555 0142)_20240131_154501.m4a",
            CallFileNameBuilder.build(Incoming, "555/0142", "Jo:hn \"Boss\" (work)?", t, "m4a"),
        )
}
