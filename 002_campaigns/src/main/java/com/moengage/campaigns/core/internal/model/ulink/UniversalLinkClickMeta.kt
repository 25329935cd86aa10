package com.moengage.campaigns.core.internal.model.ulink

/**
 * Wrapper model that holds the data of a universal link click.
 */
internal data class UniversalLinkClickMeta(
    val id: Int = -1,
    /**
     * The MOEQ info/payload of the click.
     */
    val campaignInfo: String,
    /**
     * The timestamp of the click.
     */
    val clickTimestamp: Long,
    /**
     * The debug meta data of the click, if any.
     */
    val debugMeta: UniversalLinkClickDebugMetaData?,
    /**
     * Additional meta data of the click.
     */
    val metaData: UniversalLinkClickMetaData,
)
