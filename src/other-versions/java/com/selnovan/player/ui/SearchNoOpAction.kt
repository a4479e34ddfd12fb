/*
 * Shared action that does nothing, passed where a tile needs a callback.
 */
package com.selnovan.player.ui

internal val SearchNoOpAction: () -> Unit = {}
