// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core

/**
 * The app's foreground/background state, as the host last announced it.
 */
object MoEAppStateHelper {

    @Volatile
    internal var isInBackground = true

    fun isAppBackground(): Boolean = isInBackground
}

/**
 * Event attributes and the interactive flag that go with a tracked event.
 */
class Properties {

    val attributes = LinkedHashMap<String, Any?>()

    var isInteractive = true
        private set

    fun addAttribute(attributeName: String, attributeValue: Any?): Properties =
        apply { attributes[attributeName] = attributeValue }

    fun setNonInteractive(): Properties = apply { isInteractive = false }
}
