package kd.fi.v2.fah.models.event.eventrule;

/**
 * A dynamic extract field: its path on the source bill, such as entryentity.amount for a field of
 * entry entryentity, or amount for a header field.
 */
public class DynamicExtractFieldValueSetData {
    private final String fieldKey;

    public DynamicExtractFieldValueSetData(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
