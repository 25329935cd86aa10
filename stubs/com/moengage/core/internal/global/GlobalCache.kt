// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.global

import android.content.Context
import com.moengage.core.internal.model.AppMeta

object GlobalCache {

    /**
     * The app's version code, read from the package manager.
     */
    fun getAppMeta(context: Context): AppMeta {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return AppMeta(packageInfo.longVersionCode.toInt())
    }
}
