/*
 * Keeps a static list of registered files, which a shutdown hook deletes quietly. The hook is
 * installed when the class is first initialized. add and deleteAll share the class lock, and
 * registered files stay in the list until the JVM exits.
 */
package com.emc.common.dctm.contents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Temporary files handed to callers are registered here and deleted when the JVM exits.
 */
public final class D2FileCleaningTracker {
    private static final List<File> s_files = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(D2FileCleaningTracker::deleteAll));
    }

    private D2FileCleaningTracker() {
    }

    public static synchronized void add(File file) {
        // Null is ignored, and a file registered twice is simply deleted twice.
        if (file != null) s_files.add(file);
    }

    private static synchronized void deleteAll() {
        for (File file : s_files) {
            FileUtils.deleteQuietly(file);
        }
        s_files.clear();
    }
}
