// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.model.network

/**
 * What every request carries. The stand-in encrypts nothing, so its key is null.
 */
open class BaseRequest(val networkDataEncryptionKey: String?) {
    constructor(request: BaseRequest) : this(request.networkDataEncryptionKey)
}

data class UserIdentifiers(
    val uniqueId: String?,
    val identities: Map<String, String>?,
    val previousUserIdentifiers: Map<String, String>?
)
