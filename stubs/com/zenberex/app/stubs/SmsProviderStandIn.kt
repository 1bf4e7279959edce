// Stands in for the system SMS provider (authority "sms", Telephony.Sms: the phone's inbox, sent
// and other boxes in one table), which Robolectric does not have. Test classpath only.
package com.zenberex.app.stubs

import android.provider.Telephony.Sms

/**
 * The `sms` table, with the columns the app reads (address, body, date, type, sub_id); tests fill
 * the inbox by inserting. Register with `Robolectric.setupContentProvider(SmsProviderStandIn::class.java, "sms")`.
 */
class SmsProviderStandIn : SqliteTableProviderStandIn(
    "sms",
    "${Sms._ID} INTEGER PRIMARY KEY, ${Sms.ADDRESS} TEXT, ${Sms.BODY} TEXT, " +
        "${Sms.DATE} INTEGER, ${Sms.TYPE} INTEGER, ${Sms.SUBSCRIPTION_ID} INTEGER",
    Sms.CONTENT_URI,
    "vnd.android.cursor.dir/sms",
)
