/*
 * Implements LocalRepository by keeping universal-link click records in the ULINK_DATA_POINTS
 * table through the accessor's database adapter, and user-identifier state in its preference
 * store. Each database method builds a new MarshallingHelper to map between entities and rows.
 * Every table and preference method catches any Throwable, logs it and falls back: -1 for row ids,
 * counts and the update time, an empty list or map for reads, and no effect for writes. Base
 * request, user id, device id and tracking state are handed to core helpers with this instance's
 * context and are not guarded.
 */
package com.moengage.campaigns.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_DATA_POINTS_PROJECTION
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.core.internal.utils.getBaseRequest
import kotlinx.serialization.serializer

internal class LocalRepositoryImpl(
    val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) :
    LocalRepository {
    private val tag =
        "CAMPAIGNS_CORE_1.6.0_LocalRepositoryImpl"

    override fun addUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Long {
        return try {
            sdkInstance.logger.log { "$tag addUniversalLinkClick(): $clickMeta" }
            // The _id column is not part of these values, so the table assigns the id, and the new
            // row id is returned.
            val contentValues = MarshallingHelper().universalClickMetaEntityToContentValues(clickMeta)
            return dataAccessor.dbAdapter.insert("ULINK_DATA_POINTS", contentValues)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag addUniversalLinkClick(): " }
            -1
        }
    }

    override fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Int {
        return try {
            sdkInstance.logger.log { "$tag updateUniversalLinkClick(): " }
            // The row is matched on clickMeta.id and every other column is overwritten from the
            // entity. The adapter's result is returned, or -1 on error.
            dataAccessor.dbAdapter.update(
                "ULINK_DATA_POINTS",
                MarshallingHelper().universalClickMetaEntityToContentValues(clickMeta),
                WhereClause("_id = ?", arrayOf(clickMeta.id.toString()))
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag updateUniversalLinkClick(): " }
            -1
        }
    }

    /**
     * Returns the oldest clicks first, at most batchSize of them. For example, with five stored
     * rows and a batchSize of 3, the three rows with the smallest event_timestamp come back in
     * ascending order.
     */
    override fun getUniversalLinkClickEntities(batchSize: Int): List<UniversalLinkClickMetaEntity> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getUniversalLinkClick(): " }

            cursor = dataAccessor.dbAdapter.query(
                "ULINK_DATA_POINTS",
                QueryParams(
                    UNIVERSAL_LINK_DATA_POINTS_PROJECTION,
                    null,
                    null,
                    null,
                    "event_timestamp ASC",
                    batchSize
                )
            )

            // The early return still runs the finally block, and the safe call there copes with a
            // null cursor.
            if (cursor == null || cursor.count == 0) {
                sdkInstance.logger.log { "$tag getUniversalLinkClick(): cursor is null or empty" }
                return emptyList()
            }

            val helper = MarshallingHelper()
            val clickMetaEntities = mutableListOf<UniversalLinkClickMetaEntity>()
            // A fresh cursor starts before the first row, so the first moveToNext lands on row one
            // and no row is skipped.
            while (cursor.moveToNext()) {
                val clickMeta = helper.cursorToUniversalClickMetaEntity(cursor)
                clickMetaEntities.add(clickMeta)
            }
            return clickMetaEntities
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag getUniversalLinkClick(): " }
            return emptyList()
        } finally {
            cursor?.close()
        }
    }

    override fun deleteUniversalLinkClick(id: Int): Int {
        return try {
            sdkInstance.logger.log { "$tag deleteUniversalLinkClick(): " }
            // Deletes only the row whose _id equals id and returns the adapter's count.
            dataAccessor.dbAdapter.delete(
                "ULINK_DATA_POINTS", WhereClause("_id = ?", arrayOf(id.toString()))
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag deleteUniversalLinkClick(): " }
            -1
        }
    }

    override fun deleteUniversalLinkClicks(): Int {
        return try {
            sdkInstance.logger.log { "$tag deleteUniversalLinkClicks(): " }
            // Empties the whole table, whatever the age of the rows.
            dataAccessor.dbAdapter.deleteAll("ULINK_DATA_POINTS")
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag deleteUniversalLinkClicks(): " }
            -1
        }
    }

    override fun getBaseRequest(): BaseRequest {
        return getBaseRequest(context, sdkInstance)
    }

    override fun getCurrentUserId(): String {
        return CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    }

    override fun getDeviceUniqueId(): String {
        return CoreInternalHelper.getDeviceUniqueId(context, sdkInstance)
    }

    override fun clearData() {
        try {
            sdkInstance.logger.log { "$tag clearData(): " }
            // Each of these three calls catches its own errors. A failure in one therefore does
            // not stop the ones after it.
            deleteUniversalLinkClicks()
            removePreviousUserIdentifiers()
            removeUserIdentifierUpdateTime()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag clearData(): " }
        }
    }

    override fun isDataTrackingDisabled(): Boolean {
        return CoreInternalHelper.isDataTrackingDisabled(context, sdkInstance.instanceMeta.instanceId)
    }

    override fun savePreviousUserIdentifiers(identifiers: Map<String, String>) {
        try {
            sdkInstance.logger.log { "$tag savePreviousUserIdentifiers(): $identifiers" }
            val preference = dataAccessor.preference
            // The map is stored as a single JSON string under one preference key, so saving
            // replaces any earlier map as a whole.
            val data = defaultJsonSerializer.encodeToString(serializer<Map<String, String>>(), identifiers)
            preference.putString("campaigns_core_previous_identifiers", data)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag savePreviousUserIdentifiers(): " }
        }
    }

    override fun getPreviousUserIdentifiers(): Map<String, String> {
        return try {
            sdkInstance.logger.log { "$tag getPreviousUserIdentifiers(): " }
            val preference = dataAccessor.preference
            val data = preference.getString("campaigns_core_previous_identifiers", "")
            // A missing or blank value gives an empty map. Malformed JSON throws and also ends as
            // an empty map through the catch.
            if (data.isNullOrBlank()) emptyMap<String, String>() else defaultJsonSerializer.decodeFromString(
                serializer<Map<String, String>>(),
                data
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag getPreviousUserIdentifiers(): " }
            emptyMap()
        }
    }

    override fun removePreviousUserIdentifiers() {
        try {
            sdkInstance.logger.log { "$tag removePreviousUserIdentifiers(): " }
            val preference = dataAccessor.preference
            preference.removeKey("campaigns_core_previous_identifiers")
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag removePreviousUserIdentifiers(): " }
        }
    }

    override fun getUserIdentifierUpdateTime(): Long {
        return try {
            sdkInstance.logger.log { "$tag getUserIdentifierUpdateTime(): " }
            val preference = dataAccessor.preference
            // Gives -1 when no time has been saved since the last removal.
            preference.getLong("campaigns_core_identifiers_update_time", -1)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag getUserIdentifierUpdateTime(): " }
            -1
        }
    }

    override fun saveUserIdentifierUpdateTime(time: Long) {
        try {
            sdkInstance.logger.log { "$tag saveUserIdentifierUpdateTime(): $time" }
            val preference = dataAccessor.preference
            preference.putLong("campaigns_core_identifiers_update_time", time)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag saveUserIdentifierUpdateTime(): " }
        }
    }

    override fun removeUserIdentifierUpdateTime() {
        try {
            sdkInstance.logger.log { "$tag removeUserIdentifierUpdateTime(): " }
            val preference = dataAccessor.preference
            preference.removeKey("campaigns_core_identifiers_update_time")
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag removeUserIdentifierUpdateTime(): " }
        }
    }

    override fun clearIdentifiersData() {
        try {
            sdkInstance.logger.log { "$tag clearIdentifiersData(): " }
            // Does the same as clearData minus the table delete, so stored click records survive.
            removePreviousUserIdentifiers()
            removeUserIdentifierUpdateTime()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag clearIdentifiersData(): " }
        }
    }
}
