package wt.fv;

import javax.management.openmbean.TabularData;

public interface CacheVaultSynchronizerMBean {

	String getSyncMode() throws Exception;

	int getNumberOfSites() throws Exception;

	String forceSystemSync() throws Exception;

	String forceSiteSync(String targetSite) throws Exception;

	String updateSyncInterval(String targetSite, boolean systemSync, int intervalHours, int firstInterval) throws Exception;

	String checkSchedSyncIntervalHours(String siteName, boolean systemSync) throws Exception;

	TabularData getSyncHistory(String targetSite, boolean systemMode) throws Exception;

	String cancelCurrentSync(String site, boolean system) throws Exception;

	String purgeSyncHistoriesOlderThen(int nDays) throws Exception;

	String switchSyncMode(boolean systemMode) throws Exception;
}
