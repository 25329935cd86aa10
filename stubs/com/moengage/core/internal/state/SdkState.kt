// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.state

import com.moengage.core.internal.model.SdkInstance

/**
 * Whether the SDK may store and send data: true while the SDK and the account are enabled.
 */
fun SdkInstance.isOperational(): Boolean = isEnabled
