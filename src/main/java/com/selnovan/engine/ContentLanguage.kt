package com.selnovan.engine

/** A language that can be filtered on, with its display label and associated country codes. */
data class ContentLanguage(val key: String, val label: String, val countries: List<String>)
