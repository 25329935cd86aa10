/*
 * Supplies the module's log tag prefix and reports whether a spoken-feedback screen reader is
 * running, by asking the system accessibility manager.
 */
package com.moengage.campaigns.core.internal.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.moengage.core.internal.logger.Logger

const val MODULE_TAG = "CAMPAIGNS_CORE_0.0.1_"

private const val TAG = "${MODULE_TAG}Utils"

/**
 * Method to check if talkback is enabled or not
 *
 * @param context [Context]
 *
 * @return Boolean value
 */
internal fun isTalkbackEnabled(context: Context): Boolean {
    return try {
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).run {
            // Both must hold: accessibility is switched on and at least one enabled service gives
            // spoken feedback.
            isEnabled && getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNotEmpty()
        }
    } catch (t: Throwable) {
        Logger.print(Logger.ERROR, t) {
            "$TAG isTalkbackEnabled(): Error while checking screen reader status"
        }
        // Any failure, such as a failed cast, is logged and reported as false.
        false
    }
}
