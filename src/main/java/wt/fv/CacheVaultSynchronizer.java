package wt.fv;

import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.TabularData;

import wt.jmx.core.SelfAwareMBean;
import wt.util.WTException;

public class CacheVaultSynchronizer extends SelfAwareMBean implements CacheVaultSynchronizerMBean {

	private static final String[][] OBJECT_NAME_SUFFIX = { { "wt.subsystem", "Monitors" },
			{ "wt.monitorType", "Cache Vault Synchronizer" } };

	private static CacheVaultSynchronizer instance;

	private final FvSyncAggregate aggregate = new FvSyncAggregate();

	private CacheVaultSynchronizer() throws NotCompliantMBeanException {
		super(CacheVaultSynchronizerMBean.class);
	}

	public static synchronized CacheVaultSynchronizer getCacheVaultSynchronizerInstance() throws WTException {
		if (instance == null) {
			try {
				instance = new CacheVaultSynchronizer();
			}
			catch (NotCompliantMBeanException e) {
				throw new WTException(e);
			}
			instance.register();
		}
		return instance;
	}

	@Override
	public String[][] getObjectNameSuffix() {
		return OBJECT_NAME_SUFFIX;
	}

	@Override
	public String getSyncMode() throws Exception {
		return aggregate.getSyncModeAsString();
	}

	@Override
	public int getNumberOfSites() throws Exception {
		return aggregate.getNumberOfSites();
	}

	@Override
	public String forceSystemSync() throws Exception {
		return aggregate.forceSystemSync();
	}

	@Override
	public String forceSiteSync(String targetSite) throws Exception {
		return aggregate.forceSiteSync(targetSite);
	}

	@Override
	public String updateSyncInterval(String targetSite, boolean systemSync, int intervalHours, int firstInterval) throws Exception {
		return aggregate.updateSyncInterval(targetSite, systemSync, intervalHours, firstInterval);
	}

	@Override
	public String checkSchedSyncIntervalHours(String siteName, boolean systemSync) throws Exception {
		return aggregate.checkSchedSyncIntervalHours(siteName, systemSync);
	}

	@Override
	public TabularData getSyncHistory(String targetSite, boolean systemMode) throws Exception {
		return aggregate.getSyncHistory(targetSite, systemMode);
	}

	@Override
	public String cancelCurrentSync(String site, boolean system) throws Exception {
		return aggregate.cancelCurrentSync(site, system);
	}

	@Override
	public String purgeSyncHistoriesOlderThen(int nDays) throws Exception {
		return aggregate.purgeSyncHistoriesOlderThen(nDays);
	}

	@Override
	public String switchSyncMode(boolean systemMode) throws Exception {
		return aggregate.switchSyncMode(systemMode);
	}
}
