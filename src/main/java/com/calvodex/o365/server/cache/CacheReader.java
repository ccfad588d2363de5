/*
 * Walks an IndexedDiskCache's indexes in the order the given iterator yields them, reading and
 * deserializing each object from disk only when next() asks for it.
 */
package com.calvodex.o365.server.cache;

import java.io.IOException;
import java.util.Iterator;

/** Reads the objects of an IndexedDiskCache in index order. */
public class CacheReader {

    private final IndexedDiskCache cache;
    private final Iterator<Integer> indexes;

    /**
     * Package-private: readers come from IndexedDiskCache.getCacheReader.
     */
    CacheReader (IndexedDiskCache cache, Iterator<Integer> indexes) {
        this.cache = cache;
        this.indexes = indexes;
    }

    public boolean hasNext () {
        return indexes.hasNext();
    }

    public Object next () throws IOException, ClassNotFoundException {
        return cache.read(indexes.next());
    }
}
