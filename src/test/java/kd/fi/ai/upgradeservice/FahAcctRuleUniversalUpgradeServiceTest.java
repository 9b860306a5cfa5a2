/*
 * Runs FahAcctRuleUniversalUpgradeService's before phase over t_fah_regbill rows and checks what
 * it writes to t_fah_acctrule_universal. There is one rule per source bill type, with status C and
 * fcreateevtflag 1. The rule is enabled when any registration of that type is enabled. A second
 * run changes nothing.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FahAcctRuleUniversalUpgradeServiceTest extends FahTablesTestBase {

    /**
     * The version, iteration and file name are left empty and dbKey is "ai"; only the success flag
     * is kept.
     */
    private static boolean runBefore() {
        return new FahAcctRuleUniversalUpgradeService().beforeExecuteSqlWithResult("", "", "ai", "").isSuccess();
    }

    @Test
    public void seedsOneRulePerBillTypeOnce() throws Exception {
        sql("insert into t_fah_regbill (fid, fsrcbilltype, fenable, fissystem) values"
                + " (1, 'ar_invoice', '1', '1'), (2, 'ap_invoice', '0', '0')");
        assertTrue(runBefore());
        List<String> seeded = rows("select fid, fsrcbilltype, fenable, fstatus, fcreateevtflag"
                + " from t_fah_acctrule_universal order by fsrcbilltype");
        assertEquals(2, seeded.size());
        // endsWith leaves out the leading fid, which the test does not fix; ap_invoice sorts first
        // and keeps its disabled flag.
        assertTrue(seeded.get(0).endsWith(",ap_invoice,0,C,1"));
        assertTrue(seeded.get(1).endsWith(",ar_invoice,1,C,1"));

        // A bill type registered after the first run is not seeded by the second run.
        sql("insert into t_fah_regbill (fid, fsrcbilltype, fenable, fissystem) values (3, 'gl_voucher', '1', '0')");
        assertTrue(runBefore());
        // The whole rows, fids included, match the first run's, so nothing was added or rewritten.
        assertEquals(seeded, rows("select fid, fsrcbilltype, fenable, fstatus, fcreateevtflag"
                + " from t_fah_acctrule_universal order by fsrcbilltype"));
    }

    @Test
    public void anEnabledRegistrationWinsWhereverItStands() throws Exception {
        // a: the enabled row is the oldest, after a disabled system and a disabled tenant row;
        // b: the enabled row is the newest; c: no enabled row
        sql("insert into t_fah_regbill (fid, fsrcbilltype, fenable, fissystem) values"
                + " (3, 'a', '0', '1'), (2, 'a', '0', '0'), (1, 'a', '1', '1'),"
                + " (5, 'b', '1', '0'), (4, 'b', '0', '1'), (7, 'c', '0', '1'), (6, 'c', '0', '0')");
        assertTrue(runBefore());
        // "order by 1" sorts on fsrcbilltype; a and b come out enabled whatever the fid or
        // fissystem of their enabled row, and c, with none enabled, comes out 0.
        assertEquals(Arrays.asList("a,1", "b,1", "c,0"),
                rows("select fsrcbilltype, fenable from t_fah_acctrule_universal order by 1"));
    }
}
