package com.calvodex.o365.server.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Objects serialized into one file of the cache space, each under an index; the heap holds only
 * where each object lies and the keys it was indexed by.
 */
public class IndexedDiskCache extends CacheSpace {

    private final RandomAccessFile objectFile;
    // index -> {offset, length} in objectFile
    private final TreeMap<Integer, long[]> positions = new TreeMap<>();
    private final HashMap<String, Integer> keyIndexes = new HashMap<>();
    private int nextIndex = 0;

    public IndexedDiskCache (String name, CacheConfiguration cacheConfiguration) throws IOException {
        super(name, cacheConfiguration);
        this.objectFile = new RandomAccessFile(directory.resolve("objects.dat").toFile(), "rw");
        this.objectFile.setLength(0);
    }

    public int getNextIndex () {
        return nextIndex++;
    }

    /** Writes the object to disk under the index; a later call for the same index replaces it. */
    public void setObject (int index, Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        long offset = objectFile.length();
        objectFile.seek(offset);
        objectFile.write(bytes.toByteArray());
        positions.put(index, new long[] {offset, bytes.size()});
    }

    /** Makes the object stored under the index findable by the key. */
    public void indexField (int index, String key) {
        keyIndexes.put(key, index);
    }

    /** The object indexed by the key, or null. */
    public Object get (String key) throws IOException, ClassNotFoundException {
        Integer index = keyIndexes.get(key);
        return index == null ? null : read(index);
    }

    public CacheReader getCacheReader () {
        return new CacheReader(this, positions.keySet().iterator());
    }

    Object read (int index) throws IOException, ClassNotFoundException {
        long[] position = positions.get(index);
        byte[] bytes = new byte[(int) position[1]];
        objectFile.seek(position[0]);
        objectFile.readFully(bytes);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return cacheConfiguration.valueClass.cast(in.readObject());
        }
    }

    @Override
    public void clearCacheSpace () throws IOException {
        objectFile.close();
        super.clearCacheSpace();
    }
}
