/*
 * Helpers for slash-separated path strings that work only on the text, never touching the
 * filesystem. split breaks a path into non-empty segments, join rebuilds an absolute path from
 * them, and parent combines the two. Other helpers take the last segment, or split a name at its
 * last dot into base name and extension.
 */
package net.bradalin.android.foundation.util;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {
    /**
     * Example: "/a//b" gives ["a", "b"], because empty segments from leading or doubled slashes
     * are dropped. "/" splits to an empty array and "abc" to one element, so both are returned
     * whole as a single entry.
     */
    public static ArrayList<String> split(String path) {
        String[] parts = path.split("/");
        ArrayList<String> results = new ArrayList<>();

        if (parts.length <= 1) {
            results.add(path);
        } else {
            for (String part : parts) {
                if (part.length() > 0) {
                    results.add(part);
                }
            }
        }

        return results;
    }

    /**
     * Each part is prefixed with "/", so the result is absolute. An empty list gives "".
     */
    public static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append("/").append(part);
        }
        return sb.toString();
    }

    /**
     * Example: "/a/b/c" splits to three parts and rejoins the first two as "/a/b". A path with one
     * segment, or just "/", gives "/".
     */
    public static String parent(String path) {
        ArrayList<String> parts = split(path);

        if (parts.size() <= 1) {
            return "/";
        } else {
            return join(parts.subList(0, parts.size() - 1));
        }
    }

    /**
     * A slash is inserted only when neither side supplies one: "a" + "b" gives "a/b", and "a/" +
     * "b" gives "a/b".
     */
    public static String join(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        if (!a.endsWith("/") && !b.startsWith("/")) {
            sb.append('/');
        }
        sb.append(b);
        return sb.toString();
    }

    /**
     * String.split drops trailing empty strings, so "a/b/" gives "b", and "/" yields no parts and
     * returns "/".
     */
    public static String last(String path) {
        String[] parts = path.split("/");
        if (parts.length > 0) {
            return parts[parts.length - 1];
        }
        return "/";
    }

    /**
     * Example: "archive.tar.gz" gives "gz", without the dot and with its case kept. A name with no
     * dot gives "".
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf(".");
        if (dot >= 0) {
            return name.substring(dot + 1);
        } else {
            return "";
        }
    }

    /**
     * Example: "a.tar.gz" gives "a.tar", ".hidden" gives "", and "README" is returned unchanged.
     */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf(".");
        if (dot < 0) {
            return name;
        } else if (dot == 0) {
            return "";
        } else {
            return name.substring(0, dot);
        }
    }
}
