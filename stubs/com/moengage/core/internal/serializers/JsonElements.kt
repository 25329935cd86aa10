// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.serializers

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

fun Int.toJsonElement(): JsonElement = JsonPrimitive(this)
