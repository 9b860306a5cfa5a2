/*
 * Fills t_fah_acctrule_universal once, before the upgrade's SQL runs, with one row for each source
 * bill type found in t_fah_regbill. If the target table already has any rows, it returns at once,
 * so running it again inserts nothing. Otherwise it reduces the registration rows to one
 * enable/system pair per bill type and batch-inserts them with newly generated ids. It always
 * reports success, and it does not catch a failing query or insert.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FahDB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.model.common.PairTuple;

public class FahAcctRuleUniversalUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 如果已有记录，不再执行升级步骤
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // This count check is what keeps the step to a single run: any existing row, whatever it
        // holds, skips all of the seeding.
        try (DataSet countSet = FahDB.queryDataSet(this.getClass().getSimpleName() + ".queryCount", DBRoute.of("ai"),
                "select count(1) as count from t_fah_acctrule_universal")) {
            if (countSet.hasNext()) {
                Row row = countSet.next();
                if (row.getInteger("count") > 0) {
                    return result;
                }
            }
        }
        String queryRegBillSql = "select fsrcbilltype,fenable,fissystem from t_fah_regbill order by fid desc";
        Map<String, PairTuple<Boolean, Boolean>> billTypeFlagMap = new HashMap<>(32);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".queryRegBill",
                DBRoute.of("ai"), queryRegBillSql)) {
            // Rows arrive newest fid first. An enabled row always overwrites the entry. A disabled
            // row is stored only when the bill type has no entry yet, or when the existing entry
            // is disabled and system. Example: fid 3 (disabled, system), then fid 2 (disabled,
            // non-system), then fid 1 (enabled, system) gives (F,T), then (F,F), then (T,T).
            for (Row row : dataSet) {
                Boolean fenable = row.getBoolean("fenable");
                String fsrcbilltype = row.getString("fsrcbilltype");
                if (Boolean.TRUE.equals(fenable)) {
                    billTypeFlagMap.put(fsrcbilltype, new PairTuple<>(fenable, row.getBoolean("fissystem")));
                    continue;
                }
                PairTuple<Boolean, Boolean> tuple = billTypeFlagMap.get(fsrcbilltype);
                if (tuple == null) {
                    billTypeFlagMap.put(fsrcbilltype, new PairTuple<>(fenable, row.getBoolean("fissystem")));
                } else if (Boolean.FALSE.equals(tuple.getKey()) && Boolean.TRUE.equals(tuple.getValue())) {
                    billTypeFlagMap.put(fsrcbilltype, new PairTuple<>(fenable, row.getBoolean("fissystem")));
                }
            }
        }
        // With no registered bill types there is nothing to insert, and the result is still
        // success.
        if (billTypeFlagMap.isEmpty()) {
            return result;
        } else {
            List<Object[]> insertParams = new ArrayList<>(billTypeFlagMap.size());
            // Each map entry gets one id, and index walks genLongIds in step with the entry loop.
            long[] genLongIds = DB.genLongIds("t_fah_acctrule_universal", billTypeFlagMap.size());
            int index = 0;
            // id,单据类型，是否启用，状态，生成事件标识
            for (Map.Entry<String, PairTuple<Boolean, Boolean>> entry : billTypeFlagMap.entrySet()) {
                String fsrcbilltype = entry.getKey();
                PairTuple<Boolean, Boolean> tuple = entry.getValue();
                Object[] objs = new Object[5];
                objs[0] = genLongIds[index++];
                objs[1] = fsrcbilltype;
                // A null or false enable flag is written as '0'. The system flag decides which row
                // is kept above but is never written.
                objs[2] = Boolean.TRUE.equals(tuple.getKey()) ? '1' : '0';
                objs[3] = 'C';
                objs[4] = '1';
                insertParams.add(objs);
            }
            String insertSql =
                    "INSERT INTO t_fah_acctrule_universal (fid, fsrcbilltype, fenable, fstatus, fcreateevtflag) VALUES(?,?,?,?,?);";
            if (!insertParams.isEmpty()) {
                DB.executeBatch(DBRoute.of("ai"), insertSql, insertParams);
            }
            return result;
        }
    }
}
