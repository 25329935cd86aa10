// Stand-in for the SDK core (the host), not part of this module: prints errors and warnings to
// standard error and drops the rest.
package com.moengage.core.internal.logger

class Logger {

    fun log(logLevel: Int = VERBOSE, tr: Throwable? = null, message: () -> String) = print(logLevel, tr, message)

    companion object {
        const val ERROR = 1
        const val WARN = 2
        const val VERBOSE = 5

        fun print(logLevel: Int = VERBOSE, tr: Throwable? = null, message: () -> String) {
            if (logLevel > WARN) return
            System.err.println("MoE/$logLevel ${message()}" + (tr?.let { " $it" } ?: ""))
        }
    }
}
