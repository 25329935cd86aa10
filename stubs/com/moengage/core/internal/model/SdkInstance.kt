// Stand-in for the SDK core (the host), not part of this module: an SDK instance with its config and
// the host state that the module reads.
package com.moengage.core.internal.model

import com.moengage.core.config.DomainConfig
import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.logger.Logger

class InstanceMeta(val instanceId: String, val isDefaultInstance: Boolean)

class ProjectConfig(val projectId: String = "")

/**
 * [baseUrl] is the setting that points the host's requests at a server; none is set by default.
 */
class NetworkRequestConfig(var baseUrl: String? = null, val domainConfig: DomainConfig = DomainConfig())

class InitConfig(
    val appId: String,
    val projectConfig: ProjectConfig = ProjectConfig(),
    val networkRequestConfig: NetworkRequestConfig = NetworkRequestConfig()
)

class SdkInstance(val instanceMeta: InstanceMeta, val initConfig: InitConfig) {

    val logger = Logger()

    val taskHandler = TaskHandler("TaskHandler-${instanceMeta.instanceId}")

    /** Whether the SDK and the account are enabled. */
    @Volatile
    var isEnabled = true

    @Volatile
    var isDataTrackingOptedOut = false

    /** The unique id that the app set for its user, if any. */
    @Volatile
    var userUniqueId: String? = null

    @Volatile
    var userIdentities: Map<String, String>? = null
}

data class ModuleInfo(val name: String, val version: String, val isEnabled: Boolean)

data class AppMeta(val versionCode: Int)
