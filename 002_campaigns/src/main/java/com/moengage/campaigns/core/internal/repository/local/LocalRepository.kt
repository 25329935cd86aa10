package com.moengage.campaigns.core.internal.repository.local

import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.internal.model.network.BaseRequest

/**
 * Abstraction for the Local Data in the SDK.
 *
 * This interface provides API to save long and short term data.
 */
internal interface LocalRepository {

    /**
     * Returns the new row id. The implementation returns -1 when the insert fails.
     */
    fun addUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Long

    /**
     * Matches the row by the entity's id and returns the number of rows changed. The
     * implementation returns -1 on failure.
     */
    fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Int

    /**
     * Gets the first [batchSize] data points or less in the table.
     */
    fun getUniversalLinkClickEntities(batchSize: Int): List<UniversalLinkClickMetaEntity>

    /**
     * Deletes the data point for the provided [id].
     */
    fun deleteUniversalLinkClick(id: Int): Int

    /**
     * Deletes all the data points in the table.
     */
    fun deleteUniversalLinkClicks(): Int

    /**
     * Built on each call from the core helpers; this repository keeps no copy.
     */
    fun getBaseRequest(): BaseRequest

    /**
     * Read from core storage on every call.
     */
    fun getCurrentUserId(): String

    /**
     * Read from core storage on every call.
     */
    fun getDeviceUniqueId(): String

    /**
     * Clear the data for the SDK.
     */
    fun clearData()

    /**
     * Checks if the user has blocked the storage of personal data in local storage.
     * @return `true` if the personal data tracking is disabled, `false` otherwise
     */
    fun isDataTrackingDisabled(): Boolean

    /**
     * Saves the user identifiers in the local storage.
     *
     * @param identifiers The user identifiers to save.
     */
    fun savePreviousUserIdentifiers(identifiers: Map<String, String>)

    /**
     * Retrieves the previous user identifiers from local storage.
     *
     * @return The map of previous user identifiers, or an empty map if not found.
     */
    fun getPreviousUserIdentifiers(): Map<String, String>

    /**
     * Removes the previous user identifiers from local storage.
     *
     */
    fun removePreviousUserIdentifiers(): Unit

    /**
     * Retrieves the last time user identifiers were updated from local storage.
     *
     * @return The timestamp of the last update, or -1 if not found.
     */
    fun getUserIdentifierUpdateTime(): Long

    /**
     * Saves the time when user identifiers were last updated in local storage.
     *
     * @param time The timestamp to save.
     */
    fun saveUserIdentifierUpdateTime(time: Long)

    /**
     * Removes the timestamp of the last update of user identifiers from local storage.
     *
     */
    fun removeUserIdentifierUpdateTime()

    /**
     * Clears all data related to user identifiers from the local storage.
     *
     */
    fun clearIdentifiersData()
}
