/*
 * Finds class names in three ways: the simple name of a class, the package part of a name, and the
 * calling class read from the current stack trace. The search method gathers root folders and jars
 * from the interface's own code source and from java.class.path. It scans each root for files with
 * the wanted simple name: folders through the recursive collect helper, jars through their
 * entries. It then loads each candidate without initializing it and keeps only those assignable to
 * the interface.
 */
package com.emc.common.java.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class name helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * The simple name: com.x.D2Method gives "D2Method".
     */
    public static String getBaseClassName(final Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * The simple name of the calling class.
     */
    public static String getBaseClassName() {
        final String name = getClassName();
        // lastIndexOf gives -1 when there is no dot, so the +1 starts at 0 and the whole name is
        // kept.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * The fully qualified name of the calling class.
     */
    public static String getClassName() {
        // The first frame is this method, and getBaseClassName may sit above it, so every
        // ClassUtil frame is skipped and the first other class is the caller.
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        for (final StackTraceElement element : stack) {
            if (!element.getClassName().equals(ClassUtil.class.getName())) {
                return element.getClassName();
            }
        }
        return ClassUtil.class.getName();
    }

    public static String getPackageName(final Class<?> clazz) {
        return getPackageName(clazz.getName());
    }

    /**
     * "com.x.Y" gives "com.x"; a name without a package gives "".
     */
    public static String getPackageName(final String className) {
        final int pos = className.lastIndexOf('.');
        return pos < 0 ? "" : className.substring(0, pos);
    }

    /**
     * Names of the classes called simpleName that implement the interface, found in the class
     * path entry of the interface and in java.class.path.
     */
    public static Set<String> searchClassesByNameAndInterface(final String simpleName, final Class<?> iface) {
        // A LinkedHashSet keeps root order and drops a root found both as the code source and on
        // java.class.path.
        final Set<File> roots = new LinkedHashSet<File>();
        final CodeSource source = iface.getProtectionDomain().getCodeSource();
        if (source != null && source.getLocation() != null) {
            try {
                roots.add(new File(source.getLocation().toURI()));
            } catch (final URISyntaxException e) {
                // skipped
            }
        }
        // An empty property splits into one empty string, and doubled separators also give empty
        // parts; the length check skips both.
        for (final String path : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (path.length() > 0) {
                roots.add(new File(path));
            }
        }
        // A TreeSet sorts the candidates and merges a class found in several roots, so the result
        // comes out in alphabetical order.
        final Set<String> candidates = new TreeSet<String>();
        final String fileName = simpleName + ".class";
        for (final File root : roots) {
            if (root.isDirectory()) {
                collect(root, "", fileName, candidates);
            } else if (root.isFile() && root.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root)) {
                    for (final Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        final String name = e.nextElement().getName();
                        // The slash check matches only whole file names: "com/x/D2Method.class"
                        // matches for D2Method, "com/x/MyD2Method.class" does not.
                        if (name.equals(fileName) || name.endsWith("/" + fileName)) {
                            // 6 is the length of ".class": "com/x/D2Method.class" gives
                            // "com.x.D2Method".
                            candidates.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                } catch (final IOException e) {
                    // unreadable jar, skipped
                }
            }
        }
        final Set<String> result = new LinkedHashSet<String>();
        for (final String name : candidates) {
            try {
                // initialize=false loads the class through the interface's loader without running
                // its static initializers; LinkageError covers classes whose dependencies cannot
                // be loaded.
                if (iface.isAssignableFrom(Class.forName(name, false, iface.getClassLoader()))) {
                    result.add(name);
                }
            } catch (final ClassNotFoundException | LinkageError e) {
                // not loadable, skipped
            }
        }
        return result;
    }

    private static void collect(final File dir, final String prefix, final String fileName, final Set<String> result) {
        final File[] files = dir.listFiles();
        // listFiles gives null for an unreadable folder or an I/O error.
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                // prefix is the dotted package path, so each sub-folder adds its name and a dot.
                collect(file, prefix + file.getName() + ".", fileName, result);
            } else if (file.getName().equals(fileName)) {
                result.add(prefix + fileName.substring(0, fileName.length() - 6));
            }
        }
    }
}
