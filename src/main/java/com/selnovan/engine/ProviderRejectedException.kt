package com.selnovan.engine

import java.io.IOException

/**
 * Negativa explícita del servidor del proveedor, con el código HTTP recibido.
 * Distinta de un fallo de red, que se propaga como [java.io.IOException] normal.
 */
class ProviderRejectedException(val httpCode: Int, message: String) : IOException(message)
