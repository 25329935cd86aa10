/*
 * Downloads remote media on a worker thread. Each URL is first rewritten through the configured
 * domain mapping. It is then opened as a stream, which is either decoded into a Bitmap or passed
 * to FileManager to be written under a directory and file path. Any thrown failure is logged
 * against the original URL and becomes a null result, so callers only need to check for null.
 */
package com.moengage.campaigns.core.internal.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.WorkerThread
import com.moengage.core.config.DomainConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.getUrlWithMappedDomain
import java.io.File
import java.io.InputStream
import java.net.URL

private const val TAG = "CAMPAIGNS_CORE_1.6.0_MediaUtils"

@WorkerThread
internal fun fetchBitmap(domainConfig: DomainConfig, url: String): Bitmap? {
    return try {
        Logger.print { "$TAG fetchBitmap(): actual url $url" }
        val mappedUrl = getUrlWithMappedDomain(domainConfig, url)
        Logger.print { "$TAG fetchBitmap(): mapped url $mappedUrl" }
        // The stream is closed after decoding; decodeStream yields null rather than throwing when
        // the bytes are not a decodable image.
        getInputStream(mappedUrl)?.use { BitmapFactory.decodeStream(it) }
    } catch (t: Throwable) {
        // Logs the unmapped URL, so the message shows what the caller asked for.
        Logger.print(Logger.ERROR, t) { "$TAG fetchBitmap(): Image download failed: $url" }
        null
    }
}

/**
 * Utility Method to download Asset from the network and save to file system.
 */
@WorkerThread
internal fun fetchAndSaveFile(
    context: Context,
    sdkInstance: SdkInstance,
    assetNetworkUrl: String,
    directoryName: String,
    filePath: String
): File? {
    return try {
        Logger.print { "$TAG fetchAndSaveFile(): actual url $assetNetworkUrl" }
        val mappedUrl = getUrlWithMappedDomain(
            sdkInstance.initConfig.networkRequestConfig.domainConfig,
            assetNetworkUrl
        )
        Logger.print { "$TAG fetchAndSaveFile(): mapped url $mappedUrl" }
        // The result is whatever saveFile returns, and the stream is closed once it finishes.
        getInputStream(mappedUrl)?.use { inputStream ->
            FileManager(context, sdkInstance).saveFile(directoryName, filePath, inputStream)
        }
    } catch (t: Throwable) {
        Logger.print(Logger.ERROR, t) { "$TAG fetchAndSaveFile(): asset download or saved failed: $assetNetworkUrl" }
        null
    }
}

/**
 * Malformed URLs and connection errors throw here; both callers catch them.
 */
internal fun getInputStream(url: String): InputStream? {
    return URL(url).openStream()
}
