/*
 * Loads preset rule data into the FAH database inside one new transaction, then adjusts those
 * preset rows so they do not clash with the tenant's own data. Each SQL resource under
 * presetRuleDataDir is read from the classpath, split into statements and executed in array order.
 * Next, preset registrations and dispatch schemes are disabled for bill types the tenant already
 * defines, and fixed mapping structures are repointed to the first enabled account table. Preset
 * rows are found by system flag, creator id and create time, which the constructor fixes. Progress
 * lines collect in a per-thread buffer, emptied as each run starts, that becomes the upgrade
 * result's log.
 */
package kd.fi.ai.upgradeservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FahDB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <pre>1.预制规则数据初始化升级包</pre>
 */
public class FahPresetRuleUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FahPresetRuleUpgradeService.class);
    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance for parsing the
     * template date and stamping log lines.
     */
    protected static final ThreadLocal<SimpleDateFormat> dateFormatThreadLocal =
        ThreadLocal.withInitial(() ->(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")));
    /**
     * This buffer lives per thread and is emptied as each run starts: every addLog4 call on a
     * thread appends to it, and getLogMsg4 returns everything appended in the current run.
     */
    protected static final ThreadLocal<StringBuilder> stringBuilderThreadLocal =
        ThreadLocal.withInitial(StringBuilder::new);

    /**
     * The create time, creator id and root org id match the preset rows, and every update below
     * filters on them, so rows the tenant created are never matched.
     */
    private final Date tpl_date;
    private final long tpl_creatorId;
    private final long default_rootOrgId;
    private static final DBRoute FAH = FAHCommonConstant.FAH;

    protected static final String presetRuleDataDir = "preset/20251211/";
    private static final String separator = ";";
    /**
     * The files run in array order, and each file's statements run in their file order.
     */
    protected static final String[] presetRuleDataFileNames = new String[]{
        "01_t_fah_biz_class.sql", "02_t_fah_biz_type.sql", "03_t_fah_evt_linetype.sql",
        "04_t_fah_valmap_type_group.sql",
        "07_t_fah_regbill.sql", "08_t_fah_dvf_ref_expr.sql", "09_t_fah_valmap_struc.sql",
        "10_t_fah_valmap_type.sql", "11_t_fah_xla_merge_rule.sql", "13_t_fah_mulconditions.sql",
        "14_t_fah_evt_gen_rule.sql", "15_t_fah_evt_acctrule.sql", "16_t_fah_evt_disp_scheme.sql"};

    public FahPresetRuleUpgradeService() throws ParseException {
        // The fixed timestamp has to match the create time stored in the preset rows. A parse
        // failure would make the constructor throw ParseException.
        tpl_date = dateFormatThreadLocal.get().parse("2025-12-11 00:00:00.000");
        tpl_creatorId = 1L;
        default_rootOrgId = 100000L;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        stringBuilderThreadLocal.remove();
        addLog4("FahPresetRuleUpgradeService: upgraded start");
        try {
            // Everything runs in a transaction of its own. Marking rollback before the handle
            // closes undoes every step together, and the rethrown exception reaches the outer
            // catch.
            try (TXHandle txHandle = TX.requiresNew()) {
                addLog4("check database start");
                boolean isNewDb = checkNewDb();
                addLog4(String.format("check database end, isNewDb: %b", isNewDb));
                if (isNewDb) {
                    try {
                        // The order matters: the disable and replace steps update preset rows, so
                        // those rows must be inserted first.
                        insertPresetRuleData();
                        disableRepeatRegBill();
                        disableRepeatDispatchScheme();
                        replaceMapStructAccountTable();
                    } catch (Exception e2) {
                        txHandle.markRollback();
                        throw e2;
                    }
                }
            }
        } catch (Exception e) {
            log.error("FahPresetRuleUpgradeService: upgraded error");
            result.setSuccess(false);
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        addLog4("FahPresetRuleUpgradeService: upgraded end");

        // The returned log holds everything that addLog4 has appended on this thread in this run.
        String logMsg = getLogMsg4();
        result.setLog(logMsg);
        log.info(logMsg);
        return result;
    }

    protected boolean checkNewDb() {
        // 始终按新库处理
        return true;
    }

    protected void insertPresetRuleData() throws IOException {
        addLog4(String.format("insertPresetRuleData start, fileCount: %1$d", presetRuleDataFileNames.length));
        for (String presetRuleDataFileName : presetRuleDataFileNames) {
            executeSqlFile(presetRuleDataDir, presetRuleDataFileName);
        }
        addLog4(String.format("insertPresetRuleData end, fileCount: %1$d", presetRuleDataFileNames.length));
    }

    /**
     * A missing resource gives an empty list, so the file is logged with a count of 0 and skipped,
     * not reported as an error.
     */
    protected void executeSqlFile(String presetRuleDataDir, String presetRuleDataFileName) throws IOException {
        List<String> sqlList = readSqlFile(presetRuleDataDir + presetRuleDataFileName);
        addLog4(String.format("executeSqlFile start: %1$s, sqlCount: %2$d", presetRuleDataFileName, sqlList.size()));
        for (String sql : sqlList) {
            fahDB_execute(sql);
        }
        addLog4(String.format("executeSqlFile end: %1$s, sqlCount: %2$d", presetRuleDataFileName, sqlList.size()));
    }

    /**
     * A root org equal to default_rootOrgId needs no change. Any other value is written into the
     * org columns of preset value-map types, dispatch schemes, their dispatch rules and their
     * owning-org rows.
     */
    protected void updateRootOrgId(long rootOrgId) {
        if (default_rootOrgId == rootOrgId) {
            addLog4(String.format("not need updateRootOrgId, rootOrgId: %1$d", rootOrgId));
            return;
        }
        addLog4(String.format("updateRootOrgId start, rootOrgId: %1$d", rootOrgId));

        // 值映射类型(预制数据)
        SqlBuilder valMapSql = new SqlBuilder();
        valMapSql.append("update t_fah_valmap_type set forgid = ? ", new Object[]{rootOrgId});
        valMapSql.append(" where fissystem = ? ", new Object[]{"1"});
        valMapSql.append(" and fcreatorid = ? ", new Object[]{tpl_creatorId});
        valMapSql.append(" and fcreatetime = ? ", new Object[]{tpl_date});
        fahDB_execute(valMapSql);
        // 调度方案(预制调度方案)
        SqlBuilder dispSql = new SqlBuilder();
        dispSql.append("update t_fah_evt_disp_scheme set fcreateorg = ? ", new Object[]{rootOrgId});
        dispSql.append(" where fissystem = ? ", new Object[]{"1"});
        dispSql.append(" and fcreatorid = ? ", new Object[]{tpl_creatorId});
        dispSql.append(" and fcreatetime = ? ", new Object[]{tpl_date});
        fahDB_execute(dispSql);
        // 调度方案分录(预制调度方案)
        SqlBuilder dispRuleSql = new SqlBuilder();
        dispRuleSql.append("update t_fah_evt_disp_rule set forgid = ? ", new Object[]{rootOrgId});
        // Dispatch rules carry no template markers of their own, so they are matched through the
        // preset schemes they belong to.
        dispRuleSql.append(" where fdispatchid in ");
        dispRuleSql.append(" (select fid from t_fah_evt_disp_scheme ");
        dispRuleSql.append(" where fissystem = ? ", new Object[]{"1"});
        dispRuleSql.append(" and fcreatorid = ? ", new Object[]{tpl_creatorId});
        dispRuleSql.append(" and fcreatetime = ? )", new Object[]{tpl_date});
        fahDB_execute(dispRuleSql);
        // 所属组织[根组织]预制数据
        SqlBuilder dispOrgSql = new SqlBuilder();
        dispOrgSql.append("update t_fah_valmap_type_org set fownorgid = ? ", new Object[]{rootOrgId});
        // Only owning-org rows whose target is the dispatch scheme entity and whose map type id is
        // a preset scheme id are changed.
        dispOrgSql.append(" where ftargetbaseprop='fah_evt_dispatch_scheme' ");
        dispOrgSql.append(" and fmaptypeid in ");
        dispOrgSql.append(" (select fid from t_fah_evt_disp_scheme ");
        dispOrgSql.append(" where fissystem = ? ", new Object[]{"1"});
        dispOrgSql.append(" and fcreatorid = ? ", new Object[]{tpl_creatorId});
        dispOrgSql.append(" and fcreatetime = ? )", new Object[]{tpl_date});
        fahDB_execute(dispOrgSql);
        addLog4(String.format("updateRootOrgId end, rootOrgId: %1$d", rootOrgId));
    }

    /**
     * Collects the bill types of the tenant's own (non-system) registrations, then disables preset
     * registrations for those types. This leaves the tenant's row as the enabled one. The updates
     * go out in batches from splitbatch with size 20, each using an IN list.
     */
    protected void disableRepeatRegBill() {
        Set<String> billTypes = new HashSet<>(16);
        // 已有的<单据类型>
        try (DataSet rows = DB.queryDataSet("FahPresetRuleUpgradeService#disableRepeatRegBill",
            FAH, "select fsrcbilltype from t_fah_regbill where fissystem = '0'")) {
            for (Row row : rows) {
                billTypes.add(row.getString("fsrcbilltype"));
            }
        }
        // 批量修改预制数据<已有单据类型>下面的<单据登记与业务状态>的启用状态=禁用
        addLog4(String.format("disableRepeatRegBill start, billTypes: %1$s", billTypes));
        if (!billTypes.isEmpty()) {
            List<List<String>> billTypeBatchList =
                DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(billTypes), 20);
            for (List<String> billTypeBatch : billTypeBatchList) {
                SqlBuilder disableRegBill = new SqlBuilder();
                disableRegBill.append("update t_fah_regbill set fenable = '0' ");
                disableRegBill.append(" where fissystem = ? ", new Object[]{"1"});
                disableRegBill.append(" and fcreatorid = ? ", new Object[]{tpl_creatorId});
                disableRegBill.append(" and fcreatetime = ? ", new Object[]{tpl_date});
                disableRegBill.appendIn(" and fsrcbilltype", billTypeBatch.toArray());
                fahDB_execute(disableRegBill);
            }
        }
        addLog4(String.format("disableRepeatRegBill end, billTypes: %1$s", billTypes));
    }

    /**
     * Same approach as disableRepeatRegBill, but keyed on fsourcebill of non-system dispatch
     * schemes. It disables preset schemes for bill types that already have a tenant scheme.
     */
    protected void disableRepeatDispatchScheme() {
        Set<String> billTypes = new HashSet<>(16);
        // 已有的<单据类型>
        try (DataSet rows = DB.queryDataSet("FahPresetRuleUpgradeService#disableRepeatDispatchScheme",
            FAH, "select fsourcebill from t_fah_evt_disp_scheme where fissystem = '0'")) {
            for (Row row : rows) {
                billTypes.add(row.getString("fsourcebill"));
            }
        }
        // 批量修改预制数据<已有单据类型>下面的<调度方案>的启用状态=禁用
        addLog4(String.format("disableRepeatDispatchScheme start, billTypes: %1$s", billTypes));
        if (!billTypes.isEmpty()) {
            List<List<String>> billTypeBatchList =
                DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(billTypes), 20);
            for (List<String> billTypeBatch : billTypeBatchList) {
                SqlBuilder disableDisp = new SqlBuilder();
                disableDisp.append("update t_fah_evt_disp_scheme set fenable = '0' ");
                disableDisp.append(" where fissystem = ? ", new Object[]{"1"});
                disableDisp.append(" and fcreatorid = ? ", new Object[]{tpl_creatorId});
                disableDisp.append(" and fcreatetime = ? ", new Object[]{tpl_date});
                disableDisp.appendIn(" and fsourcebill", billTypeBatch.toArray());
                fahDB_execute(disableDisp);
            }
        }
        addLog4(String.format("disableRepeatDispatchScheme end, billTypes: %1$s", billTypes));
    }

    protected void replaceMapStructAccountTable() {
        // 查询第一个启用的会计主表id
        long new_tableId = 0L;
        long tpl_tableId = Long.parseLong("1318154893474663424");// 预制数据中的会计主表id
        // Ordered by fid, so the lowest-id enabled account table with a positive id is chosen.
        try (DataSet rows = DB.queryDataSet("FahPresetRuleUpgradeService#queryOneAccoutTable",
            FAH, "select fid from t_bd_accounttable where fid > 0 and fenable = '1' order by fid")) {
            if (rows.hasNext()) {
                Row row = rows.next();
                new_tableId = row.getLong("fid");
            }
        }
        addLog4(String.format("replaceMapStructAccountTable start, new_tableId: %1$d, tpl_tableId: %2$d",
            new_tableId, tpl_tableId));
        // No enabled table leaves new_tableId at 0. Both that case and a table that already is the
        // preset one skip the update.
        if (new_tableId == 0L || new_tableId == tpl_tableId) {
            addLog4(String.format("replaceMapStructAccountTable end, not need replace,"
                    + " new_tableId: %1$d, tpl_tableId: %2$d", new_tableId, tpl_tableId));
            return;
        }
        // 批量修改预制数据<数据映射结构的引用会计主表字段>的ref相关的会计主表id
        List<Long> mapStructIds = new ArrayList<>(16);
        mapStructIds.add(Long.parseLong("2335586011913924608"));
        mapStructIds.add(Long.parseLong("2335580512845835264"));
        mapStructIds.add(Long.parseLong("2360118351767814144"));
        mapStructIds.add(Long.parseLong("2335571558568832000"));
        mapStructIds.add(Long.parseLong("2357587877765854208"));
        mapStructIds.add(Long.parseLong("2360113978937458688"));
        mapStructIds.add(Long.parseLong("2358845769198351360"));
        mapStructIds.add(Long.parseLong("2358828125816633344"));
        mapStructIds.add(Long.parseLong("2335563441416186880"));
        SqlBuilder replaceAcctTable = new SqlBuilder();
        replaceAcctTable.append("update t_fah_flex_struc set freftypeid = ? ", new Object[]{new_tableId});
        replaceAcctTable.append(" where ffieldusagetype = 0 and fattdatatype='21'");
        // Requiring freftypeid to still equal the preset id means only untouched rows change, and
        // a later run finds nothing to update.
        replaceAcctTable.append(" and freftypeid = ? ", new Object[]{tpl_tableId});
        replaceAcctTable.appendIn(" and fid ", mapStructIds.toArray());
        fahDB_execute(replaceAcctTable);
        addLog4(String.format("replaceMapStructAccountTable end, new_tableId: %1$d, tpl_tableId: %2$d, mapStructIds: %3$s",
            new_tableId, tpl_tableId, mapStructIds));
    }

    protected List<String> readSqlFile(String sqlFilePath) throws IOException {
        // The path is resolved by the class loader relative to the classpath root, for example
        // preset/20251211/01_t_fah_biz_class.sql.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(sqlFilePath)) {
            if (null == inputStream) {
                String msg = String.format("sql file not exists: %s", sqlFilePath);
                addLog4(msg);
                return new ArrayList<>(0);
            }
            try (InputStreamReader read = new InputStreamReader(inputStream, UTF_8) ;
                    BufferedReader bufferedReader = new BufferedReader(read)) {
                // The reader decodes as UTF-8, but a leading byte order mark stays in the text,
                // and parseLine removes it.
                return readerSqlStatement(bufferedReader, separator);
            }
        }
    }

    /**
     * statusArray carries the first-line and inside-block-comment flags between parseLine calls,
     * because parseLine cannot change this method's locals. A new builder starts after each
     * finished statement. Text after the last line that ends with the separator is never added to
     * the list.
     */
    protected static List<String> readerSqlStatement(BufferedReader bufferReader, String separator) throws IOException {
        List<String> sqlList = new ArrayList<>(100);
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        boolean isFirstLine = true;
        boolean hasCommentLine = false;
        boolean[] statusArray = new boolean[]{isFirstLine, hasCommentLine};
        while ((line = bufferReader.readLine()) != null) {
            boolean oneSqlFinish = parseLine(line, separator, sqlList, stringBuilder, statusArray);
            if (oneSqlFinish) {
                stringBuilder = new StringBuilder();
            }
        }
        return sqlList;
    }

    protected static boolean parseLine(String line, String separator, List<String> sqlList,
                                       StringBuilder stringBuilder, boolean[] statusArray) {
        // Empty lines are skipped before any other check, so the flags are left unchanged.
        if (line.length() <= 0) {
            return false;
        }
        boolean isFirstLine = statusArray[0];
        boolean hasCommentLine = statusArray[1];
        // Removes U+FEFF, the byte order mark that the UTF-8 reader leaves at the start of the
        // first line.
        if (isFirstLine && (line.charAt(0) == '\uFEFF')) {
            line = line.substring(1);
            isFirstLine = false;
            statusArray[0] = isFirstLine;
        }
        String trimmedLine = line.trim();// 去首尾空格
        // 多行注释
        if (hasCommentLine) {
            if (trimmedLine.endsWith("*/")) {
                hasCommentLine = false;
                statusArray[1] = hasCommentLine;
            }
            return false;
        }
        // A block comment that opens and closes on one line is dropped whole. Otherwise the
        // comment state is switched on for the lines that follow.
        if (trimmedLine.startsWith("/*")) {
            if (!trimmedLine.endsWith("*/")) {
                hasCommentLine = true;
                statusArray[1] = hasCommentLine;
            }
            return false;
        }
        // 忽略单行注释
        if (trimmedLine.startsWith("--")) {
            return false;
        }
        if (StringUtils.isNotEmpty(trimmedLine)) {
            // The untrimmed line is padded with spaces so tokens from adjacent lines do not run
            // together. Example: lines "INSERT INTO t" and "VALUES (1);" give " INSERT INTO t
            // VALUES (1); ".
            stringBuilder.append(" ").append(line).append(" ");
        }
        // A statement ends when a trimmed line ends with the separator. The separator stays in the
        // stored text.
        if (trimmedLine.endsWith(separator)) {
            sqlList.add(stringBuilder.toString());
            return true;
        }
        return false;
    }

    /**
     * Raw statements from the preset files go through this overload with no parameters.
     */
    protected boolean fahDB_execute(String sql) {
        return FahDB.execute(FAH, sql);
    }

    /**
     * This overload sends the builder itself, so its bound values travel with it. The logged text
     * still shows placeholders.
     */
    protected boolean fahDB_execute(SqlBuilder sql) {
        // SqlBuilder添加参数最后生成的sql中带有?
        // 所以不能直接使用sql.toString()执行
        log.info("fahDB_execute sql: {}", sql.toString());
        return FahDB.execute(FAH, sql);
    }

    protected void addLog4(String msg) {
        // Each entry is a timestamp, " INFO : ", the message, a period and CRLF, appended to this
        // thread's buffer.
        StringBuilder stringBuilder = stringBuilderThreadLocal.get();
        stringBuilder.append(dateFormatThreadLocal.get().format(new Date())).append(" INFO : ");
        stringBuilder.append(msg).append(".\r\n");
    }

    protected String getLogMsg4() {
        StringBuilder stringBuilder = stringBuilderThreadLocal.get();
        return stringBuilder.toString();
    }
}
