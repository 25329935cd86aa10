/*
 * Maps UniversalLinkClickMetaEntity to and from ULINK_DATA_POINTS rows, for both the repository
 * and the migration copy.
 */
package com.moengage.campaigns.core.internal.repository.local

import android.content.ContentValues
import android.database.Cursor
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity

internal class MarshallingHelper {

    /**
     * Because _id is omitted, an insert gets a new id and an update leaves the row's id unchanged.
     */
    fun universalClickMetaEntityToContentValues(clickMeta: UniversalLinkClickMetaEntity): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("campaign_info", clickMeta.campaignInfo)
        contentValues.put("event_timestamp", clickMeta.clickTimestamp)
        contentValues.put("debug_meta", clickMeta.debugMeta)
        contentValues.put("meta", clickMeta.meta)
        return contentValues
    }

    /**
     * Reads by column position 0 to 4, so the cursor's columns must come in exactly this order.
     * Every cursor passed here in these files is built with UNIVERSAL_LINK_DATA_POINTS_PROJECTION.
     */
    fun cursorToUniversalClickMetaEntity(cursor: Cursor): UniversalLinkClickMetaEntity {
        val id = cursor.getInt(0)
        val campaignInfo = cursor.getString(1)
        val clickTimestamp = cursor.getLong(2)
        val debugMeta = cursor.getString(3)
        val meta = cursor.getString(4)
        return UniversalLinkClickMetaEntity(id, campaignInfo, clickTimestamp, debugMeta, meta)
    }
}
