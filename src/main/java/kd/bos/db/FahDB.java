package kd.bos.db;

import kd.bos.algo.DataSet;

/**
 * Access to the FAH tables, handed on to DB.
 */
public class FahDB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }

    public static boolean execute(DBRoute route, String sql) {
        return DB.execute(route, sql);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return DB.execute(route, sql);
    }
}
