package com.selnovan.player

/** Orders default providers before the others. */
internal class DefaultFirstComparator<T> : Comparator<com.selnovan.engine.ProviderConfig> {
    /**
     * Arguments are swapped so true sorts before false; ties compare equal.
     */
    override fun compare(a: com.selnovan.engine.ProviderConfig, b: com.selnovan.engine.ProviderConfig): Int =
        compareValues(b.isDefault, a.isDefault)
}
