package com.zenberex.app.domain.texts

import org.junit.Assert.assertEquals
import org.junit.Test

class InboxImportTest {
    @Test fun selectsOnlyInboxRowsWithASender() {
        val keep = ProviderSms("+1555", "hi", 1, InboxImport.TYPE_INBOX, null)
        val rows = listOf(keep, ProviderSms("+1555", "sent", 2, 2, null), ProviderSms(" ", "x", 3, 1, null), ProviderSms(null, "y", 4, 1, 1))
        assertEquals(listOf(keep), InboxImport.select(rows))
    }
}
