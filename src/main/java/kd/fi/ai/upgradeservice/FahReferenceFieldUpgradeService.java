/*
 * Copies reference-field configuration into the dynamic-value expression tables once, as the
 * upgrade step that runs before SQL. Header-level reference fields (line type 0) are read first
 * and line-level ones second. Both build 13-value rows in INSERT_SQL column order and share one
 * per-event-rule counter that assigns the generated numbers. A line row is kept only when its
 * amount field resolves to an entry number. The localized names of all kept rows are then copied
 * by id into the localized table.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.sys.FahBaseDaoImpl;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.FahEventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;

/**
 * 用于将引用字段升级为动态提取字段
 */
public class FahReferenceFieldUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FahReferenceFieldUpgradeService.class);
    /**
     * Has thirteen placeholders; every param array built below fills indexes 0 to 12 in this
     * column order, and fmasterid receives the same id as fid.
     */
    private static final String INSERT_SQL = "INSERT INTO t_fah_dvf_ref_expr (fid,fname,fexprdvfcfgid,fsrcbilltype,fenable,fstatus,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fmasterid,fsrcbillentry,fnumber) values (?,?,?,?,?,?,?,?,?,?,?,?,?);";
    private static final String INSERT_MUL_LANG_SQL = "INSERT INTO t_fah_dvf_ref_expr_l (fpkid, fid, flocaleid, fname) VALUES(?,?,?,?);";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is always reported successful here; a failing query or insert propagates as
        // an exception instead of being recorded on the result.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // Any existing row means the migration has already run, so a rerun of the upgrade inserts
        // nothing twice.
        int tableRowCnt = FahBaseDaoImpl.getTableRowCnt("select count(1) from t_fah_dvf_ref_expr");
        if (tableRowCnt>0) {
            return result;
        }
        // Maps an event rule number to the last suffix used for it. It is shared by both queries,
        // so header fields of a rule are numbered before that rule's line fields.
        Map<String, Integer> evtRuleNumberMap = new HashMap<>(16);
        List<Object[]> params = new ArrayList<>(16);
        queryReferenceFieldData(evtRuleNumberMap, params);
        List<Object[]> lineParams = new ArrayList<>(16);
        // Must run after the header query because it appends accepted line rows to params and
        // continues the counters the header query left.
        queryReferenceFieldLineData(evtRuleNumberMap, lineParams, params);

        if (!params.isEmpty()) {
            // New rows reuse the reference field's fid, so the same ids select that field's
            // localized names from the old table.
            List<Object> ids = params.stream().map(paramArray -> paramArray[0]).collect(Collectors.toList());
            String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
            String querySql = "SELECT fpkid, fid, flocaleid, fname FROM t_fah_reference_field_l where fid in " + joinIds;
            List<Object[]> mulLangParams = new ArrayList<>(32);
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("ai"), querySql, ids.toArray())) {
                for (Row row : dataSet) {
                    Object[] param = new Object[4];
                    param[0] = row.get("fpkid");
                    param[1] = row.get("fid");
                    param[2] = row.get("flocaleid");
                    param[3] = row.get("fname");
                    mulLangParams.add(param);
                }
            }
            // Main rows are inserted before localized rows, and localized rows keep their source
            // fpkid and fid unchanged.
            DB.executeBatch(DBRoute.of("ai"), INSERT_SQL, params);
            if (!mulLangParams.isEmpty()) {
                DB.executeBatch(DBRoute.of("ai"), INSERT_MUL_LANG_SQL, mulLangParams);
            }
        }
        return result;
    }

    private void queryReferenceFieldLineData(Map<String, Integer> evtRuleNumberMap, List<Object[]> lineParams, List<Object[]> params) {
        // The condition fevtlinetypeid<>0 selects line-level fields. Joining the line rule on both
        // line type and rule id supplies that line's amount field (famountid).
        String queryLineFieldSql = "select t1.fid, t1.fname,t1.freffieldcfgid,t2.fsourcebill,t2.fsourceentry,t2.fenable,t2.fstatus,t2.fcreatorid,t2.fcreatetime,t2.fmodifierid,t2.fmodifytime,t2.fnumber,t3.famountid from t_fah_reference_field t1 join t_fah_evtline_gen_rule t3 on t1.fevtlinetypeid=t3.fevtlinetypeid and t1.fevtruleid =t3.fid join t_fah_evt_gen_rule t2 on t2.fid=t3.fid where t1.fevtlinetypeid<>0;";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("ai"), queryLineFieldSql)) {
            for (Row row : dataSet) {
                Object[] param = new Object[13];
                param[0] = row.get("fid");
                param[1] = row.get("fname");
                param[2] = row.get("freffieldcfgid");
                param[3] = row.get("fsourcebill");
                param[4] = row.get("fenable");
                // Migrated rows always get status 'A', whatever the rule's own fstatus is.
                param[5] = 'A';
                param[6] = row.get("fcreatorid");
                param[7] = row.get("fcreatetime");
                param[8] = row.get("fmodifierid");
                param[9] = row.get("fmodifytime");
                param[10] = row.get("fid");
                // Temporarily holds the amount field id; the loop below replaces it with the entry
                // number before the row is accepted.
                param[11] = row.get("famountid");
                param[12] = getRefFieldNumber(evtRuleNumberMap, row.getString("fnumber"));
                lineParams.add(param);
            }
        }
        // A line row reaches params only if its amount data loads and getAmountEntryNum succeeds.
        // Otherwise it is dropped, and the exception is logged when one occurs. Its number suffix
        // was already consumed, so a rule's numbers can skip values.
        for (Object[] lineParam : lineParams) {
            String billType = (String) lineParam[3];
            Long amountId = ObjectConverterFactory.getLong(lineParam[11]);
            DynamicExtractFieldValueSetData amountData = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(amountId);
            if (null != amountData) {
                try {
                    String amountEntryNum = FahEventRuleUtils.getAmountEntryNum(billType, amountData);
                    lineParam[11] = amountEntryNum;
                    params.add(lineParam);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    private void queryReferenceFieldData(Map<String, Integer> evtRuleNumberMap, List<Object[]> params) {
        // Header-level fields have fevtlinetypeid 0, and their source entry comes straight from
        // the event rule's fsourceentry, with no amount lookup.
        String queryHeadFieldSql = "select t1.fid, t1.fname,t1.freffieldcfgid,t2.fsourcebill,t2.fsourceentry,t2.fenable,t2.fstatus,t2.fcreatorid,t2.fcreatetime,t2.fmodifierid,t2.fmodifytime,t2.fnumber from t_fah_reference_field t1  join t_fah_evt_gen_rule t2  on t1.fevtruleid=t2.fid and t1.fevtlinetypeid =0";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("ai"), queryHeadFieldSql)) {
            for (Row row : dataSet) {
                Object[] param = new Object[13];
                param[0] = row.get("fid");
                param[1] = row.get("fname");
                param[2] = row.get("freffieldcfgid");
                param[3] = row.get("fsourcebill");
                param[4] = row.get("fenable");
                param[5] = 'A';
                param[6] = row.get("fcreatorid");
                param[7] = row.get("fcreatetime");
                param[8] = row.get("fmodifierid");
                param[9] = row.get("fmodifytime");
                param[10] = row.get("fid");
                param[11] = row.get("fsourceentry");
                param[12] = getRefFieldNumber(evtRuleNumberMap, row.getString("fnumber"));
                params.add(param);
            }
        }
    }

    /**
     * Returns the rule number plus a running two-digit suffix per rule, capped at 30 characters.
     * For example, rule "R1" gives "R101" and then "R102". A 29-character number with suffix "01"
     * would be 31 long, so it is cut to 28 characters plus "01". From the hundredth call onward
     * the suffix has three digits.
     */
    private static String getRefFieldNumber(Map<String, Integer> evtRuleNumberMap, String evtRuleNumber) {
        Integer seq = evtRuleNumberMap.get(evtRuleNumber);
        if (null == seq) {
            seq = 1;
        } else {
            seq = seq + 1;
        }
        evtRuleNumberMap.put(evtRuleNumber, seq);
        String suffix = String.format("%02d", seq);
        if ((evtRuleNumber+suffix).length()>30){
            return evtRuleNumber.substring(0,30-suffix.length())+suffix;
        }
        return evtRuleNumber + suffix;
    }
}
