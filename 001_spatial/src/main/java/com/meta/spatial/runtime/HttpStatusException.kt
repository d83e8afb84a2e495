/*
 * An IOException that carries the HTTP status code and puts it at the front of its message.
 */
package com.meta.spatial.runtime

import java.io.IOException

class HttpStatusException(val statusCode: Int, message: String) :
    IOException("HTTP $statusCode: $message")
