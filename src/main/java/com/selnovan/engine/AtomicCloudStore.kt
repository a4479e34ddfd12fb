/*
 * Adds to CloudStore a revision number and a commit of written and deleted files against a base
 * revision.
 */
package com.selnovan.engine

interface AtomicCloudStore : CloudStore {
    fun revision(): Long?
    fun commit(baseRevision: Long, files: Map<String, ByteArray>, deleted: List<String> = emptyList()): Long?
}
