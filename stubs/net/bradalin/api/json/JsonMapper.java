// Part of the stand-in for the vendor's REST client: maps JSON (minimal-json) to the data classes' public fields and back.
package net.bradalin.api.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public final class JsonMapper {
    private JsonMapper() {
    }

    // The whole stream as JSON; null for an empty body.
    public static JsonValue parse(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) >= 0) {
            buf.write(b, 0, n);
        }
        String text = buf.toString(StandardCharsets.UTF_8.name()).trim();
        try {
            return text.isEmpty() ? null : Json.parse(text);
        } catch (RuntimeException e) {
            throw new JsonException("bad JSON", e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object read(JsonValue v, Type type) throws JsonException {
        Class<?> c = raw(type);
        if (v == null || v.isNull()) {
            if (c == boolean.class) return false;
            if (c == long.class) return 0L;
            if (c == int.class) return 0;
            return null;
        }
        try {
            if (c == String.class) return v.asString();
            if (c == Long.class || c == long.class) return v.asLong();
            if (c == Integer.class || c == int.class) return v.asInt();
            if (c == Double.class) return v.asDouble();
            if (c == Boolean.class || c == boolean.class) return v.asBoolean();
            if (c == Object.class) {
                if (v.isString()) return v.asString();
                if (v.isNumber()) return v.asDouble();
                if (v.isBoolean()) return v.asBoolean();
                if (v.isArray()) return read(v, List.class);
                return read(v, Map.class);
            }
            if (List.class.isAssignableFrom(c)) {
                Type t = arg(type, 0);
                List list = new ArrayList();
                for (JsonValue e : v.asArray()) {
                    list.add(read(e, t));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(c)) {
                Type t = arg(type instanceof ParameterizedType ? type : c.getGenericSuperclass(), 1);
                Map map = c.isInterface() ? new HashMap() : (Map) c.getDeclaredConstructor().newInstance();
                for (JsonObject.Member m : v.asObject()) {
                    map.put(m.getName(), read(m.getValue(), t));
                }
                return map;
            }
            Object o = c.getDeclaredConstructor().newInstance();
            JsonObject obj = v.asObject();
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.set(o, read(obj.get(f.getName()), f.getGenericType()));
                }
            }
            return o;
        } catch (JsonException e) {
            throw e;
        } catch (Exception e) {
            throw new JsonException("cannot read " + type + " from " + v, e);
        }
    }

    public static JsonValue write(Object o) {
        if (o == null) return Json.NULL;
        if (o instanceof String) return Json.value((String) o);
        if (o instanceof Boolean) return Json.value((Boolean) o);
        if (o instanceof Integer || o instanceof Long) return Json.value(((Number) o).longValue());
        if (o instanceof Number) return Json.value(((Number) o).doubleValue());
        if (o instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object e : (Collection<?>) o) {
                a.add(write(e));
            }
            return a;
        }
        JsonObject obj = new JsonObject();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                obj.add(String.valueOf(e.getKey()), write(e.getValue()));
            }
            return obj;
        }
        try {
            for (Field f : o.getClass().getFields()) {
                Object value = f.get(o);
                if (!Modifier.isStatic(f.getModifiers()) && value != null) {
                    obj.add(f.getName(), write(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    private static Class<?> raw(Type t) {
        return t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : (Class<?>) t;
    }

    private static Type arg(Type t, int i) {
        Type a = t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
        return a instanceof Class || a instanceof ParameterizedType ? a : Object.class;
    }
}
