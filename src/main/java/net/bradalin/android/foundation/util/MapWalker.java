/*
 * Reads a value out of nested string-keyed maps by a slash-separated path, returning null rather
 * than throwing when anything does not fit.
 */
package net.bradalin.android.foundation.util;

import java.util.Map;

public class MapWalker {

    private MapWalker() {
    }

    public static <A> A get(Map<String, Object> data, String path, Class<A> clazz) {
        Object parent = data;
        try {
            // Example: "a/b" on {a: {b: 5}} with Integer.class gives 5. A missing key yields null,
            // and the next step then stops because null is not a Map.
            for (String part: path.split("/")) {
                if (!(parent instanceof Map)) {
                    return null;
                }

                parent = ((Map<String, Object>) parent).get(part);
            }

            // A value of the wrong type gives null instead of a ClassCastException.
            if (clazz.isInstance(parent)) {
                return (A) parent;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
