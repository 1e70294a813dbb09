// Stand-in for the vendor's net.bradalin.api.util.U: compares two results by value (equals, else their JSON form).
package net.bradalin.api.util;

import net.bradalin.api.json.JsonMapper;

public final class U {
    private U() {
    }

    public static boolean safeEq(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        return a.equals(b) || JsonMapper.write(a).equals(JsonMapper.write(b));
    }
}
