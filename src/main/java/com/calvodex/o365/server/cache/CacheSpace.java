package com.calvodex.o365.server.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * A named space on disk, a folder of that name under the temporary directory, that holds the
 * files of one cache.
 */
public class CacheSpace {

    protected final Path directory;
    protected final CacheConfiguration cacheConfiguration;

    protected CacheSpace (String name, CacheConfiguration cacheConfiguration) throws IOException {
        this.directory = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), name));
        this.cacheConfiguration = cacheConfiguration;
    }

    public static CacheConfiguration newCacheConfiguration () {
        return new CacheConfiguration();
    }

    /** Deletes the files of this space and its folder. */
    public void clearCacheSpace () throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        Files.deleteIfExists(directory);
    }

    public static class CacheConfiguration {

        Class<?> keyClass;
        Class<?> valueClass;

        public CacheConfiguration setKeyClass (Class<?> keyClass) {
            this.keyClass = keyClass;
            return this;
        }

        public CacheConfiguration setValueClass (Class<?> valueClass) {
            this.valueClass = valueClass;
            return this;
        }
    }
}
