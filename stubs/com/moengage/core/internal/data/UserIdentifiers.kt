// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.data

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers

/**
 * The user's current identifiers, with no previous ones.
 */
fun getUserIdentifiers(context: Context, sdkInstance: SdkInstance): UserIdentifiers = UserIdentifiers(
    CoreInternalHelper.getUserUniqueId(context, sdkInstance),
    CoreInternalHelper.getUserIdentities(context, sdkInstance),
    null
)
