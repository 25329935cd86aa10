// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.rest.interceptor

/**
 * Something that changes a request before it is sent; the stand-in has none.
 */
interface InterceptorRequestHandler
