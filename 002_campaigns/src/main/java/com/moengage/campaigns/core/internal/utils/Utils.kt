/*
 * Helpers that turn SDK state into campaign-side values. They check for an active spoken-feedback
 * accessibility service and convert an attribute map into event Properties. They also read the
 * user's unique id and identities, either from stored SDK data or from a user-state change
 * notification.
 */
package com.moengage.campaigns.core.internal.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.moengage.campaigns.core.model.Identifiers
import com.moengage.core.Properties
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData

private const val TAG = "CAMPAIGNS_CORE_1.6.0_Utils"

/**
 * Method to check if talkback is enabled.
 *
 * @return `true` if enabled else `false`
 */
@Suppress("UNUSED")
internal fun isTalkbackEnabled(context: Context): Boolean {
    return try {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // With accessibility switched off, no spoken-feedback service can be running.
        if (!accessibilityManager.isEnabled)
            return false
        val enabledAccessibilityServices =
            accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        // Any enabled spoken-feedback service counts, not only TalkBack.
        if (enabledAccessibilityServices.isNotEmpty())
            return true
        false
    } catch (t: Throwable) {
        Logger.print(Logger.ERROR, t) { "$TAG isTalkbackEnabled(): Error while checking screen reader status" }
        false
    }
}

internal fun attributesToProperties(
    attributes: Map<String, Any?>,
    isInteractive: Boolean
): Properties {
    val properties = Properties()
    for ((key, value) in attributes) {
        properties.addAttribute(key, value)
    }
    // Events default to interactive, so only the false case needs a call.
    if (!isInteractive) {
        properties.setNonInteractive()
    }
    return properties
}

internal fun getIdentifiers(context: Context, sdkInstance: SdkInstance): Identifiers? {
    val uid = CoreInternalHelper.getUserUniqueId(context, sdkInstance)
    val userIdentities = CoreInternalHelper.getUserIdentities(context, sdkInstance)

    // Returns null only when both are absent; for example, a null uid with an empty identity map
    // gives null, while either one alone is enough.
    if (uid == null && userIdentities.isNullOrEmpty()) return null

    return Identifiers(uid, userIdentities)
}

@Throws(IllegalStateException::class)
internal fun mapToUserIdentifiers(userStateData: UserStateData): UserIdentifiers {
    // Only these three states are treated as carrying user identity data; any other state throws
    // instead of returning partial identifiers.
    if (userStateData.state !in arrayOf(
            UserState.USER_IDENTITY_SET,
            UserState.USER_IDENTITY_UPDATED,
            UserState.USER_UNIQUE_ID_SET
        )
    ) throw IllegalStateException("Cannot map data with ${userStateData.state} to UserIdentifiers")
    // The values read under the "uid", "identities" and "previousIdentities" keys become the
    // UserIdentifiers fields.
    return UserIdentifiers(
        userStateData.data.getString("uid"),
        userStateData.data.getMap<String>("identities"),
        userStateData.data.getMap<String>("previousIdentities")
    )
}
