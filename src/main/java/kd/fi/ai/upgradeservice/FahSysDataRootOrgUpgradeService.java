/*
 * Runs after the upgrade SQL so that non-system data takes precedence over system data, and
 * repoints a flex structure reference. For each source bill type with a non-system row in the bill
 * registration table or in the event dispatch scheme table, the system rows of that bill type in
 * the same table are disabled. It then points matching flex structure rows at the lowest-id
 * account table. Any exception marks the result failed with the stack trace instead of being
 * thrown.
 */
package kd.fi.ai.upgradeservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class FahSysDataRootOrgUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FahSysDataRootOrgUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try{
            // Collecting into a set removes duplicate bill types before they are bound in the IN
            // list.
            Set<String> billTypes = new HashSet<>(16);
            try (DataSet rows = DB.queryDataSet("FahSysDataRootOrgUpgradeService#afterExecuteSqlWithResult",
                    DBRoute.of("ai"), "select fsrcbilltype from t_fah_regbill where fissystem = '0'")){
                for (Row row : rows) {
                    billTypes.add(row.getString("fsrcbilltype"));
                }
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            // The update is skipped when no non-system bill type exists, so no statement with an
            // empty IN list is built.
            if (!billTypes.isEmpty()) {
                sqlBuilder.append("update t_fah_regbill set fenable = '0' where fissystem = '1' and",
                                new Object[0])
                        .appendIn("fsrcbilltype", billTypes.toArray());
                DB.execute(DBRoute.of("ai"), sqlBuilder);
            }


            // A fresh set keeps dispatch-scheme bill types separate from registration bill types.
            billTypes = new HashSet<>(16);
            try (DataSet rows = DB.queryDataSet("FahSysDataRootOrgUpgradeService#afterExecuteSqlWithResult",
                    DBRoute.of("ai"), "select fsourcebill from t_fah_evt_disp_scheme where fissystem = '0'")){
                for (Row row : rows) {
                    billTypes.add(row.getString("fsourcebill"));
                }
            }

            if (!billTypes.isEmpty()) {
                sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_fah_evt_disp_scheme set fenable = '0' where fissystem = '1' and",
                        new Object[0]).appendIn("fsourcebill", billTypes.toArray());
                DB.execute(DBRoute.of("ai"), sqlBuilder);
            }

            // Stays 0 when the account table is empty, which skips the update below; ordering by
            // fid makes the first row the one with the smallest fid.
            long tableId = 0;
            try (DataSet rows = DB.queryDataSet("FahSysDataRootOrgUpgradeService#afterExecuteSqlWithResult",
                    DBRoute.of("ai"), "select fid from t_bd_accounttable order by fid")){
                if (rows.hasNext()) {
                    Row row = rows.next();
                    tableId = row.getLong("fid");
                }
            }

            if(tableId>0){
                // Only rows still holding the fixed reference id, with field usage type 0 and
                // attribute data type '21', change, so rows already repointed are left alone on a
                // rerun.
                DB.execute(DBRoute.of("ai"),
                        "update t_fah_flex_struc set freftypeid = "+ tableId
                                +" where freftypeid = 1184703165149218816 and ffieldusagetype = 0 and fattdatatype='21';");
            }

        }catch (Exception e) {
            // The failure is reported through the result rather than rethrown, so the caller sees
            // success false along with the stack trace text.
            log.error("FahSysDataRootOrgUpgradeService: system data root org upgraded error");
            result.setSuccess(false);
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

}
