// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.exception

class NetworkRequestDisabledException(message: String) : Exception(message)
