// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.config

/**
 * Maps a url's host (authority) to the one that requests are to go to instead.
 */
class DomainConfig(val domainMapping: Map<String, String> = emptyMap())
