package wt.fv;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitor;
import wt.intersvrcom.StandardInterSvrComService;
import wt.log4j.LogR;
import wt.jmx.core.SelfAwareMBean;
import wt.util.WTException;
import wt.util.WTProperties;

public abstract class AbstractSiteStatusImpl extends SelfAwareMBean implements SiteStatusMBean {

	private static final Logger logger = LogR.getLogger(AbstractSiteStatusImpl.class.getName());

	static final String REMOTE_FILE_SERVER = "Remote File Server";

	static final String STATUS_OK = "OK";

	static final String STATUS_OFFLINE = "OFFLINE";

	public static volatile float cacheSiteThresholdUntilSave = -1;

	protected String siteName;
	protected String siteUrl;
	protected String masterSiteUrl;
	protected String siteStatus = STATUS_OK;
	protected boolean bIsLocalMaster;
	protected float siteLevelThreshold;
	protected Map<String, VaultStatusData> hmVaultMountStatistics = new HashMap<String, VaultStatusData>();
	protected Map<String, VaultStatusData> hmVaultMountStatisticsOnRemote = new HashMap<String, VaultStatusData>();

	protected AbstractSiteStatusImpl(Class<?> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	public static AbstractSiteStatusImpl getInstance(Site site, boolean bRW) throws WTException {
		AbstractSiteStatusImpl impl = newImpl(bRW);
		impl.siteName = site.getName();
		impl.masterSiteUrl = StandardInterSvrComService.MASTER_URL;
		impl.siteLevelThreshold = thresholdFor(site.getName());
		impl.updateSiteStatusImpl(site);
		return impl;
	}

	public static AbstractSiteStatusImpl getNewRegisteredInstance(boolean bRW, float threshold) throws WTException {
		AbstractSiteStatusImpl impl = newImpl(bRW);
		impl.siteName = REMOTE_FILE_SERVER;
		impl.masterSiteUrl = StandardInterSvrComService.MASTER_URL;
		try {
			impl.siteUrl = WTProperties.getServerProperties().getProperty("wt.httpgw.url.anonymous");
		}
		catch (Exception e) {
			throw new WTException(e);
		}
		impl.siteLevelThreshold = threshold;
		impl.register();
		MasterReplicaDataBindingController.addSiteStatusMBean(REMOTE_FILE_SERVER, impl);
		return impl;
	}

	private static AbstractSiteStatusImpl newImpl(boolean bRW) throws WTException {
		try {
			return bRW ? new SiteStatusImplSetThreshold() : new SiteStatusImpl();
		}
		catch (NotCompliantMBeanException e) {
			throw new WTException(e);
		}
	}

	private static float thresholdFor(String name) {
		if (StandardInterSvrComService.ULTRA_LIGHT)
			return cacheSiteThresholdUntilSave;
		Float threshold = MasterReplicaDataBindingController.readSiteLevelThreshold(name);
		if (threshold == null)
			threshold = MasterReplicaDataBindingController.getDefaultThreshold();
		return threshold != null ? threshold.floatValue() : 0f;
	}

	public void updateSiteStatusImpl(Site site) {
		siteUrl = site.getUrl();
		bIsLocalMaster = site.isLocalMaster();
		try {
			if (bIsLocalMaster) {
				siteStatus = STATUS_OK;
			}
			else {
				String status = SiteMonitor.getInstance().getSiteStatus(siteUrl);
				siteStatus = (status == null || status.length() == 0) ? STATUS_OFFLINE : status;
			}
			Map<String, String> vaultPaths = new HashMap<String, String>();
			Vector mounts = FvHelper.service.getSiteMounts(site);
			for (Enumeration e = mounts.elements(); e.hasMoreElements();) {
				FvMount mount = (FvMount) e.nextElement();
				String vaultName = mount.getFolder().getVault().getName();
				String paths = vaultPaths.get(vaultName);
				vaultPaths.put(vaultName, paths == null ? mount.getPath() : paths + ";" + mount.getPath());
			}
			Map<String, VaultStatusData> stats = new HashMap<String, VaultStatusData>();
			for (Map.Entry<String, String> entry : vaultPaths.entrySet())
				stats.put(entry.getKey(), new VaultStatusData(entry.getKey(), siteLevelThreshold));
			if (bIsLocalMaster) {
				for (Map.Entry<String, VaultStatusData> entry : stats.entrySet())
					MasterReplicaDataBindingController.getStatisticsForMount(entry.getValue(), siteLevelThreshold,
							vaultPaths.get(entry.getKey()));
				hmVaultMountStatistics = stats;
			}
			else if (!stats.isEmpty() && !STATUS_OFFLINE.equals(siteStatus)) {
				MasterReplicaDataBindingController.getMountStatisticsFromRemote(stats, siteLevelThreshold, vaultPaths,
						siteName, siteUrl, this instanceof SiteStatusImpl && ((SiteStatusImpl) this).bUseDefault);
			}
		}
		catch (Exception e) {
			logger.error("Could not update status of site " + siteName, e);
		}
	}

	public void setSiteLevelThresholdFromParentNode(float threshold) {
		siteLevelThreshold = threshold;
		propogateSiteThresholdDownTheTree();
	}

	public void propogateSiteThresholdDownTheTree() {
		for (VaultStatusData data : hmVaultMountStatistics.values())
			data.setPercentageThreshold(siteLevelThreshold);
		for (VaultStatusData data : hmVaultMountStatisticsOnRemote.values())
			data.setPercentageThreshold(siteLevelThreshold);
	}

	public void destroy() {
		hmVaultMountStatistics.clear();
		hmVaultMountStatisticsOnRemote.clear();
	}

	@Override
	public String[][] getObjectNameSuffix() {
		return new String[][] { { "wt.subsystem", "Monitors" }, { "wt.monitorType", "File Servers" },
				{ "site", siteName } };
	}

	@Override
	public String getSiteName() {
		return siteName;
	}

	@Override
	public String getSiteUrl() {
		return siteUrl;
	}

	@Override
	public String getMasterSiteUrl() {
		return masterSiteUrl;
	}

	@Override
	public String getSiteStatus() {
		return siteStatus;
	}

	@Override
	public float getSiteLevelThreshold() {
		return siteLevelThreshold;
	}

	@Override
	public String[] getVaultNames() {
		Map<String, VaultStatusData> stats = bIsLocalMaster ? hmVaultMountStatistics : hmVaultMountStatisticsOnRemote;
		return stats.keySet().toArray(new String[stats.size()]);
	}

	protected void fireEvent(String eventType, Object data) throws Exception {
		MasterReplicaDataBindingController.EventController.dispatchToListener(
				new MasterReplicaDataBindingController.Event<AbstractSiteStatusImpl>(this, eventType, data),
				java.util.Collections.<MasterReplicaDataBindingController.EventListener>singleton(
						new MasterReplicaDataBindingController.Listener()));
	}

	@Override
	protected void onStart() {
		try {
			fireEvent(SSM_START_EVENT_TYPE, null);
		}
		catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected void onStop() {
		try {
			fireEvent(SSM_STOP_EVENT_TYPE, null);
		}
		catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}
}
