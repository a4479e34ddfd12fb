package com.selnovan.engine

/** A single country or region. */
data class Country(
  val code: String,
  val name: String,
  val iso2: String? = null,
  val isRegion: Boolean = false,
  val known: Boolean = true,
)
