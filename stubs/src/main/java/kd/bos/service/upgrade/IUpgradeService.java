// Stand-in for the platform's kd.bos.service.upgrade.IUpgradeService: a data-repair step the upgrade runner calls before a SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
