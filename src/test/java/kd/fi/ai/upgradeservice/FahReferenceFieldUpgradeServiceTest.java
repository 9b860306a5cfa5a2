/*
 * Checks the before phase of FahReferenceFieldUpgradeService, which copies an event rule's
 * reference fields into t_fah_dvf_ref_expr and their names into t_fah_dvf_ref_expr_l. Each copy
 * keeps its fid, which also becomes its master id, and takes bill type, creator, modifier and
 * times from the rule, with status A. Its entry is the rule's header entry for a header field, or
 * the entry of the line type's amount field. Its number is the rule's number plus a two-digit
 * sequence, with header fields numbered first.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FahReferenceFieldUpgradeServiceTest extends FahTablesTestBase {

    /**
     * The success assert lives here, so every call doubles as a check.
     */
    private static void runBefore() {
        assertTrue(new FahReferenceFieldUpgradeService().beforeExecuteSqlWithResult("", "", "ai", "").isSuccess());
    }

    /** Event rule 31 with the given number, whose line type 41 takes its amount from field 51. */
    private static void eventRule(String number, String amountFieldKey) throws Exception {
        // The rule row carries bill type ar_invoice, header entry "headentry", status C, creator 9
        // and modifier 8 with their times; the expected copies show which of these carry over.
        sql("insert into t_fah_evt_gen_rule values (31, '" + number + "', 'ar_invoice', 'headentry', '1', 'C', '0',"
                + " 9, '2026-01-02 03:04:05', 8, '2026-02-03 04:05:06');"
                + "insert into t_fah_evtline_gen_rule values (31, 41, 51);"
                + "insert into t_fah_extract_field values (51, '" + amountFieldKey + "')");
    }

    @Test
    public void copiesReferenceFieldsWithTheirNamesOnce() throws Exception {
        eventRule("ER1", "entryentity.subentryentity.amount");
        sql("insert into t_fah_reference_field values (61, 'head ref', 71, 31, 0), (62, 'line ref', 72, 31, 41);"
                + "insert into t_fah_reference_field_l values (81, 61, 'zh_CN', 'head name'), (82, 62, 'en', 'line name')");
        runBefore();
        // The second run must leave the table as the first run left it, with no duplicate copies.
        runBefore();
        assertEquals(Arrays.asList(
                "61,head ref,71,ar_invoice,1,A,9,2026-01-02 03:04:05,8,2026-02-03 04:05:06,61,headentry,ER101",
                "62,line ref,72,ar_invoice,1,A,9,2026-01-02 03:04:05,8,2026-02-03 04:05:06,62,subentryentity,ER102"),
                rows("select fid, fname, fexprdvfcfgid, fsrcbilltype, fenable, fstatus, fcreatorid, fcreatetime,"
                        + " fmodifierid, fmodifytime, fmasterid, fsrcbillentry, fnumber from t_fah_dvf_ref_expr order by fid"));
        assertEquals(Arrays.asList("81,61,zh_CN,head name", "82,62,en,line name"),
                rows("select * from t_fah_dvf_ref_expr_l order by fpkid"));
    }

    @Test
    public void numbersAreCutToThirtyCharactersWithTheHeaderFirst() throws Exception {
        // This number is 29 characters long.
        String number = "R2345678901234567890123456789";
        eventRule(number, "entryentity.amount");
        // the line field has the lower id, yet the header field is numbered first
        sql("insert into t_fah_reference_field values (62, 'head ref', 72, 31, 0), (61, 'line ref', 71, 31, 41)");
        runBefore();
        // Keeping the first 28 characters and adding two digits gives 30; the header field, 62,
        // gets 01 although its id is higher.
        assertEquals(Arrays.asList("61," + number.substring(0, 28) + "02", "62," + number.substring(0, 28) + "01"),
                rows("select fid, fnumber from t_fah_dvf_ref_expr order by fid"));
    }

    @Test
    public void dropsALineFieldWhoseAmountIsMissingOrOnTheHeader() throws Exception {
        // The amount path "amount" has no entry segment, so line type 41's amount sits on the
        // header.
        eventRule("ER1", "amount");
        sql("insert into t_fah_evtline_gen_rule values (31, 42, 52);"
                + "insert into t_fah_reference_field values (61, 'head ref', 71, 31, 0), (62, 'on header', 72, 31, 41),"
                + " (63, 'missing', 73, 31, 42);"
                + "insert into t_fah_reference_field_l values (81, 61, 'en', 'a'), (82, 62, 'en', 'b'), (83, 63, 'en', 'c')");
        runBefore();
        assertEquals(Arrays.asList("61"), rows("select fid from t_fah_dvf_ref_expr"));
        // Line type 41 has a header amount and line type 42's field 52 has no extract field row,
        // so both line references and their names, 82 and 83, are dropped.
        assertEquals(Arrays.asList("81"), rows("select fpkid from t_fah_dvf_ref_expr_l"));
    }
}
