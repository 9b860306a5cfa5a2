/*
 * Stand-in for the platform's IUpgradeService: the upgrade tool calls beforeExecuteSqlWithResult
 * before it runs an upgrade's SQL and afterExecuteSqlWithResult after it. A service overrides
 * only its own phase; the other reports success.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
