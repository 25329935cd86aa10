// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.storage.database.contract

const val DDL_UNIVERSAL_LINK_DATA_POINTS = "CREATE TABLE IF NOT EXISTS ULINK_DATA_POINTS (" +
    "_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_info TEXT, event_timestamp INTEGER, debug_meta TEXT, meta TEXT)"

/**
 * The columns of ULINK_DATA_POINTS, in the order that the module reads them.
 */
val UNIVERSAL_LINK_DATA_POINTS_PROJECTION = arrayOf("_id", "campaign_info", "event_timestamp", "debug_meta", "meta")
