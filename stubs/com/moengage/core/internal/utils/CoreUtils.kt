// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.utils

import android.content.Context
import android.net.Uri
import com.moengage.core.config.DomainConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The version of this stand-in host.
 */
private const val SDK_VERSION = 1

object CoreUtils {

    fun getSdkVersion(): Int = SDK_VERSION

    fun getRequestId(): String = UUID.randomUUID().toString()
}

@JvmField
val defaultJsonSerializer = Json { ignoreUnknownKeys = true }

fun getDefaultJsonSerializer(): Json = defaultJsonSerializer

fun currentMillis(): Long = System.currentTimeMillis()

fun getBaseRequest(context: Context, sdkInstance: SdkInstance): BaseRequest = BaseRequest(networkDataEncryptionKey = null)

/**
 * A builder for [baseUrl]. The stand-in neither encrypts nor intercepts, so the key and handlers go unused.
 */
fun getBaseRequestBuilder(
    baseUrl: Uri,
    requestType: RequestType,
    sdkInstance: SdkInstance,
    networkDataEncryptionKey: String?,
    interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
    shouldAuthenticateRequest: Boolean
): RequestBuilder = RequestBuilder(baseUrl, requestType)

/**
 * The instance's base-URL setting; with none set, building a request fails.
 */
fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder =
    Uri.parse(checkNotNull(sdkInstance.initConfig.networkRequestConfig.baseUrl) { "no base url set" }).buildUpon()

/**
 * [url] with its host replaced as [domainConfig] maps it, or unchanged.
 */
fun getUrlWithMappedDomain(domainConfig: DomainConfig, url: String): String {
    val uri = Uri.parse(url)
    val mappedDomain = domainConfig.domainMapping[uri.encodedAuthority] ?: return url
    return uri.buildUpon().encodedAuthority(mappedDomain).build().toString()
}
