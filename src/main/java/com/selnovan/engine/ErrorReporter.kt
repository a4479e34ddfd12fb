package com.selnovan.engine

/** Where the engine reports a problem it recovers from (shown in the system log as a warning). */
object ErrorReporter {
    fun report(message: String) = System.err.println("Selnovan: $message")
}
