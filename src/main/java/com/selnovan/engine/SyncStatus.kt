/*
 * Defines a two-value status: OK, or a rejected (wrong) passphrase.
 */
package com.selnovan.engine

enum class SyncStatus { OK, WRONG_PASSPHRASE }
