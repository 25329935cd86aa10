/*
 * Wraps the campaign info string in a value class, usually held at runtime as the bare String.
 */
package com.moengage.campaigns.core.internal.model.ulink

@JvmInline
internal value class UniversalLinkParams(val campaignInfo: String)
