// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.debugger

import com.moengage.core.internal.logger.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every problem reported through [validate], oldest first.
 */
val validationFailures: MutableList<Throwable> = CopyOnWriteArrayList()

/**
 * Reports a wrong use of the SDK: logged and kept, not thrown.
 */
fun validate(throwable: Throwable) {
    Logger.print(Logger.WARN, throwable) { "validate():" }
    validationFailures.add(throwable)
}
