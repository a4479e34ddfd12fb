/*
 * Holds a catalog's category list and channel list side by side; the getters return the same list
 * objects the constructor received.
 */
package com.selnovan.engine;

import java.util.List;

public final class SortedCatalog {
    private final List<SortedCategory> categories;
    private final List<SortedChannel> channels;

    public SortedCatalog(List<SortedCategory> categories, List<SortedChannel> channels) {
        this.categories = categories;
        this.channels = channels;
    }

    public final List<SortedCategory> getCategories() {
        return this.categories;
    }

    public final List<SortedChannel> getChannels() {
        return this.channels;
    }
}
