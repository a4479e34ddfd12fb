/*
 * An IOException subtype that carries only a message.
 */
package com.selnovan.engine

import java.io.IOException

class CloudAuthException(message: String) : IOException(message)
