package com.emc.d2.api.utils;

import java.io.File;

/**
 * Static string helpers for paths that may use either '/' or '\' as separator.
 */
public class PathUtils {
    public static final String UNNAMED_FILE = "UNNAMED-FILE";
    public static final String ILLEGAL_FILENAME_CHARS = "*?<>|:/\\'\"";
    private PathUtils() { }    // Prevent instantiation
    
    /**
     * Null or empty is not relative. Drive letters are only detected in paths of at least 4
     * characters, such as "C:/x". Any other path without a leading separator counts as relative.
     */
    public static boolean isRelativePath(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        if (path.startsWith("/") || path.startsWith("\\")) {
            return false;
        }
        if (path.startsWith("./") || path.startsWith("../") || path.startsWith(".\\") || path.startsWith("..\\")) {
            return true;
        }
        if (path.length() > 3) {
            if (path.charAt(1) == ':') {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns the path up to its last separator, ignoring one trailing separator. For example,
     * "/a/b/" gives "/a", or "/a/" when including the separator. A separator at index 0 is never
     * used, so "/a" and "a" both give null.
     */
    public static String getParentPath(String path, boolean includingPathSeparator) {
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        int p = path.length()-1;
        
        // Skip the last path separator, if any
        //
        if (path.charAt(p) == '/' || path.charAt(p) == '\\') {
            p--;
        }
        while (p > 0) {
            if (path.charAt(p) == '/' || path.charAt(p) == '\\') {
                break;
            }
            p--;
        }
        if (p > 0) {
            return(includingPathSeparator)
                    ? path.substring(0, p+1) : path.substring(0, p);
        }
        return null;
    }
    /**
     * For example, "/a/b" gives "/a" and "../x" gives "..". A path with no further separator is
     * returned whole.
     */
    public static String getFirstPathElement(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        // We always skip the first character : in case relative path
        // goes up one level, the first path element would be "..".
        //
        for (int i=1; i<path.length(); i++) {
            if (path.charAt(i) == '/' || path.charAt(i) == '\\') {
                return path.substring(0, i);
            }
        }
        // No more path element in path
        return path;
    }
    /**
     * Trailing separators are dropped recursively, so "/a/b//" gives "b". "/" ends up as an empty
     * string and gives null.
     */
    public static String getLastPathElement(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        int last = path.length()-1;
        if ((path.charAt(last) == '/') || (path.charAt(last) == '\\')) {
            // Last path elemment is empty
            return(PathUtils.getLastPathElement(path.substring(0, last)));
        }
        int first = last;
        while (first > 0) {
            if (path.charAt(first-1) == '/') {
                break;
            }
            if (path.charAt(first-1) == '\\') {
                break;
            }
            first--;
        }
        return path.substring(first, last+1);
    }
    /**
     * Counts separators after the first character. "/a/b" is 1 and "a/b/c" is 2. A trailing
     * separator adds one, so "/a/b/" is 2.
     */
    public static int getPathLevel(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return 0;
        }
        int level = 0;
        // We always skip the first character : in case relative path
        // goes up one level, the first path element would be "..".
        //
        for (int i=1; i<path.length(); i++) {
            if (path.charAt(i) == '/' || path.charAt(i) == '\\') {
                level++;
            }
        }
        return level;
    }
    /**
     * elementNumber is 0-based, and the first character is never part of an element. So for
     * "/a/b", element 0 is "a", 1 is "b" and 2 gives null.
     */
    public static String getPathElement(String path, int elementNumber) {
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        int level = 0;
        // We always skip the first character : in case relative path
        // goes up one level, the first path element would be "..".
        //
        int start = 1;
        for (int i=1; i<=path.length(); i++) {
            // Reaching the end of the string closes the last element, as a separator would.
            if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\') {
                level++;
                if (level > elementNumber) {
                    return path.substring(start, i);
                }
                start = i+1;
            }
        }
        // The path element was not found
        return null;
    }
    /**
     * Drops each "{...}" block that directly follows a '/', so "/a/{t}b" gives "/a/b". A '{'
     * anywhere else is kept. An unclosed block drops the rest of the path.
     */
    public static String removeFolderTypeIndicatorsFromPath(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // The first character is copied unchanged, since the check looks at the previous
        // character.
        sb.append(path.charAt(0));
        boolean isFolderTypeIndicator = false;
        for (int i=1; i<path.length(); i++) {
            char c = path.charAt(i);
            if (c == '{' && path.charAt(i-1) == '/') {
                isFolderTypeIndicator = true;
            } else if (isFolderTypeIndicator && c == '}') {
                isFolderTypeIndicator = false;
            } else if (!isFolderTypeIndicator) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Absolute paths, including null, come back unchanged. For relative paths, an empty root gives
     * null. Leading "./" and "../" are consumed one at a time, and each "../" moves the root to
     * its parent.
     */
    public static String getAbsoluteFilePath(String path, String rootFolderPath) {
        if (!isRelativePath(path)) {
            return path;
        }
        if (rootFolderPath == null || rootFolderPath.length() == 0) {
            return null;
        }
        if (path.equals(".")) {
            return rootFolderPath;
        }
        if (path.startsWith("./") || path.startsWith(".\\")) {
            return getAbsoluteFilePath(path.substring(2, path.length()), rootFolderPath);
        }
        if (path.startsWith("../") || path.startsWith("..\\")) {
            // For example, "../x" against "/a/b" continues with root "/a/" and returns "/a/x".
            // Once the root has no parent, the result is null.
            return getAbsoluteFilePath(path.substring(3, path.length()), PathUtils.getParentPath(rootFolderPath, true));
        }
        if (rootFolderPath.endsWith("/") || rootFolderPath.endsWith("\\")) {
            return rootFolderPath + path;
        }
        return rootFolderPath + "/" + path;
    }
    /**
     * The dot prefix is only added at the top level; the recursive calls pass false.
     */
    public static String getRelativePath(String path, String basePath, boolean includingDotPrefix) {
        if (StringUtils.isNullOrEmpty(path) || StringUtils.isNullOrEmpty(basePath)) {
            return null;
        }
        if (path.equals(basePath)) {
            return(includingDotPrefix) ? "./" : "";
        }
        if (path.startsWith(basePath) && (basePath.endsWith("/") || basePath.endsWith("\\")
                || path.charAt(basePath.length()) == '/' || path.charAt(basePath.length()) == '\\')) {
            String subPath = path.substring(basePath.length(), path.length());
            if (subPath.startsWith("/") || subPath.startsWith("\\")) {
                subPath = subPath.substring(1, subPath.length());
            }
            return(includingDotPrefix) ? "./"+subPath : subPath;
        }
        // When path is not under basePath, this retries against the parent of basePath and
        // prefixes "../". For example, "/a/c" relative to "/a/b" gives "../c". The result is null
        // once basePath runs out of parents.
        String superPath = getRelativePath(path, getParentPath(basePath, false), false);
        return(superPath != null) ? "../"+superPath : null;
    }
    
    /**
     * Returns the temporary folder's path in the current system
     * @param includingPathSeparator
     * @return The temporary folder path, as returned by the System class normally
     */
    public static String getTempFolderPath(boolean includingPathSeparator) {
        // The property may be unset, in which case null is returned.
        String path = System.getProperty("java.io.tmpdir");
        if (!StringUtils.isNullOrEmpty(path)) {
            boolean endsWithSlash = (path.endsWith("/") || path.endsWith("\\"));
            if (endsWithSlash && !includingPathSeparator) {
                return path.substring(0, path.length()-1);
            } else if (!endsWithSlash && includingPathSeparator) {
                // Appends the platform separator, not '/'.
                return path + System.getProperty("file.separator");
            }
        }
        return path;        
    }
    /**
     * Validate the temporary directory, default or provided as argument, and is writeable
     * @param tempFolderPath
     * @return The validated temporary folder
     * @throws IllegalArgumentException
     */
    public static String getTempFolderValidated(String tempFolderPath) throws IllegalArgumentException {
        // The path is normalized to forward slashes without a trailing slash. Existence, directory
        // type and write access are then checked in that order, each with its own message.
        if (StringUtils.isNullOrEmpty(tempFolderPath)) {
            tempFolderPath = PathUtils.normalizedPath(PathUtils.getTempFolderPath(false));
        }
        else {
            tempFolderPath = PathUtils.normalizedPath(tempFolderPath);
        }
        File tempDir = new File(tempFolderPath);      
        if(!tempDir.exists()) {
            throw new IllegalArgumentException("The temporary working directory is invalid: \"" + tempFolderPath + "\": directory not found.");
        }
        if(!tempDir.isDirectory()) {
            throw new IllegalArgumentException("The temporary working directory is invalid: \"" + tempFolderPath + "\": not a directory.");
        }
        if(!tempDir.canWrite()) {
            throw new IllegalArgumentException("The temporary working directory is invalid: \"" + tempFolderPath + "\": directory is read-only.");
        }
        return(tempFolderPath);    
    }  
    
    /**
     * Returns a normalized path from a native path string, basically replacing
     * backslashes by forward slashes if necessary, and removing the trailing slash if present.
     * @param path
     * @return The normalized path
     */
    public static String normalizedPath(String path) {
        if ((path == null) || (path.length() == 0))
            return(null);
        // Only one trailing separator is removed. "C:\tmp\" gives "C:/tmp", and "/" gives an empty
        // string.
        String javaPath = path.replace("\\", "/"); 
        if ((javaPath != null) && (javaPath.endsWith("/"))) {
            javaPath = javaPath.substring(0, javaPath.length()-1);
        }
        return(javaPath);
    }
    
    /**
     * Returns the path with all leading occurences of "../" and/or "./" removed 
     * @param path
     * @return The relative path without leading "./" or "../"
     */
    public static String stripOffRelativePathPrefixes(String path) {
        // Only the forward-slash forms are stripped. "../../a" gives "a", while "..\a" is returned
        // unchanged. Null stays null.
        while (path != null) {
            if (path.startsWith("../")) {
                path = path.substring(3, path.length());
            }
            else if (path.startsWith("./")) {
                path = path.substring(2, path.length());
            }
            else {
                return(path);
            }
        }
        return(path);
    }
    
    /**
     * Returns a sanitized version of the input string, which may be used as a filename.
     * It replaces illegal characters like / \ * ? < > | : ' " with "_",
     * keeping only characters in the range 0x20->0x7A.
     * @param filename
     * @return The sanitized filename (sort of).
     */
    public static String sanitize(String filename) {
        // Blank or null names give UNNAMED_FILE.
        if (filename == null || filename.trim().length() == 0) {
            return(UNNAMED_FILE);
        }
        String sample = filename.trim();
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<sample.length(); i++) {
            char c = sample.charAt(i);
            // Anything outside 0x20 to 'z' also becomes '_', including '{', '|', '}', '~' and all
            // non-ASCII characters. The trimmed length is kept, so " a:b é " gives "a_b _".
            if (c < 0x20 || c > 'z' || (ILLEGAL_FILENAME_CHARS.indexOf(c) >= 0) ) {
                sb.append('_');
            }
            else {
                sb.append(c);
            }
        }
        return(sb.toString());
    }
}
