/*
 * Stand-in for the platform's Row: one row a query read, by column name, with the conversions
 * that the callers rely on.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null
                : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String name) {
        Long value = getLong(name);
        return value == null ? null : value.intValue();
    }

    /** Flags are kept as char '1' / '0'. */
    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : "1".equals(value.toString().trim());
    }
}
