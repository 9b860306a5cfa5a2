package kd.fi.v2.fah.util;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class FahEventRuleUtils {
    /**
     * The entry that holds the amount field: the segment of its path before the field's key. A
     * header field has no entry, which is an error.
     */
    public static String getAmountEntryNum(String billType, DynamicExtractFieldValueSetData amountData) {
        String[] path = amountData.getFieldKey().split("\\.");
        if (path.length < 2) {
            throw new IllegalArgumentException(String.format(
                    "amount field %s of bill type %s is not on an entry", amountData.getFieldKey(), billType));
        }
        return path[path.length - 2];
    }
}
