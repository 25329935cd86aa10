/*
 * Declares short string keys for the retry reason and retry count in click debug metadata.
 */
@file:SuppressLint("UnsafeOptInUsageError")
@file:JvmName("UniversalLinkClickMetaKt")

package com.moengage.campaigns.core.internal.model.ulink

import android.annotation.SuppressLint

internal const val DEBUG_META_RETRY_REASON = "r_r"

internal const val DEBUG_META_RETRY_COUNT = "r_c"
