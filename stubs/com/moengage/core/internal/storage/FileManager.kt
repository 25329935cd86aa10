// Stand-in for the SDK core (the host), not part of this module: files under the app's files folder
// and key-value preferences on SharedPreferences.
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import java.io.File
import java.io.InputStream

class FileManager(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * Writes [inputStream] to [fileName] in the instance's folder [directoryName] and returns the file.
     */
    fun saveFile(directoryName: String, fileName: String, inputStream: InputStream): File? {
        val directory = File(context.filesDir, "moengage/${sdkInstance.instanceMeta.instanceId}/$directoryName")
        directory.mkdirs()
        val file = File(directory, fileName)
        file.outputStream().use { inputStream.copyTo(it) }
        return file
    }
}

class PreferenceStore(context: Context, name: String) {

    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun removeKey(key: String) = preferences.edit().remove(key).apply()
}
