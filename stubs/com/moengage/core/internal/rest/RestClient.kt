// Stand-in for the SDK core (the host), not part of this module: an HTTP client on
// HttpURLConnection that sends a request's method, headers and JSON body.
package com.moengage.core.internal.rest

import android.net.Uri
import com.moengage.core.internal.model.SdkInstance
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonObject

sealed interface NetworkResponse

class ResponseSuccess(val data: String) : NetworkResponse

class ResponseFailure(val errorCode: Int, val errorMessage: String) : NetworkResponse

enum class RequestType { POST }

class Request(val uri: Uri, val requestType: RequestType, val headers: Map<String, String>, val body: JsonObject?)

class RequestBuilder(private val uri: Uri, private val requestType: RequestType) {

    private val headers = LinkedHashMap<String, String>()

    private var body: JsonObject? = null

    fun addHeaders(headers: Map<String, String>): RequestBuilder = apply { this.headers.putAll(headers) }

    fun addBody(body: JsonObject): RequestBuilder = apply { this.body = body }

    fun build(): Request = Request(uri, requestType, headers, body)
}

class RestClient(private val requestBuilder: Request, private val sdkInstance: SdkInstance) {

    /**
     * Success for a 2xx status, else a failure with the status code. A connection error is thrown.
     */
    fun executeRequest(): NetworkResponse {
        val connection = URL(requestBuilder.uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = requestBuilder.requestType.name
            requestBuilder.headers.forEach(connection::setRequestProperty)
            requestBuilder.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status in 200..299) return ResponseSuccess(connection.inputStream.bufferedReader().use { it.readText() })
            return ResponseFailure(status, connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }
}
