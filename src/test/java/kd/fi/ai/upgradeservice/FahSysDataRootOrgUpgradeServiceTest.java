/*
 * Checks the after phase of FahSysDataRootOrgUpgradeService. A system registration or dispatch
 * scheme is disabled when the tenant has its own row of that bill type in the same table. A flex
 * structure is repointed only when its third column is 0. A failing query comes back as a failed
 * result carrying the error and stack trace.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.service.upgrade.UpgradeResult;

public class FahSysDataRootOrgUpgradeServiceTest extends FahTablesTestBase {

    private static UpgradeResult runAfter() {
        return new FahSysDataRootOrgUpgradeService().afterExecuteSqlWithResult("", "", "ai", "");
    }

    @Test
    public void disablesSystemRowsOfTheTenantsBillTypesAndRepointsFlexStructures() throws Exception {
        sql("insert into t_fah_regbill (fid, fsrcbilltype, fenable, fissystem) values"
                + " (1, 'ar_invoice', '1', '0'), (2, 'ar_invoice', '1', '1'), (3, 'ap_invoice', '1', '1');"
                + "insert into t_fah_evt_disp_scheme (fid, fsourcebill, fenable, fissystem) values"
                + " (11, 'ap_invoice', '1', '0'), (12, 'ap_invoice', '1', '1'), (13, 'ar_invoice', '1', '1');"
                + "insert into t_bd_accounttable values (5002, '1'), (5001, '0');"
                + "insert into t_fah_flex_struc values (77, 1184703165149218816, 0, '21'), (78, 1184703165149218816, 1, '21')");
        assertTrue(runAfter().isSuccess());
        // System row 2 shares ar_invoice with tenant row 1 and is disabled, while system row 3 has
        // no tenant twin and stays enabled.
        assertEquals(Arrays.asList("1,1", "2,0", "3,1"), rows("select fid, fenable from t_fah_regbill order by fid"));
        // Scheme 13 stays enabled although the tenant registered ar_invoice, so each table is
        // matched only against its own tenant rows.
        assertEquals(Arrays.asList("11,1", "12,0", "13,1"), rows("select fid, fenable from t_fah_evt_disp_scheme order by fid"));
        // Structure 77 moves to 5001, the account table flagged '0'; structure 78 differs only in
        // its third column and keeps its reference.
        assertEquals(Arrays.asList("77,5001", "78,1184703165149218816"), rows("select fid, freftypeid from t_fah_flex_struc order by fid"));
    }

    @Test
    public void reportsAFailingQueryAsFailure() throws Exception {
        // Dropping the table makes the service's query on it fail.
        sql("drop table t_fah_evt_disp_scheme");
        // The test reads a returned result, so the failure must be reported, not thrown.
        UpgradeResult result = runAfter();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_fah_evt_disp_scheme"));
        assertTrue(result.getErrorInfo().contains("at kd.fi.ai.upgradeservice.FahSysDataRootOrgUpgradeService"));
    }
}
