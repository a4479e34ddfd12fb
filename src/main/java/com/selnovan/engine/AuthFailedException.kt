/*
 * Declares an Exception subclass whose only data is the message given to its constructor.
 */
package com.selnovan.engine

class AuthFailedException(message: String) : Exception(message)
