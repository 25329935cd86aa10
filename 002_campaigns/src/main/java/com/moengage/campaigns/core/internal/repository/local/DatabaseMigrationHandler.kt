/*
 * Copies every row of the ULINK_DATA_POINTS table from one database adapter into another when
 * storage moves between the encrypted and unencrypted states. Both overridden entry points
 * delegate to one private routine and differ only in which adapter is the source and which is the
 * destination. Rows are read through MarshallingHelper's cursor mapping and written back through
 * its ContentValues mapping. Errors are logged, not rethrown, so the caller sees no failure.
 */
package com.moengage.campaigns.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.storage.DBMigrationHandler
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_DATA_POINTS_PROJECTION

internal class DatabaseMigrationHandler : DBMigrationHandler {

    private val tag = "CAMPAIGNS_CORE_1.6.0_DatabaseMigrationHelper"

    private val marshallingHelper = MarshallingHelper()

    override fun handleEncryptedStateMigration(
        context: Context,
        previousSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // Moving into the encrypted state reads from the unencrypted adapter and writes to the
        // encrypted one, logging through the encrypted instance.
        migrateUniversalLinkDataPointsTable(encryptedSdkInstance, encryptedDbAdapter, unencryptedDbAdapter)
    }

    override fun handleNonEncryptedStateMigration(
        sdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // This is the reverse direction: rows are read from the unencrypted adapter and written
        // into the encrypted one.
        migrateUniversalLinkDataPointsTable(sdkInstance, unencryptedDbAdapter, encryptedDbAdapter)
    }

    private fun migrateUniversalLinkDataPointsTable(
        sdkInstance: SdkInstance,
        sourceDbAdapter: DbAdapter,
        destinationDbAdapter: DbAdapter
    ) {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag migrateUniversalLinkDataPointsTable(): started" }

            // A null selection with no order or limit returns the whole table in whatever order
            // the database gives.
            cursor = sourceDbAdapter.query(
                "ULINK_DATA_POINTS",
                QueryParams(UNIVERSAL_LINK_DATA_POINTS_PROJECTION, null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    // The entity keeps the source row's _id, but the ContentValues built from it
                    // leave _id out, so the destination assigns fresh ids.
                    val migratedEntity = marshallingHelper.cursorToUniversalClickMetaEntity(cursor)
                    destinationDbAdapter.insert(
                        "ULINK_DATA_POINTS",
                        marshallingHelper.universalClickMetaEntityToContentValues(migratedEntity)
                    )
                } while (cursor.moveToNext())
            }
            sdkInstance.logger.log { "$tag migrateUniversalLinkDataPointsTable(): completed" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag migrateUniversalLinkDataPointsTable(): " }
        } finally {
            cursor?.close()
        }
    }
}
