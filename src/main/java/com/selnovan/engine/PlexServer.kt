/*
 * Pairs a server's name with its URI in one immutable value.
 */
package com.selnovan.engine

data class PlexServer(val name: String, val uri: String)
