/*
 * Resolution classes with display labels; 8K/4K share rank 0, 1440p/1080p rank 1.
 */
package com.selnovan.engine

enum class ActualClass(val label: String, val rank: Int) {
    K8("8K", 0),
    K4("4K", 0),
    QHD("1440p", 1),
    FHD("1080p", 1),
    HD("720p", 2),
    SD("SD", 3),
}
