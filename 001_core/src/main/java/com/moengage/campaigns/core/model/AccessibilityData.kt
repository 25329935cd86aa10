package com.moengage.campaigns.core.model

/**
 * This data class is used to provide accessibility data like content description.
 *
 */
data class AccessibilityData(val contentDescription: String?)
