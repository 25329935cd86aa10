/*
 * Converts universal-link click records between the stored entity form and the in-memory model.
 * The entity keeps the debug and meta data as JSON strings, which are decoded and encoded with the
 * default serializer. The id, campaign info and click timestamp are copied across as they are.
 */
package com.moengage.campaigns.core.internal.repository.util

import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import kotlinx.serialization.builtins.nullable

internal class ModelMapper {

    /**
     * The meta string has no blank check, so it must hold valid JSON for
     * UniversalLinkClickMetaData, or decodeFromString throws and the exception reaches the caller.
     */
    fun universalClickMetaEntityToClickMeta(clickMetaEntity: UniversalLinkClickMetaEntity): UniversalLinkClickMeta {
        return UniversalLinkClickMeta(
            id = clickMetaEntity.id,
            campaignInfo = clickMetaEntity.campaignInfo,
            clickTimestamp = clickMetaEntity.clickTimestamp,
            debugMeta = if (clickMetaEntity.debugMeta.isNotBlank()) {
                // A blank debug string is read as no debug data, which matches how the reverse
                // mapper below stores a null value.
                getDefaultJsonSerializer().decodeFromString(
                    UniversalLinkClickDebugMetaData.serializer(),
                    clickMetaEntity.debugMeta
                )
            } else null,
            metaData = getDefaultJsonSerializer().decodeFromString(
                UniversalLinkClickMetaData.serializer(),
                clickMetaEntity.meta
            )
        )
    }

    /**
     * A null debugMeta is stored as an empty string, and the mapper above reads that back as null.
     * Meta is always encoded.
     */
    fun universalClickMetaToMetaEntity(clickMeta: UniversalLinkClickMeta): UniversalLinkClickMetaEntity {
        return UniversalLinkClickMetaEntity(
            id = clickMeta.id,
            campaignInfo = clickMeta.campaignInfo,
            clickTimestamp = clickMeta.clickTimestamp,
            debugMeta = clickMeta.debugMeta?.let {
                getDefaultJsonSerializer().encodeToString(
                    UniversalLinkClickDebugMetaData.serializer().nullable,
                    it
                )
            } ?: "",
            meta = getDefaultJsonSerializer().encodeToString(
                UniversalLinkClickMetaData.serializer(),
                clickMeta.metaData
            )

        )
    }
}
