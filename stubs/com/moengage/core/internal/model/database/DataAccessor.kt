// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.model.database

import com.moengage.core.internal.storage.PreferenceStore
import com.moengage.core.internal.storage.database.DbAdapter

class DataAccessor(val preference: PreferenceStore, val dbAdapter: DbAdapter)

class WhereClause(val selection: String, val selectionArgs: Array<String>?)

class QueryParams(
    val projection: Array<String>?,
    val whereClause: WhereClause?,
    val groupBy: String? = null,
    val having: String? = null,
    val orderBy: String? = null,
    val limit: Int = -1
)
