/*
 * Gives every index a null content type; an index outside items still throws.
 */
package com.selnovan.player.ui

class SearchIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
