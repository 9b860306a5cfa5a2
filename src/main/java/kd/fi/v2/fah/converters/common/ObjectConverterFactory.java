package kd.fi.v2.fah.converters.common;

public class ObjectConverterFactory {
    /** A number or numeric text as Long; null stays null. */
    public static Long getLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
