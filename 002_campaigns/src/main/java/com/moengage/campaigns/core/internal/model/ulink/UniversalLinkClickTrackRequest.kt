/*
 * Declares internal string key constants for universal link click-track payloads; each value is
 * the literal key, so editing one changes every place it is used.
 */
@file:SuppressLint("UnsafeOptInUsageError")

package com.moengage.campaigns.core.internal.model.ulink

import android.annotation.SuppressLint

internal const val UNIVERSAL_CLICK_TRACK_META_DATA = "meta_data"

internal const val UNIVERSAL_CLICK_TRACK_DATA = "tracking_data"

internal const val UNIVERSAL_CLICK_TRACK_TIME_STAMP_DATA = "timestamp"

internal const val UNIVERSAL_CLICK_TRACK_CAMPAIGN_INFO_DATA = "moeq"

internal const val UNIVERSAL_CLICK_TRACK_DEBUG_DATA = "debug_meta"

/**
 * Same value as the SerialName on UniversalLinkClickTrackMetaData.requestId.
 */
internal const val REQUEST_ID = "request_id"
