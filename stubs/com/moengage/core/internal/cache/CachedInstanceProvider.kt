// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.cache

/**
 * One cached object per SDK instance id.
 */
class CachedInstanceProvider<T> {

    private val instances = mutableMapOf<String, T>()

    @Synchronized
    fun getOrPut(instanceId: String, creator: () -> T): T = instances.getOrPut(instanceId, creator)

    @Synchronized
    fun removeInstance(instanceId: String) {
        instances.remove(instanceId)
    }

    @Synchronized
    fun clear() = instances.clear()
}
