package kd.fi.v2.fah.dao.sys;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class FahBaseDaoImpl {
    /** Runs a count query on the FAH route and returns its count column. */
    public static int getTableRowCnt(String sql) {
        try (DataSet dataSet = DB.queryDataSet(FahBaseDaoImpl.class.getSimpleName(), FAHCommonConstant.FAH, sql)) {
            return dataSet.hasNext() ? dataSet.next().getInteger("count") : 0;
        }
    }
}
