/*
 * Checks the before phase of FahPresetRuleUpgradeService. It loads preset rows into many FAH
 * tables and disables a preset registration or dispatch scheme whose bill type the tenant already
 * has. It points preset flex structures at an enabled account table, and it rolls a failed run
 * back whole. It also checks that a subclass can move the preset rows to another root org through
 * the replaceMapStructAccountTable hook, and how readerSqlStatement splits a SQL text into
 * statements.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.service.upgrade.UpgradeResult;

public class FahPresetRuleUpgradeServiceTest extends FahTablesTestBase {

    /**
     * Excluding fid 77 leaves only the preset structures, since 77 is the tenant row the first
     * test inserts.
     */
    private static final String FLEX_REFS = "select distinct freftypeid from t_fah_flex_struc where fid <> 77";

    /**
     * Returns the whole result so tests can read its log and error info as well as the flag.
     */
    private static UpgradeResult runBefore() throws ParseException {
        return new FahPresetRuleUpgradeService().beforeExecuteSqlWithResult("", "", "ai", "");
    }

    @Test
    public void loadsPresetDataAndGivesWayToTheTenantsBillTypes() throws Exception {
        // A tenant registration of ar_invoice, a tenant scheme of ap_invoice, account tables 5002
        // ('1') and 5001 ('0'), and a tenant flex structure 77.
        sql("insert into t_fah_regbill (fid, fsrcbilltype, fenable, fissystem) values (1, 'ar_invoice', '1', '0');"
                + "insert into t_fah_evt_disp_scheme (fid, fsourcebill, fenable, fissystem) values (11, 'ap_invoice', '1', '0');"
                + "insert into t_bd_accounttable values (5002, '1'), (5001, '0');"
                + "insert into t_fah_flex_struc values (77, 1318154893474663424, 0, '21')");
        UpgradeResult result = runBefore();
        assertTrue(result.isSuccess());
        assertFalse(result.getLog().contains("sql file not exists"));
        // "union all" keeps one row per table even where counts are equal, such as the run of 1s;
        // plain union would merge them.
        assertEquals(Arrays.asList("1", "1", "1", "1", "1", "1", "9", "1", "1", "1", "1", "2", "2", "2", "2"), rows(
                "select count(*) from t_fah_biz_class union all select count(*) from t_fah_biz_type"
                + " union all select count(*) from t_fah_evt_linetype union all select count(*) from t_fah_valmap_type_group"
                + " union all select count(*) from t_fah_dvf_ref_expr union all select count(*) from t_fah_valmap_type"
                + " union all select count(*) from t_fah_valmap_struc union all select count(*) from t_fah_xla_merge_rule"
                + " union all select count(*) from t_fah_mulconditions union all select count(*) from t_fah_evt_gen_rule"
                + " union all select count(*) from t_fah_evt_acctrule union all select count(*) from t_fah_evt_disp_rule"
                + " union all select count(*) from t_fah_valmap_type_org union all select count(*) from t_fah_regbill"
                + " where fissystem = '1' union all select count(*) from t_fah_evt_disp_scheme where fissystem = '1'"));
        // The preset ar_invoice registration comes in disabled because the tenant already has
        // ar_invoice, while the preset ap_invoice stays enabled and the tenant's row is untouched.
        assertEquals(Arrays.asList("1,ar_invoice,1", "2360000000000000701,ar_invoice,0", "2360000000000000702,ap_invoice,1"),
                rows("select fid, fsrcbilltype, fenable from t_fah_regbill order by fid"));
        // This is the mirror case: the tenant's ap_invoice scheme turns the preset ap_invoice
        // scheme off.
        assertEquals(Arrays.asList("11,ap_invoice,1", "2360000000000001601,ar_invoice,1", "2360000000000001602,ap_invoice,0"),
                rows("select fid, fsourcebill, fenable from t_fah_evt_disp_scheme order by fid"));
        // Preset structures now refer to 5002, the account table flagged '1', and not to 5001.
        assertEquals(Collections.singletonList("5002"), rows(FLEX_REFS));
        // a tenant's structure outside the preset ids keeps its account table
        assertEquals(Collections.singletonList("1318154893474663424"),
                rows("select freftypeid from t_fah_flex_struc where fid = 77"));
    }

    @Test
    public void updateRootOrgIdMovesThePresetRowsToAnotherRootOrg() throws Exception {
        // The override runs after the super call, so updateRootOrgId sees the preset rows that are
        // already loaded.
        new FahPresetRuleUpgradeService() {
            @Override
            protected void replaceMapStructAccountTable() {
                super.replaceMapStructAccountTable();
                updateRootOrgId(200L);
            }
        }.beforeExecuteSqlWithResult("", "", "ai", "");
        // Union merges equal values, so the single "200" means every row of these four org columns
        // now holds 200.
        assertEquals(Collections.singletonList("200"), rows("select forgid from t_fah_valmap_type union"
                + " select fcreateorg from t_fah_evt_disp_scheme union select forgid from t_fah_evt_disp_rule"
                + " union select fownorgid from t_fah_valmap_type_org"));
    }

    @Test
    public void aFailingRunIsRolledBackWhole() throws Exception {
        // The first run loads everything; emptying t_fah_biz_class then lets its file load again
        // while later tables still hold their rows.
        assertTrue(runBefore().isSuccess());
        // file 01 loads again, file 02 then fails on the rows already there
        sql("delete from t_fah_biz_class");
        UpgradeResult result = runBefore();
        assertFalse(result.isSuccess());
        // The error info carries both the failing table's message and the stack frames of the
        // service.
        assertTrue(result.getErrorInfo().contains("t_fah_biz_type"));
        assertTrue(result.getErrorInfo().contains("at kd.fi.ai.upgradeservice.FahPresetRuleUpgradeService"));
        // Even a failing run writes its end line, with "\r\n" line endings.
        assertTrue(result.getLog().endsWith("FahPresetRuleUpgradeService: upgraded end.\r\n"));
        // the second run on this thread logs only its own lines
        assertEquals(1, result.getLog().split("upgraded start").length - 1);
        // No rows shows that the t_fah_biz_class rows reloaded during the failed run were rolled
        // back along with the rest.
        assertEquals(Collections.singletonList("0"), rows("select count(*) from t_fah_biz_class"));
    }

    @Test
    public void noRepointingWithoutAnEnabledAccountTable() throws Exception {
        sql("insert into t_bd_accounttable values (5001, '0')");
        assertTrue(runBefore().isSuccess());
        // With no account table flagged '1', the preset structures keep the reference id they were
        // loaded with.
        assertEquals(Collections.singletonList("1318154893474663424"), rows(FLEX_REFS));
    }

    @Test
    public void readsStatementsPastCommentsAndByteOrderMark() throws Exception {
        // The text has a byte order mark, a "--" line, a statement split over two lines, a blank
        // line, one-line and multi-line block comments, then two statements, the last without ";".
        String text = "\uFEFF-- comment\ninsert into t\n  values (1);\n\n/* one line */\n/* several\n lines\n*/\n"
                + "select 2;\nselect 3";
        // As expected here, each kept line is wrapped in one space on each side, so "t" and
        // "values" end up four spaces apart; the final "select 3", which has no delimiter, is not
        // returned.
        assertEquals(Arrays.asList(" insert into t    values (1); ", " select 2; "),
                FahPresetRuleUpgradeService.readerSqlStatement(new BufferedReader(new StringReader(text)), ";"));
    }
}
