/*
 * Maps between org.json values and plain objects by reflecting over fields. readValue dispatches
 * on the target class, recursing into collections by their element type and into other classes
 * field by field. write does the reverse, emitting a JSONArray for a collection and a JSONObject
 * for a plain object. Both read field lists from fields(), which caches each class's list in a
 * shared map under a lock. ListType supplies the List<clazz> generic type that toList needs.
 */
package com.selraren.mobile.jmvclibrary.utils.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Field-based JSON mapping. The key is @JsonField's value or the field name; static, transient,
 * synthetic and @JsonTransparent fields are skipped. Handles strings, numbers, booleans, enums
 * (by name), nested objects and collections of them. A key missing from the JSON, or null, keeps
 * the field's default. Classes without a no-arg constructor are allocated without one.
 */
public final class JsonUtil {

    /**
     * Guarded by synchronizing on the map in fields(). Entries are only ever added, one per class
     * seen.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private JsonUtil() {
    }

    /**
     * null for a null object.
     */
    public static <T> T toObject(JSONObject json, Class<T> clazz) {
        if (json == null) return null;
        return clazz.cast(readValue(json, clazz, clazz));
    }

    /**
     * Never null: a null array gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(JSONArray array, Class<T> clazz) {
        if (array == null) return new ArrayList<>();
        // ListType lets elementType find clazz. ArrayList is assignable to List, so the result is
        // an ArrayList.
        return (List<T>) readValue(array, List.class, new ListType(clazz));
    }

    public static JSONArray toJSONArray(List<?> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object item : list) array.put(write(item));
        }
        return array;
    }

    // ---- reading ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Object raw, Class<?> type, Type genericType) {
        // Missing keys and JSON null both yield null, which callers treat as leaving the field as
        // it was.
        if (raw == null || raw == JSONObject.NULL) return null;
        if (type == String.class || type == CharSequence.class) return raw.toString();
        // Strings go through number(); for example, "12.7" parsed as a BigDecimal gives intValue
        // 12.
        if (type == int.class || type == Integer.class) return number(raw).intValue();
        if (type == long.class || type == Long.class) return number(raw).longValue();
        if (type == float.class || type == Float.class) return number(raw).floatValue();
        if (type == double.class || type == Double.class) return number(raw).doubleValue();
        if (type == short.class || type == Short.class) return number(raw).shortValue();
        if (type == byte.class || type == Byte.class) return number(raw).byteValue();
        if (type == boolean.class || type == Boolean.class) {
            // Text that equals "true" in any case, or is exactly "1", counts as true; for example,
            // the number 1 prints as "1". Anything else is false.
            return raw instanceof Boolean ? raw : "true".equalsIgnoreCase(raw.toString()) || "1".equals(raw.toString());
        }
        if (type == char.class || type == Character.class) {
            String s = raw.toString();
            // An empty string yields null, so the field keeps its value.
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            // A number is taken as an ordinal (2 selects the third constant); an out-of-range
            // number throws. Any other value is looked up by name.
            if (raw instanceof Number) return constants[((Number) raw).intValue()];
            return Enum.valueOf((Class<? extends Enum>) type, raw.toString());
        }
        // A raw value that already fits, such as a JSONObject for a JSONObject field, is returned
        // unchanged.
        if (type == Object.class || type.isInstance(raw)) return raw;
        if (Collection.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) raw;
            Type elementType = elementType(genericType);
            Collection<Object> collection = newCollection(type);
            for (int i = 0; i < array.length(); i++) {
                // Null elements are added as null, which keeps positions aligned with the array.
                collection.add(readValue(array.opt(i), rawClass(elementType), elementType));
            }
            return collection;
        }
        // Any remaining type is read as a nested object; a raw value that isn't a JSONObject
        // throws ClassCastException here.
        JSONObject json = (JSONObject) raw;
        Object instance = newInstance(type);
        try {
            for (Field field : fields(type)) {
                Object value = readValue(json.opt(key(field)), field.getType(), field.getGenericType());
                // Skipping nulls leaves the constructor's defaults in place, or zero/null for
                // instances allocated without a constructor.
                if (value != null) field.set(instance, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    private static Number number(Object raw) {
        if (raw instanceof Number) return (Number) raw;
        String s = raw.toString().trim();
        // Blank text counts as 0; text that isn't numeric makes BigDecimal throw
        // NumberFormatException.
        return s.isEmpty() ? 0 : new BigDecimal(s);
    }

    private static Type elementType(Type collectionType) {
        if (collectionType instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) collectionType).getActualTypeArguments()[0];
            // Wildcards use their upper bound: List<? extends Foo> reads its elements as Foo.
            if (arg instanceof WildcardType) arg = ((WildcardType) arg).getUpperBounds()[0];
            return arg;
        }
        // A raw collection gets Object elements, so its items stay as raw JSON values.
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> type) {
        // The checks run from the widest type down: List, Collection and Iterable get an
        // ArrayList, Set gets a LinkedHashSet that keeps JSON order, and concrete types are
        // constructed.
        if (type.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
        if (type.isAssignableFrom(LinkedHashSet.class)) return new LinkedHashSet<>();
        return (Collection<Object>) newInstance(type);
    }

    /**
     * By the no-arg constructor, else (Kotlin classes with required parameters) allocated
     * without running a constructor; every field read is then set from the JSON.
     */
    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            // Allows private no-arg constructors.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            try {
                // Unsafe.allocateInstance creates the object with every field zero or null and
                // runs no constructor or field initialiser.
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
                return allocate.invoke(theUnsafe.get(null), type);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create " + type.getName(), ex);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    // ---- writing ----

    private static Object write(Object value) {
        // In arrays, null becomes JSONObject.NULL so that positions are kept; null fields are left
        // out at 638.
        if (value == null) return JSONObject.NULL;
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Character || value instanceof CharSequence) return value.toString();
        // Enums are written by name, one of the two forms readValue accepts.
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) array.put(write(item));
            return array;
        }
        JSONObject json = new JSONObject();
        try {
            for (Field field : fields(value.getClass())) {
                Object fieldValue = field.get(value);
                if (fieldValue != null) json.put(key(field), write(fieldValue));
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException("cannot write " + value.getClass().getName(), e);
        }
        return json;
    }

    // ---- fields ----

    private static String key(Field field) {
        JsonField jsonField = field.getAnnotation(JsonField.class);
        // Fields that share a key all read the same value. When writing, the later field in the
        // list wins, which is the superclass field when a subclass field uses the same name.
        return jsonField != null ? jsonField.value() : field.getName();
    }

    private static List<Field> fields(Class<?> type) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(type);
            if (fields == null) {
                fields = new ArrayList<>();
                // The walk goes from the class up to its superclasses, stopping at Object or any
                // platform class, so fields inherited from platform types are never mapped.
                for (Class<?> c = type; c != null && c != Object.class && !isPlatform(c); c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                                || field.getName().contains("$") || field.isAnnotationPresent(JsonTransparent.class)) {
                            continue;
                        }
                        // Without this, get and set would throw IllegalAccessException on private
                        // fields.
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                // An empty list is cached too, so a class is scanned only once.
                FIELDS.put(type, fields);
            }
            return fields;
        }
    }

    private static boolean isPlatform(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("android.") || name.startsWith("androidx.")
                || name.startsWith("kotlin.");
    }

    /**
     * List&lt;clazz&gt;, for toList.
     */
    private static final class ListType implements ParameterizedType {
        private final Class<?> element;

        ListType(Class<?> element) {
            this.element = element;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{element};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
