// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.model.meta

import android.net.Uri

/**
 * What the host hands on of the intent that opened the app.
 */
class IntentMetaData(val intentUri: Uri?)
