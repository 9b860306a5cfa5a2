/*
 * Reads one t_fah_extract_field row on the FAH route by its fid and wraps that row's ffieldkey in
 * DynamicExtractFieldValueSetData.
 */
package kd.fi.v2.fah.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class ExtractFieldUtils {
    /** The extract field with this id, or null when there is none. */
    public static DynamicExtractFieldValueSetData loadDynamicExtractFieldValueSetData(Long id) {
        // A null id returns at once, without opening a query.
        if (id == null) {
            return null;
        }
        try (DataSet dataSet = DB.queryDataSet(ExtractFieldUtils.class.getSimpleName(), FAHCommonConstant.FAH,
                "select ffieldkey from t_fah_extract_field where fid = ?", new Object[]{id})) {
            // Only the first row is read, and no row gives null.
            return dataSet.hasNext() ? new DynamicExtractFieldValueSetData(dataSet.next().getString("ffieldkey")) : null;
        }
    }
}
