/*
 * Singleton that reads and writes a TrendingFile as a file, using one shared json instance and
 * TrendingFile's serializer for both directions.
 */
package com.selnovan.engine;

import java.io.File;
import java.io.IOException;

import kotlinx.serialization.KSerializer;

import unnamed.ac0;
import unnamed.ft3;
import unnamed.py0;
import unnamed.s04;
import unnamed.um1;
import unnamed.z11;
import unnamed.zm1;

public final class TrendingStore {

    public static final TrendingStore INSTANCE = new TrendingStore();

    /**
     * Created once when the class loads and shared by load and save.
     */
    private static final um1 json = z11.b(new ft3((byte) 7));

    private TrendingStore() {
    }

    public static s04 a(zm1 builder) {
        return json$lambda$0(builder);
    }

    private static final s04 json$lambda$0(zm1 builder) {
        builder.getClass();
        builder.c = true;
        builder.g = true;
        builder.a = true;
        return s04.a;
    }

    // Returns null when the file cannot be read or parsed.
    public final TrendingFile load(File file) {
        file.getClass();
        try {
            // Reads the file with py0.d and decodes it with json.b. Any Throwable becomes a null
            // return, so callers must check for null.
            return (TrendingFile) json.b(py0.d(file), (KSerializer) TrendingFile.Companion.serializer());
        } catch (Throwable e) {
            return null;
        }
    }

    public final void save(File file, TrendingFile trendingFile) throws IOException {
        file.getClass();
        trendingFile.getClass();
        // Write to a temporary file first, then move it into place.
        File tempFile = new File(ac0.m(file.getPath(), ".tmp"));
        // If encoding or writing throws here, the method exits before the delete and rename, so
        // any existing file is left as it was.
        py0.e(tempFile, json.c((KSerializer) TrendingFile.Companion.serializer(), trendingFile));
        if (file.exists()) {
            file.delete();
        }
        tempFile.renameTo(file);
    }
}
