/*
 * Lists the five kinds a Group can be; three are favorite kinds.
 */
package com.selnovan.player.ui

enum class GroupKind {
    COUNTRY, TYPE,
    FAV_CHANNELS,
    FAV_COUNTRY,
    FAV_CATEGORY,
}
