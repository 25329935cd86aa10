/*
 * Checks that the handler's migration copies click rows between an unencrypted and an encrypted
 * database when encryption is switched on or off. Both sides are plain DbAdapter files here. Rows
 * are compared without _id, because the target assigns its own ids.
 */
package com.moengage.campaigns.core.internal.repository.local

import com.moengage.campaigns.clickRows
import com.moengage.campaigns.context
import com.moengage.campaigns.insertClickRow
import com.moengage.campaigns.loadHandler
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.internal.storage.database.DbAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationHandlerTest {

    private val unencrypted = DbAdapter(context, "unencrypted.db")

    private val encrypted = DbAdapter(context, "encrypted.db")

    private val migrationHandler = loadHandler().getDBMigrationHandler()

    private fun DbAdapter.rowsWithoutIds() = clickRows().map { it - "_id" }

    @Test
    fun `switching encryption on copies every click row to the encrypted database with new ids`() {
        // A row already in the target shows that copied rows are appended after it and take ids 2
        // and 3.
        encrypted.insertClickRow("already-there")
        unencrypted.insertClickRow("first", 10, """{"r_c":1,"r_r":[500]}""")
        unencrypted.insertClickRow("second", 20)

        migrationHandler.handleNonEncryptedStateMigration(newSdkInstance(), unencrypted, encrypted)

        assertEquals(listOf(1, 2, 3), encrypted.clickRows().map { it["_id"] })
        assertEquals(encrypted.rowsWithoutIds().drop(1), unencrypted.rowsWithoutIds())
        // The source keeps both rows, so migration copies them rather than moving them.
        assertEquals(2, unencrypted.clickRows().size)
    }

    @Test
    fun `switching encryption off copies the rows back, and an empty source copies nothing`() {
        val sdkInstance = newSdkInstance()
        // The same instance is passed for both instance arguments. With an empty encrypted source,
        // the target stays empty.
        migrationHandler.handleEncryptedStateMigration(context, sdkInstance, sdkInstance, unencrypted, encrypted)
        assertEquals(emptyList<Any>(), unencrypted.clickRows())

        encrypted.insertClickRow("first", 10)
        migrationHandler.handleEncryptedStateMigration(context, sdkInstance, sdkInstance, unencrypted, encrypted)

        assertEquals(encrypted.rowsWithoutIds(), unencrypted.rowsWithoutIds())
    }
}
